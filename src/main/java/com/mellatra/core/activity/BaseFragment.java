/*
 * Base fragment that mirrors the base activity helpers for a support-library Fragment, working
 * through the hosting activity captured in onCreate. onCreate stores getActivity() in context and
 * builds httpUtils, app, spUtils and the loading dialog from it, so every helper depends on
 * onCreate having run while attached. GoTo wraps the caller's handler so the loading dialog is
 * shown and hidden only when showLoading is true, forwards each callback, and on failure calls
 * reGoTo. reGoTo shows a retry alert only while the fragment is resumed and no alert is showing;
 * choosing retry calls GoTo again with the same arguments.
 */
package com.mellatra.core.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class BaseFragment extends Fragment {
	protected HttpUtils httpUtils;
	protected LoadingDialog loading;
	protected SpUtils spUtils;
	protected BaseApplication app;

	protected Alert alert;

	public ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * The hosting activity as set once in onCreate; toasts, the alert and the keyboard call all
	 * use it.
	 */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();

		httpUtils=HttpUtils.getInstance(context);
		app=BaseApplication.getInstance(context);
		loading = new LoadingDialog(context);
		spUtils =SpUtils.getInstance(context);

	}

	@Override
	public void onResume() {
		super.onResume();
		// isRunning is true only between onResume and onPause, which gates the retry alert in
		// reGoTo.
		isRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isRunning = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideLoading();
		// The alert is dismissed under its own try, so an exception from it is printed instead of
		// escaping onDestroy.
		try{
			if(alert != null && alert.isShowing()) {
				alert.dismiss();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	protected void showLoading(String text){
		// An exception from setting the text or showing the dialog is printed and otherwise
		// ignored.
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
	 * Static, so one toast is shared by all instances of this fragment class and reused.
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
		// Built once from the application context with the first tips; later calls cancel it first
		// only below API level 14, otherwise it is shown again.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < 14) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(context.getApplicationContext(), tips,
					1);
		}

		tipsToast.show();
		// Icon and text are set on each call so a reused toast shows this call's message.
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
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getActivity() is null once the fragment is detached; the resulting
			// NullPointerException is caught and printed, and nothing is hidden.
			if (imm != null && this.getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void showMessage(String message) {
		if (message != null) {
			// Duration 0 is the value of Toast.LENGTH_SHORT; a null message shows nothing.
			Toast.makeText(context, message, 0).show();
		}
	}
	public class BackAction extends ActionBar.AbstractAction {
		public BackAction() {
			super(R.drawable.arrow_left);
		}
		@Override
		public void performAction(View view) {
			// Finishes the hosting activity, not just this fragment.
			getActivity().finish();
		}
	}

	/**
	 * 发起接口请求
	 * @param api 接口地址
	 * @param data 请求参数
	 * @param hander 回调函数
	 */
	public void GoTo(final Api api, final RequestParams data, final ResponseHandler hander) {
		// Shows the loading dialog by default.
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
		// Without an api or uri no request starts; the handler, if any, gets onFailure with status
		// 404 and an "uri is empty" exception, and nothing is logged.
		if(api != null && !TextUtils.isEmpty(api.getUri())) {
			try {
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
						// Each outcome hides the dialog only when this call asked for it, so a
						// request with showLoading false leaves another request's dialog open.
						if(showLoading){
							hideLoading();
						}
						if(hander != null) {
							hander.onNext(next);
						}
					}

					@Override
					public void onSuccess(Response response, String responseBody) {
						if(showLoading){
							hideLoading();
						}

						if(hander != null) {
							hander.onSuccess(response, responseBody);
						}
					}

					@Override
					public void onSuccess(Response response,
										  String responseBody, String uri) {
						if(showLoading){
							hideLoading();
						}

						if(hander != null) {
							hander.onSuccess(response, responseBody, uri);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						// The dialog is hidden before the caller's handler hears of the failure,
						// and reGoTo runs last, after the handler.
						if(showLoading){
							hideLoading();
						}

						if(hander != null) {
							hander.onFailure(statusCode, headers, responseBody, error);
						}
						reGoTo(api,data,showLoading,hander);

					}
				});

			}catch (Exception e){
				// An exception while starting the request is printed, and the handler gets
				// onFailure with the same 404 marker as a missing api.
				e.printStackTrace();
				if(showLoading){
					hideLoading();
				}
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
	private void reGoTo(final Api api, final RequestParams data, final boolean showLoading, final ResponseHandler hander) {
		// A failure while an alert is open or the fragment is paused gets no prompt, only the
		// forwarded onFailure.
		if((alert == null || !alert.isShowing()) && isRunning) {
			alert = Alert.getInstance(context);
			alert.setTitle("网络异常");
			// getString needs the fragment attached; the isRunning check above limits this to a
			// resumed fragment.
			alert.setContent(getString(R.string.network_connection_failure));
			alert.setOnClickListener(new Alert.OnClickListener() {
				@Override
				public void onRightClick(Alert sender, View v) {
					sender.dismiss();
					// Cancelling tells the handler through onCancel and sends no further request.
					if(hander != null) {
						hander.onCancel();
					}
				}

				@Override
				public void onLeftClick(Alert sender, View v) {
					sender.dismiss();
					// Retrying keeps the first call's showLoading.
					GoTo(api,data,showLoading,hander);
				}
			});
			alert.setLeftText("重试");
			alert.show();
		}
	}

	/**
	 * Sets each target view's tag to true only after its image finishes loading and to false on
	 * start, failure or cancel, replacing any other tag.
	 */
	public  ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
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


	/**
	 * Display options from Config, read when the fragment object is built.
	 */
	public  DisplayImageOptions HeadOption= Config.getHeadOption();

	public  DisplayImageOptions ImageOption= Config.getImageOption();
}
