/*
 * Base FragmentActivity with the same shared services, toasts and retry-on-failure requests as the
 * base activity, but its GoTo has no showLoading flag. onCreate fills httpUtils, app, spUtils and
 * the loading dialog, which the helpers below use. GoTo hands the request to httpUtils.get through
 * a wrapper that always shows the loading dialog on start, hides it on each outcome, forwards
 * every callback, and on failure calls reGoTo. reGoTo opens a retry alert only while the activity
 * is resumed and no alert is showing; retrying calls GoTo again with the same api, data and
 * handler.
 */
package com.mellatra.core.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
public class BaseFragmentActivity extends FragmentActivity {
	protected HttpUtils httpUtils;
	protected LoadingDialog loading;
	protected SpUtils spUtils;
	protected BaseApplication app;
	
	/**
	 * ImageLoader instance for subclasses to use with HeadOption, ImageOption and
	 * imageLoadingListener.
	 */
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	protected Alert alert;
	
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
	  // Set true here and false in onPause; reGoTo opens an alert only while it is true.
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
		// Closes the loading dialog and any open alert so neither stays tied to the destroyed
		// activity's window.
		hideLoading();
		if(alert != null && alert.isShowing()) {
			alert.dismiss();
		}		
	}

	protected void showLoading(String text){
		// Exceptions from setting the text or showing the dialog are not caught here and reach the
		// caller.
		loading.setText(text);
		loading.show();
	}

	protected void hideLoading(){
		// Does nothing when loading is null or not showing.
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}	
	
	/**
	 * Static, so one toast is shared by every instance of this class.
	 */
	private static TipsToast tipsToast;

	/**
	 * 显示信息的自定义吐丝
	 *
	 * @param iconResId 图标的地址
	 * @param tips
	 * */
	public void showTips(int iconResId, String tips) {
		// Created once from the application's base context with the first tips; later calls cancel
		// it first only below API level 14.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < 14) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getApplication()
							.getBaseContext(), tips,
					1);
		}
		tipsToast.show();
		// Icon and text are set on each call, after show, so a reused toast carries this call's
		// message.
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
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			// Nothing is hidden when no view has focus, since the window token comes from the
			// focused view.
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
	
	public class BackAction extends ActionBar.AbstractAction {
		
		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			// Finishes this activity when the back arrow in the action bar is tapped.
			finish();
		}
	}	

	/**
	 * 发起接口请求，失败时提示重试
	 * @param api 接口地址
	 * @param data 请求参数
	 * @param hander 回调函数
	 */
	public void GoTo(final Api api, final RequestParams data, final ResponseHandler hander) {
		// A null api or empty uri sends nothing; the handler gets onFailure with status 404 and an
		// "uri is empty" exception.
		if(api != null && !TextUtils.isEmpty(api.getUri())) {
			try {
				httpUtils.get(api, data, new ResponseHandler() {

					@Override
					public void onStart() {
						// The dialog is shown for every request, and each outcome below hides it,
						// including one opened by a different request.
						showLoading("请稍候...");

						if(hander != null) {
							hander.onStart();
						}
					}

					@Override
					public void onNext(Next next) {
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
						// Order on failure: hide the dialog, tell the caller's handler, then offer
						// a retry through reGoTo.
						hideLoading();

						if(hander != null) {
							hander.onFailure(statusCode, headers, responseBody, error);
						}
						reGoTo(api, data, hander);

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

		} else if(hander != null) {
			hander.onFailure(404, null, null, new Exception("uri is empty"));
		}
	}

	private boolean isRunning;
	
	/**
	 * 网络异常时弹框提示重试
	 */
	private void reGoTo(final Api api, final RequestParams data, final ResponseHandler hander) {
		// At most one alert is open: a failure while one is showing, or while the activity is
		// paused, gets no prompt.
		if((alert == null || !alert.isShowing()) && isRunning) {
			alert = Alert.getInstance(this);
			alert.setTitle("网络异常");
			alert.setContent(getString(R.string.network_connection_failure));
			alert.setOnClickListener(new Alert.OnClickListener() {
				@Override
				public void onRightClick(Alert sender, View v) {
					sender.dismiss();
					// Cancel calls onCancel on the handler and sends nothing more.
					if(hander != null) {
						hander.onCancel();
					}
				}

				@Override
				public void onLeftClick(Alert sender, View v) {
					sender.dismiss();
					// Retry repeats the same request, and if it fails again reGoTo may prompt
					// again.
					GoTo(api,data,hander);
				}
			});
			alert.setLeftText("重试");
			alert.show();
		}
	}

	/***********************************图片加载开始**************************************/
	// 显示带头像样式的图片
	public DisplayImageOptions HeadOption= Config.getHeadOption();

	public DisplayImageOptions ImageOption= Config.getImageOption();

	/**
	 * Sets a view's tag to true only once its image has loaded, and to false on start, failure or
	 * cancel, replacing any other tag.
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
}
