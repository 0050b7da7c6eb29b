/*
 * Base fragment that sets up the application object, HTTP access, a loading dialog and user and
 * lawyer data in onCreate. It gives subclasses helpers for toasts, dialogs, the keyboard,
 * image-load tagging and action-bar actions. GoTo is the request path: it wraps the caller's
 * ResponseHandler so the loading dialog is hidden on each outcome, and on failure it offers a
 * retry through an Alert. isRunning, set in onResume and cleared in onPause, keeps that alert from
 * opening in the background, and onDestroy dismisses both dialogs.
 */
package com.mellatra.lawyer.law;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.MyApplication;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.bll.ApiCache;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.widget.Alert;
import com.mellatra.widget.GuideDialog;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import org.apache.http.Header;

public class BaseFragment extends Fragment {

	private Alert alert;
	public String SessionID;

	public EUserInfo UserModel;
	public ELawyer LawyerInfo;
	public String PageName = "BaseFragment";
	public UserInfo userinfo;
	public Lawyer lawyer;
	public MyApplication app;
	public HttpUtils httpUtils;
	public LoadingDialog loading;
	public SharedPreferences user_shp, default_shp;
	public DisplayImageOptions HeadOptions = Config.getHeadOption();
	public DisplayImageOptions ImageOptions = Config.getImageOption();

