/*
 * Shows one URL in an embedded WebView, with an action bar for back and refresh. onCreateView runs
 * Init, which copies the HTTP client's session cookies into the WebView and wires up its clients.
 * onStart then runs Open, which loads the URL once per view and starts a timer thread that stops a
 * load still running after fifteen minutes. loadUrlTimeout is a generation counter shared by the
 * timer thread, the page-finish callback and onDestroyView, so a stale timer does nothing.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class FragmentWebView extends BaseFragment implements CommonInterface {
	private String Url;
	private WebView browser;
	private ActionBar actionBar;
	private boolean isloaded;
	/**
	 * 15 * 60 * 1000 = 900000 ms, the time a load may run before the timer stops it.
	 */
	private int loadUrlTimeoutValue = 15 * 60 * 1000;
	/**
	 * Bumped when a page finishes or the view is destroyed; volatile so the timer thread sees
	 * updates made on the UI thread.
	 */
	private volatile int loadUrlTimeout = 0;
	private Thread timeoutThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PageName is rebuilt in SetUrl and onStart, so it follows the latest Url.
		PageName = "FragmentWebView" + Url;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
	}

	@Override
	public void onStart() {
		super.onStart();
		Open(Url);
		PageName = "FragmentWebView" + Url;
	}

	/**
	 * Call before the fragment starts, since onStart loads whatever Url holds at that point.
	 */
	public void SetUrl(String Url) {
		this.Url = Url;
		this.PageName = "FragmentWebView" + this.Url;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_web_view, container,
				false);
		Init(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The counter is bumped before the interrupt, so a timer woken early sees a mismatch and
		// leaves the released browser alone.
		loadUrlTimeout++;
		if (timeoutThread != null) {
			timeoutThread.interrupt();
			timeoutThread = null;
		}
		if (browser != null)
			browser.stopLoading();
		browser = null;
		isloaded = false;
	}

	@SuppressLint({ "JavascriptInterface", "NewApi" })
	public void Open(String Url) {
		// Loads at most once per view. isloaded stays true until onDestroyView, so later onStart
		// calls do not reload.
		if (browser == null || isloaded)
			return;
		try {
			int apiVersion = Fetch.ApiVersion;
		} catch (Exception e) {
		}
		
		doCheckTimeout();
		browser.loadUrl(Url);
		isloaded = true;
	}

	private void doCheckTimeout() {
		// Snapshots taken on the UI thread; the timer compares against them rather than reading
		// browser, which onDestroyView sets to null.
		final int currentLoadUrlTimeout = loadUrlTimeout;
		final WebView currentBrowser = browser;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (this) {
						// Waits on the runnable's own monitor; an interrupt from onDestroyView
						// ends the wait early.
						wait(loadUrlTimeoutValue);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (loadUrlTimeout == currentLoadUrlTimeout) {
					currentBrowser.post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread because the page may finish between
							// the post and its run.
							if (loadUrlTimeout == currentLoadUrlTimeout)
								currentBrowser.stopLoading();
						}
					});
				}
			}
		};
		timeoutThread = new Thread(runnable);
		timeoutThread.start();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void Init(View view) {
		// Runs once per view; onDestroyView clears browser so a recreated view is set up again.
		if (browser != null)
			return;

		actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		actionBar.setTitle(R.string.loading);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new RefreshBar());
		actionBar.setProgressBarVisibility(View.GONE);
		
		//设置Cookies
		CookieStore sessionCookie = HttpHelper.cookieStore;
		// Each cookie is written as name=value; domain=... under its domain, so pages here carry
		// the same session as the HTTP client.
		if (sessionCookie != null) {
			CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			for (Cookie cookie : sessionCookie.getCookies()) {
				String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
				cookieManager.setCookie(cookie.getDomain(), cookieString);
			}
			CookieSyncManager.getInstance().sync();
		}
		
		browser = (WebView) view.findViewById(R.id.webView1);
		if (browser != null) {
			browser.getSettings().setJavaScriptEnabled(true);
			browser.getSettings().setBuiltInZoomControls(true);// 支持放大缩小
			browser.getSettings().setSaveFormData(true);
			// Network images stay blocked until onPageFinished lifts the block, so text appears
			// first.
			browser.getSettings().setBlockNetworkImage(true);// 图片延后加载

			browser.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					getActivity().setProgressBarIndeterminateVisibility(true);
					actionBar.setProgressBarVisibility(View.VISIBLE);
					super.onPageStarted(view, url, favicon);
				}

				// 若要自行处理，则返回true，否则返回false交予webView处理
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loads each link in this WebView itself and returns true so WebView does not
					// load it a second time.
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					actionBar.setProgressBarVisibility(View.GONE);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					showMessage(description);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// A finished page ends the current timer's generation.
					loadUrlTimeout++;
					actionBar.setProgressBarVisibility(View.GONE);
					actionBar
							.setHomeVisibility(view.canGoBack() ? View.VISIBLE
									: View.GONE);
					
					view.getSettings().setBlockNetworkImage(false);
					super.onPageFinished(view, url);
				}
			});

			browser.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int newProgress) {
					Fetch.Debug("WebView", newProgress + "%");
					super.onProgressChanged(view, newProgress);
				}

				public void onReceivedTitle(WebView view, String title) {
					actionBar.setTitle(title);
					super.onReceivedTitle(view, title);
				};
			});
		}

	}

	private class RefreshBar extends ActionBar.AbstractAction {

		public RefreshBar() {
			super(R.drawable.menu_refresh);
		}

		@Override
		public void performAction(View view) {
			browser.reload();
		}
	}

	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left, 0, false);
		}

		@Override
		public void performAction(View view) {
			// Steps back in the WebView history; on the first page it does nothing.
			CanBack();
		}
	}

	@Override
	public void Reload() {
	}

	@Override
	public boolean CanBack() {
		boolean b = false;
		if (browser != null && browser.canGoBack()) {
			browser.goBack();
			b = true;
		}
		return b;
	}

}
