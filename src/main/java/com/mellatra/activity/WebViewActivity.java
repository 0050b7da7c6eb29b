/*
 * Shows a web page in a WebView under an action bar, opening the address passed in the intent
 * extras "Url" and "UseCache". Init copies the app's HTTP client cookies into the WebView and
 * wires callbacks that drive the progress bar, the title and the Loaded flag, all before Open
 * starts any load. Each load or refresh starts a timeout thread tagged with a generation number.
 * After 30 seconds that thread posts to WebViewHandler, which stops the load on the main thread if
 * it has not finished. Only pages on the configured home host get the app_lawyer script interface
 * and keep foreign links out of the WebView.
 */
package com.mellatra.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.service.RemoteInvokeService;
import com.mellatra.utils.Fetch;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("JavascriptInterface")
public class WebViewActivity extends BaseActivity {
	public WebView browser;
	/**
	 * Milliseconds each timeout thread waits before it may stop a load.
	 */
	private int loadUrlTimeoutValue = 30 * 1000;
	/**
	 * Generation counter: each doCheckTimeout call bumps it, so only the thread from the latest
	 * load or refresh may act.
	 */
	private int loadUrlTimeout = 0;
	private String TAG = WebViewActivity.class.getSimpleName();
	private ActionBar actionBar;
	private boolean UseCache = true;
	private String Url;
	private boolean isDestroy = false;
	private WebViewHandler webViewHandler = new WebViewHandler(this);
	private Thread CheckTimeoutThread;
	/**
	 * Set false by onPageStarted and true by onPageFinished; the timeout handler stops loading
	 * only while it is false.
	 */
	public boolean Loaded = false;

