/*
 * Base activity that gives subclasses shared services, dialogs, toasts and a request helper with a
 * retry prompt. onCreate fills the httpUtils, app, spUtils and loading fields, so subclasses
 * should call super.onCreate before using them. GoTo hands the request to httpUtils.get through a
 * wrapping handler that shows the loading dialog on start, hides it on each outcome and forwards
 * every callback to the caller's handler. On failure the wrapper calls reGoTo, which opens a retry
 * alert only while the activity is resumed. A retry calls GoTo again with the same arguments, and
 * onDestroy closes any loading dialog or alert still open.
 */
package com.mellatra.core.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.core.BaseApplication;
import com.mellatra.Config;
import com.mellatra.core.R;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.core.widget.TipsToast;

import org.apache.http.Header;

/**
 * 公共基类
 * */
public class BaseActivity extends Activity {
	/**
	 * Log tag used when GoTo is called without a usable api.
	 */
	private String tag =BaseActivity.class.getSimpleName();
	protected HttpUtils httpUtils;
	protected LoadingDialog loading;
	protected SpUtils spUtils;
	protected BaseApplication app;
	
	/**
	 * ImageLoader instance taken when the activity object is built, for subclasses to load images
	 * with HeadOption, ImageOption and imageLoadingListener.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	protected Alert alert;
	
	/**
	 * Page name for statistics; only getPageName reads it here, so it stays null until a subclass
	 * calls setPageName.
	 */
	private String pageName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		httpUtils=HttpUtils.getInstance(this);
		app=BaseApplication.getInstance(this);
		loading = new LoadingDialog(this);
		spUtils =SpUtils.getInstance(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// isRunning is true only between onResume and onPause, and reGoTo reads it so a retry
		// alert is never opened on a paused activity.
		isRunning = true;
	}
	