	/**
	 * Tags the loaded view with Boolean true only on completion; start, failure and cancel tag it
	 * false, so the tag tells whether the image is shown.
	 */
	public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		public void onLoadingCancelled(String imageUri, View view) {
			if (view != null) {
				view.setTag(false);
			}
		};

		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (view != null) {
				view.setTag(true);
			}
		};

		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			if (view != null) {
				view.setTag(false);
			}
		};

		public void onLoadingStarted(String imageUri, View view) {
			if (view != null) {
				view.setTag(false);
			}
		};
	};

	protected void disableAutoScrollToBottom(ScrollView scrollView1) {
		// With FOCUS_BEFORE_DESCENDANTS the ScrollView takes focus before its children, so a
		// focusable child cannot pull the scroll position to itself.
		scrollView1.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView1.setFocusable(true);
		scrollView1.setFocusableInTouchMode(true);
	}

	/**
	 * Static, so one toast is shared by all fragments. It is created with the application's base
	 * context so it does not hold a fragment's activity.
	 */
	private static TipsToast tipsToast;
	private boolean isRunning;

	public void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
			// On API levels below 14 the old toast is cancelled first; later levels reuse it as
			// is.
			if (Build.VERSION.SDK_INT < 14) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getActivity()
					.getApplication().getBaseContext(), tips,
					1);
		}

		tipsToast.show();
		// Icon and text are set after show because an existing toast still carries its previous
		// content.
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			// Finishes the whole host activity, not only this fragment.
			getActivity().finish();
		}

	}

	public class HomeAction extends ActionBar.AbstractAction {

		public HomeAction() {
			super(R.drawable.icon_home);
		}

		@Override
		public void performAction(View view) {
			Bundle data = new Bundle();
			// Asks the handler registered under HANDLER_TASK to switch to fragment index 0 with id
			// 0.
			data.putInt("Method", Define.METHOD_SWITCH_FRAGMENT);
			data.putInt("index", 0);
			data.putInt("id", 0);
			MainActivity activity = (MainActivity) getActivity();
			SendMessage(Define.HANDLER_TASK, data);
		}

	}

	public class ShareAction extends ActionBar.AbstractAction {

		public ShareAction() {
			super(R.drawable.icon_share72);
		}

		@Override
		public void performAction(View view) {
			Fetch.getUMSocialService(getActivity(),
					getString(R.string.app_name), "", "", 0)
					.openShare(getActivity(), false);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getActivity().getApplication();
		httpUtils = HttpUtils.getInstance(getActivity());
		loading = new LoadingDialog(getActivity());
		userinfo = UserInfo.getInstance(getActivity());
		// lawyer must be set before ReLoadSharedPreferences, which reads LawyerInfo through it.
		lawyer = Lawyer.getInstance(getActivity());
		ReLoadSharedPreferences();
	}

	@Override
	public void onDestroy() {
		// Dismisses both dialogs before destruction so neither window outlives the activity.
		if (alert != null && alert.isShowing())
			alert.dismiss();
		hideLoading();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isRunning = false;
	}

	public void closeInput() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null
					&& getActivity().getCurrentFocus() != null) {
				inputMethodManager
						.hideSoftInputFromWindow(getActivity()
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public EUserInfo getUserInfo(int userid) {
		return userinfo.getItem(userid);
	}

	public void ReLoadSharedPreferences() {
		// Skips the reload when the fragment is detached or being removed, since getActivity would
		// not be usable.
		if (getActivity() == null || isRemoving())
			return;
		user_shp = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		default_shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// SessionID is "" when none is stored.
		SessionID = user_shp.getString("SessionID", "");
		UserModel = new EUserInfo(user_shp);
		// Looks up the lawyer record for the application's current user id.
		LawyerInfo = lawyer.getItem(app.getUserID());
	}

	protected void showMessage(String message) {
		if (message == null || getActivity() == null)
			return;
		Toast.makeText(getActivity().getApplicationContext(), message,
				Toast.LENGTH_SHORT).show();
	}

	public void SendMessage(long key, Bundle data) {
		// Unlike the activity version, sending is left to the application.
		app.SendMessage(key, data);
	}

	public void doOpenUrl(String Url) {
		doOpenUrl(Url, true);
	}

	public void doOpenUrl(String Url, Boolean UseCache) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", UseCache);
		startActivity(intent);
	}

	public void doSelectItems(String title, String[] items, int selectIndex,
			DialogInterface.OnClickListener ClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setSingleChoiceItems(items, selectIndex, ClickListener)
				.setNegativeButton("取消", null);
		builder.show();
	}

	public void addGuideImage(int PageId, int guideResourceId) {
		GuideDialog.ShowGuide(getActivity(), PageId, guideResourceId);
	}

	public void hideLoading() {
		try {
			if (loading != null && loading.isShowing())
				loading.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoading(String text) {
		try {
			// Recreates the dialog if it was never built, and updates the text of one already
			// showing instead of showing it twice.
			if (loading == null)
				loading = new LoadingDialog(getActivity());
			loading.setText(text);
			if (!loading.isShowing())
				loading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void GoToByKey(String key, RequestParams data,
			ResponseHandler hander) {
		// An empty or null uri from the lookup makes GoTo report a 404 failure instead of sending
		// a request.
		String uri = ApiCache.getInstance(getActivity()).getUri(key);
		GoTo(uri, data, hander);
	}

	public void GoTo(String uri, ResponseHandler hander) {
		GoTo(uri, null, hander);
	}

	public void GoTo(String uri, RequestParams data, ResponseHandler hander) {
		GoTo(uri, data, true, hander);
	}

	/**
	 * With an empty uri, only the handler's onFailure runs. Otherwise httpUtils.get is called with
	 * a wrapper that shows the loading dialog on start when showLoading is true and hides it on
	 * next, success or failure before forwarding to hander.
	 */
	public void GoTo(final String uri, final RequestParams data,
			final boolean showLoading, final ResponseHandler hander) {
		if (TextUtils.isEmpty(uri)) {
			if (hander != null)
				hander.onFailure(404, null, null, new Exception("uri is empty"));
		} else {
			try {
				httpUtils.get("goto", uri, data, true,
						new com.mellatra.core.protocol.ResponseHandler() {

							@Override
							public void onStart() {
								if (showLoading && loading != null) {
									loading.setText("请稍候...");
									loading.show();
								}
								if (hander != null)
									hander.onStart();
							}

							@Override
							public void onNext(Next next) {
								hideLoading();
								if (hander != null)
									hander.onNext(next);
							}

							@Override
							public void onSuccess(Response response,
									String responseBody) {
								hideLoading();
								if (hander != null)
									hander.onSuccess(response, responseBody);
							}

							@Override
							public void onSuccess(Response response,
									String responseBody, String uri) {
								hideLoading();
								if (hander != null)
									hander.onSuccess(response, responseBody,
											uri);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								hideLoading();
								if (hander != null)
									hander.onFailure(statusCode, headers,
											responseBody, error);
								// Runs after the caller's onFailure, so the caller sees the
								// failure first and then the retry prompt.
								reGoTo(uri, data, hander);
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void reGoTo(final String uri, final RequestParams data,
			final ResponseHandler hander) {
		// Shows no alert while the fragment is paused or while another Alert is already displayed.
		if (isRunning && !Alert.isDisplay()) {
			alert = Alert.create(getActivity(), "网络异常",
					getString(R.string.network_connection_failure), false,
					new Alert.OnClickListener() {

						@Override
						public void onRightClick(Alert sender, View v) {
							sender.dismiss();
						}

						@Override
						public void onLeftClick(Alert sender, View v) {
							sender.dismiss();
							// Retries through the three-argument GoTo, so the loading dialog shows
							// again and another failure offers another retry.
							GoTo(uri, data, hander);
						}
					});
			alert.setLeftButtonText("重试");
			alert.show();
		}
	}

}