	/**
	 * The runnable waits on its own monitor, which nothing notifies, so the wait ends after
	 * loadUrlTimeoutValue or on an interrupt from onDestroy. Example: Open takes generation 1 and
	 * a refresh 10 s later takes 2; when thread 1 wakes, 1 != 2, so it stays silent and leaves
	 * thread 2 to judge the reload.
	 */
	private void doCheckTimeout() {
		int currentLoadUrlTimeout = ++loadUrlTimeout;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						wait(loadUrlTimeoutValue); // 等待一段时间
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// After an interrupt from onDestroy, isDestroy is already true, so no message is
				// sent.
				if (!isDestroy && loadUrlTimeout == currentLoadUrlTimeout) {
					// 超时，通知停止加载
					webViewHandler.sendEmptyMessage(1);
				}
			}
		};
		CheckTimeoutThread = new Thread(task);
		CheckTimeoutThread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getTitle());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BaseActivity.BackAction());
		Intent intent = getIntent();
		UseCache = intent.getBooleanExtra("UseCache", true);
		Url = intent.getStringExtra("Url");
		// Init runs before Open so that the cookies and clients are in place before the first
		// load.
		Init();
		if (!TextUtils.isEmpty(Url))
			Open(Url);
		actionBar.addAction(new RefreshBar());
	}

	@Override
	protected void onDestroy() {
		// Set before the interrupt so the woken thread sees that the activity is gone.
		isDestroy = true;
		if (CheckTimeoutThread != null && CheckTimeoutThread.isAlive())
			CheckTimeoutThread.interrupt();
		super.onDestroy();
	}

	/**
	 * Does nothing until Init has found the WebView. The parameter shadows the field Url, which
	 * keeps the address taken from the intent.
	 */
	public void Open(String Url) {
		if (browser != null) {
			// 只有本应用服务器的页面可以调用本应用的脚本接口
			if (isOwnPage(Url)) {
				try {
					// Added before loadUrl so the page can reach app_lawyer; a failure here is
					// only logged.
					browser.addJavascriptInterface(new RemoteInvokeService(this, browser, Url),
							"app_lawyer");
				} catch (Exception ex) {
					Fetch.Debug(TAG, ex.getMessage());
				}
			}
			Fetch.Debug(TAG, "Open:" + Url);
			doCheckTimeout();
			browser.loadUrl(Url);
		}
	}

	/**
	 * Compares the host case-insensitively with the host of Config.getHomeUrl(); a URL without a
	 * host, such as about:blank, counts as foreign.
	 */
	private static boolean isOwnPage(String url) {
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(Config.getHomeUrl()).getHost());
	}

	private void setTitle(String title) {
		actionBar.setTitle(title);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void Init() {
		if (browser == null) {
			CookieManager cookieManager;
			cookieManager = CookieManager.getInstance();
			// createInstance must come before the getInstance().sync() call below.
			CookieSyncManager.createInstance(this);
			// Each cookie in the shared HTTP client store is copied as "name=value; domain=…"
			// under its own domain, so pages see the same session; sync pushes the cookies into
			// the WebView store.
			CookieStore cookieStore = com.mellatra.utils.HttpHelper.cookieStore;
			if (cookieStore != null) {
				for (Cookie cookie : cookieStore.getCookies()) {
					String cookieString = cookie.getName() + "="
							+ cookie.getValue() + "; domain="
							+ cookie.getDomain();
					cookieManager.setCookie(cookie.getDomain(), cookieString);
					Fetch.Debug(TAG, "SetCookie=" + cookieString);
				}
				CookieSyncManager.getInstance().sync();
			}

			browser = (WebView) findViewById(R.id.webView1);
			if (browser != null) {
				browser.getSettings().setJavaScriptEnabled(true);
				browser.getSettings().setSaveFormData(true);
				// With the cache on, cached copies are used even when stale; with it off, the
				// cache, including disk files, is cleared and the default cache mode stays.
				if (UseCache) {
					Fetch.Debug(TAG, "使用缓存");
					browser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				} else {
					browser.clearCache(true);// 清楚缓存
					Fetch.Debug(TAG, "清除缓存");
				}
				browser.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						setProgressBarIndeterminateVisibility(true);
						Fetch.Debug(TAG, "正在打开" + url);
						actionBar.setProgressBarVisibility(View.VISIBLE);
						Loaded = false;
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// 带脚本接口的页面里，其他网站的链接交给系统浏览器打开
						if (isOwnPage(Url) && !isOwnPage(url)) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
							return true;
						}
						view.loadUrl(url);
						return true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						// Handle the error
						super.onReceivedError(view, errorCode, description,
								failingUrl);
						actionBar.setProgressBarVisibility(View.GONE);

						Fetch.Debug(TAG, "-MyWebViewClient->onReceivedError()--\n"
								+ " errorCode=" + errorCode + " \n" + "description="
								+ description + " \n" + "failingUrl="
								+ failingUrl);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						actionBar.setProgressBarVisibility(View.GONE);
						Loaded = true;
						setTitle(view.getTitle());
						super.onPageFinished(view, url);
					}

				});
				browser.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						// newProgress runs 0–100 while window progress runs 0–10000, so 45 becomes
						// 4500.
						getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
								newProgress * 100);

						super.onProgressChanged(view, newProgress);
					}

					@Override
					public void onReceivedTitle(WebView view, String title) {
						setTitle(title);
						super.onReceivedTitle(view, title);
					}

				});
			}
		}
	}

	/**
	 * Sends a blocking HEAD request on the calling thread and returns its status code, or -1 if an
	 * IOException occurs.
	 */
	public int getRespStatus(String url) {
		int statusCode = -1;
		try {
			org.apache.http.client.methods.HttpHead httpHead = new HttpHead(url);
			org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
			org.apache.http.HttpResponse httpResp = httpClient
					.execute(httpHead);
			statusCode = httpResp.getStatusLine().getStatusCode();
		} catch (IOException e) {
		}
		return statusCode;
	}

	private class RefreshBar extends ActionBar.AbstractAction {
		public RefreshBar() {
			super(R.drawable.menu_refresh);
		}

		@Override
		public void performAction(View view) {
			// Starts a new timeout generation so the old thread cannot judge the reload.
			doCheckTimeout();
			browser.clearCache(true);
			browser.reload();
		}

	}

	static class WebViewHandler extends Handler {
		/**
		 * Weak, so a queued timeout message does not keep a finished activity alive.
		 */
		WeakReference<WebViewActivity> mActivity;

		WebViewHandler(WebViewActivity activity) {
			mActivity = new WeakReference<WebViewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WebViewActivity activity = mActivity.get();
			switch (msg.what) {
			// Message 1 comes from the timeout thread and is handled on the main thread, where the
			// WebView may be stopped.
			case 1:
				if (!activity.Loaded)
					activity.browser.stopLoading();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history before closing the activity.
		if (browser.canGoBack()) {
			browser.goBack();
		} else {
			finish();
		}
	}

}