	@Override
	protected void onPause() {
	  super.onPause();
	  isRunning = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the loading dialog and any open alert here keeps neither attached to the
		// window of a destroyed activity.
		hideLoading();
		if(alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}

	protected void showLoading(String text){
		// Any exception from setting the text or showing the dialog, such as showing while the
		// window is gone, is printed and otherwise ignored.
		try {
			loading.setText(text);
			loading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideLoading(){
		try {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Letting the ScrollView itself take focus before its children stops a focusable child from
	 * grabbing focus on layout and scrolling the view down to it.
	 */
	protected void disableAutoScrollToBottom(ScrollView scrollView1) {
		scrollView1.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
		scrollView1.setFocusable(true);
		scrollView1.setFocusableInTouchMode(true);
	}

	/**
	 * Static, so one toast is shared by every instance of this class and reused across calls.
	 */
	private static TipsToast tipsToast;

	/**
	 * 显示信息的自定义吐丝
	 * 
	 * @param iconResId
	 *            图标的地址
	 * @param tips提示内容
	 * */
	public void showTips(int iconResId, String tips) {
		// The toast is created once with the current tips; on later calls an existing toast is
		// cancelled first only on API levels below 14, and on newer levels it is shown again as
		// is.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < 14) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(),
					tips, 1);
		}

		tipsToast.show();
		// Icon and text are set on every call, so a reused toast shows this call's message rather
		// than the one it was created with.
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	public void showError(String msg) {
		showTips(R.drawable.tips_error, msg);
	}

	public void showSuccess(String msg) {
		showTips(R.drawable.tips_smile, msg);
	}

	/**
	 * 收起键盘
	 * */
	public void closeInput() {
		try {
			// The window token comes from the focused view, so nothing is hidden when no view has
			// focus; HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED.
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null && this.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void showMessage(String message) {
		// A null message shows nothing.
		if (message != null) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Action bar item with the left arrow icon that finishes this activity when tapped.
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			finish();
		}
	}

	/***********************************图片加载开始**************************************/
	// 显示带头像样式的图片
	public  DisplayImageOptions HeadOption= Config.getHeadOption();

	public  DisplayImageOptions ImageOption= Config.getImageOption();

	/**
	 * Sets each target view's tag to true only when its image finished loading, and to false on
	 * start, failure or cancel, so a tag of true means the view holds a loaded image; any other
	 * tag on the view is replaced.
	 */
	public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String s, View view) {
			if (view != null)
				view.setTag(false);
		}

		@Override
		public void onLoadingFailed(String s, View view, FailReason failReason) {
			if (view != null)
				view.setTag(false);
		}

		@Override
		public void onLoadingComplete(String s, View view, Bitmap bitmap) {
			if (view != null)
				view.setTag(true);
		}

		@Override
		public void onLoadingCancelled(String s, View view) {
			if (view != null)
				view.setTag(false);
		}
	};
	/***********************************图片加载结束**************************************/


	/***********************************接口请求开始**************************************/
	/**
	 * 发起接口请求
	 * @param uri 接口地址
	 * @param data 请求参数
	 * @param hander 回调函数
	 */
	public void GoTo(String uri,RequestParams data,ResponseHandler hander){
		// Shortest form: the method defaults to "get" and the loading dialog is shown, so
		// GoTo(uri, data, h) runs as GoTo(new Api("get", uri), data, true, h).
		GoTo(new Api("get",uri), data, hander);
	}

	public void GoTo(String uri,RequestParams data,String method,ResponseHandler hander){
		GoTo(new Api(method,uri), data, hander);
	}

	public void GoTo(Api api, RequestParams data, ResponseHandler hander) {
		GoTo(api,data,true,hander);
	}


	/**
	 * 发起接口请求，失败时提示重试
	 * @param api 接口地址
	 * @param data 请求参数
	 * @param showLoading 是否显示加载框
	 * @param hander 回调函数
	 */
	public void GoTo(final Api api, final RequestParams data, final boolean showLoading, final ResponseHandler hander) {
		// A null api or an empty uri never reaches httpUtils; the handler instead gets onFailure
		// with status 404 and no headers or body.
		if(api != null && !TextUtils.isEmpty(api.getUri())) {
			try {
				// The wrapper closes over showLoading and hander, so the dialog toggling happens
				// here and the caller's handler only sees the forwarded callbacks.
				httpUtils.get(api, data, new ResponseHandler() {

					@Override
					public void onStart() {
						if(showLoading){
							showLoading("请稍候...");
						}

						if(hander != null) {
							hander.onStart();
						}
					}

					@Override
					public void onNext(Next next) {
						// The dialog is hidden on every outcome even when showLoading was false,
						// which also closes a dialog opened by another request.
						hideLoading();

						if(hander != null) {
							hander.onNext(next);
						}
					}

					@Override
					public void onSuccess(Response response, String responseBody) {
						hideLoading();

						if(hander != null) {
							hander.onSuccess(response, responseBody);
						}
					}

					@Override
					public void onSuccess(Response response,
										  String responseBody, String uri) {
						hideLoading();

						if(hander != null) {
							hander.onSuccess(response, responseBody, uri);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						// The caller's handler sees the failure first, then the dialog is hidden,
						// then reGoTo may offer a retry with the same api, data, flag and handler.
						if(hander != null) {
							hander.onFailure(statusCode, headers, responseBody, error);
						}
						hideLoading();
						reGoTo(api, data, showLoading, hander);

					}
				});
			}catch (Exception e){
				// An exception while starting the request is printed, and the handler gets
				// onFailure with the same 404 marker as a missing api.
				e.printStackTrace();
				hideLoading();
				if(hander != null) {
					hander.onFailure(404, null, null, e);
				}
			}
		} else {
			Log.e(tag,"api is null");
			if(hander != null) {
				hander.onFailure(404, null, null, new Exception("api is null"));
			}
		}

	}

	private boolean isRunning;


	/**
	 * 网络异常时弹框提示重试
	 */
	private void reGoTo(final Api api, final RequestParams data, final boolean showLoading, final ResponseHandler hander) {
		// Only one alert at a time: a failure while an alert is still showing, or while the
		// activity is paused, gets no prompt.
		if((alert == null || !alert.isShowing()) && isRunning) {
			alert = Alert.getInstance(this);
			alert.setTitle("网络异常");
			alert.setContent(getString(R.string.network_connection_failure));
			alert.setOnClickListener(new Alert.OnClickListener() {
				@Override
				public void onRightClick(Alert sender, View v) {
					// The right button gives up and tells the handler through onCancel; the left
					// button, labelled below, retries.
					sender.dismiss();
					if(hander != null) {
						hander.onCancel();
					}
				}

				@Override
				public void onLeftClick(Alert sender, View v) {
					sender.dismiss();
					// Retrying keeps the first call's showLoading. A second failure can prompt
					// again.
					GoTo(api,data,showLoading,hander);
				}
			});
			alert.setLeftText("重试");
			alert.show();
		}
	}

	/***********************************接口请求结束**************************************/

	/**
	 * 获取当前统计的页面名称
	 * @return
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * 设置当前统计的页面名称
	 * @param pageName 页面名称
	 */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

}
