/*
 * Base class for dynamically loaded plugin activities, giving each one shared helpers for
 * resources, image options, loading and tip overlays, dialogs, plugin launching and HTTP calls.
 * Resource lookups and UI work go through the inherited "that" reference, while the Indie flag set
 * in onCreate decides whether a plugin screen is opened by broadcast or by DLIntent. GoTo wraps
 * the caller's ResponseHandler, so the loading dialog is shown on start and hidden on every
 * outcome. On failure it offers a retry prompt through reGoTo, which reuses the single shared
 * alert field and only appears while isRunning is true.
 */
package com.mellatra.core.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ryg.dynamicload.DLBasePluginActivity;
import com.ryg.dynamicload.internal.DLIntent;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestHandler;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.BroadcastService;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.core.widget.TipsToast;

import org.apache.http.Header;

public class BasePluginActivity extends DLBasePluginActivity {
	
	private String tag=BasePluginActivity.class.getSimpleName();
	protected BaseApplication app;
	private LoadingDialog loading;
	/**
	 * True only between onResume and onPause; reGoTo checks it so the network-retry prompt is
	 * never shown for a paused activity.
	 */
	private boolean isRunning;
	private HttpUtils httpUtils;
    /**
     * True when this activity's package name equals that's package name; it enables entry
     * initialisation in onCreate and picks the broadcast path in showLawyerDetail.
     */
    private boolean Indie;
    /**
     * One dialog shared by callPhone and reGoTo. Each builds a new one only when none is showing,
     * so a second request while a dialog is open is ignored.
     */
    public Alert alert;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the check below, which reads isIndie().
        setIndie(getPackageName().equals(that.getPackageName()));
        app = BaseApplication.getInstance(that);
        if(isIndie()&&TextUtils.isEmpty(app.getTodo())){
        	app.initPluginsEntry();
        }
        loading=new LoadingDialog(that);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	isRunning=true;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	isRunning=false;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing open dialogs before the window is torn down avoids leaked-window errors.
        hideLoading();  
        if(alert!=null&&alert.isShowing()){
      	  alert.dismiss();
        }
    }
    
    
    /**
     * The view's tag becomes true only on completion and false on start, cancel or failure, so the
     * tag records whether that view's image finished loading.
     */
    public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
			if(arg1!=null)arg1.setTag(false);
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			if(arg1!=null)arg1.setTag(true);
		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			if(arg1!=null)arg1.setTag(false);
		}

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
			if(arg1!=null)arg1.setTag(false);
		}
	};
	   
	private DisplayImageOptions m_HeadOption;  //用户头像
	
	/**
	 * Built lazily and then cached. The same avatar drawable is used while loading, for an empty
	 * URI and on failure, and it falls back to 0 if the lookup finds nothing. RGB_565 uses half
	 * the memory of ARGB_8888.
	 */
	public DisplayImageOptions getHeadOption(){
		if(m_HeadOption==null){
			int resid=getResid("mini_avatar_shadow", "drawable");
			m_HeadOption=new DisplayImageOptions.Builder()
				.showImageOnLoading(resid)
				.showImageForEmptyUri(resid)
				.showImageOnFail(resid)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		}
		return m_HeadOption;
	}
	
	private DisplayImageOptions m_ImageOption;   //用户图片
	
	public DisplayImageOptions getImageOption(){
		if(m_ImageOption==null){		 
			m_ImageOption=new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}
		return m_ImageOption;
	}
	
	/**
	 * Looks the name up in that's package, not this class's own resources. It returns 0 when the
	 * resource does not exist or the lookup throws.
	 */
	public int getResid(String name, String defType) {
		int resid=0;
		try {
			resid= that.getApplicationContext().getResources().getIdentifier(name,defType,that.getPackageName());
			Log.d(tag, name+"="+resid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resid;
	}
	
	/**
	 * Resolves the string id through getResid, so it reads from that's package.
	 */
	public String getString(String name){
		return that.getApplicationContext().getString(getResid(name,"string"));
	}
	
	/**
	 * Uses this activity's own resources and package name, unlike getResid.
	 */
	public int getMyResid(String name, String defType) {
	    int resid=getResources().getIdentifier(name,defType,getPackageName());
		return resid;
	}
	
	public String getMyString(String name){
		return getString(getMyResid(name, "string"));
	}

	public class BackAction extends ActionBar.AbstractAction {
		public BackAction(){
			super(getResid("arrow_left", "drawable"));	
		}

		@Override
		public void performAction(View view) {
			finish();
		}

	}
	
	/**
	 * The text is updated even when the dialog is already visible, so repeated calls just change
	 * the message.
	 */
	public void showLoading(String text){
    	try {
    		loading.setText(text);
			if(!loading.isShowing()){
				loading.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void hideLoading(){
		try {	
			if(loading!=null && loading.isShowing()){
				   // Puts the default "loading" string back before dismissing, so the dialog does
				   // not keep the last custom message.
				   loading.setText(getResid("loading", "string"));
				   loading.dismiss();	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created on first use unless setHttpUtils supplied one earlier.
	 */
	public HttpUtils getHttpUtils() {
		if(httpUtils==null){
			httpUtils =HttpUtils.getInstance(that);
		}
		return httpUtils;
	}

	public void setHttpUtils(HttpUtils httpUtils) {
		this.httpUtils = httpUtils;
	}
	
	public boolean isIndie() {
		return Indie;
	}

	public void setIndie(boolean indie) {
		Indie = indie;
	}
	
	/**
	 * Static, so every instance of this class shares one toast and a new tip replaces the text of
	 * the previous one.
	 */
	private static TipsToast tipsToast;
	
	
    /**
     * The first call creates the toast from the application's base context, so the static
     * reference does not hold this activity. Below API 14 the old toast is cancelled first, then
     * the toast is shown and its icon and text are updated.
     */
    public void showTips(int iconResId,String tips){
    	if(tipsToast!=null){
    			if(Build.VERSION.SDK_INT < 14) {
    				tipsToast.cancel();
    			}
    	}else{
    	 tipsToast = TipsToast.makeText_2(that.getApplication().getBaseContext(), tips, 1);
    	}
    	tipsToast.show();
    	tipsToast.setIcon(iconResId);
    	tipsToast.setText(tips);
    }
    
    public void showError(String msg){
    	showTips(getResid("tips_error","drawable"),msg);
    }
    
    public void showSuccess(String msg){
    	showTips(getResid("tips_smile","drawable"), msg);
    }
    
    protected void showMessage(String message) {
		if (message != null) {
			Log.d(tag,message); 
			Toast.makeText(that, message, Toast.LENGTH_SHORT).show();
		}
	}	
 
    /**掉起插件**/
   	public void RunPlugin(int kind,String key,Bundle Bd) {
         // Broadcasts a launch request instead of starting an activity directly. Kind, key and any
         // extras travel in the intent.
         android.content.Intent intent = new android.content.Intent();
   		 intent.setAction("com.mellatra.BASE_RECEIVE");
   		 intent.putExtra("_action", BroadcastService._ACTION_PLUGIN);
   		 intent.putExtra("key", key);
   		 intent.putExtra("_kind", kind);
   		 // Added after key and _kind, so a bundle holding those same keys overwrites them.
   		 if(Bd!=null)intent.putExtras(Bd);
   		 that.sendBroadcast(intent);
     }
    
    
        /**
         * Standalone mode asks the host by broadcast with kind 1 and the target class name.
         * Otherwise it starts the plugin activity directly with request code 0. A null PrimaryKey
         * is sent as the string "null".
         */
        public void showLawyerDetail(Long PrimaryKey,String entry){
        	if(isIndie()){
        		Bundle mBd=new Bundle();
        		mBd.putString("entry", entry);
        		mBd.putString("PrimaryKey", String.valueOf(PrimaryKey));
        		mBd.putString("className", "com.mellatra.plugin.lawyer.DetailActivity");
        		RunPlugin(1, "com.mellatra.plugin.lawyer", mBd); 
        	}else{  
        		DLIntent intent = new DLIntent("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity");
        		intent.putExtra("entry", entry);
        		intent.putExtra("PrimaryKey", String.valueOf(PrimaryKey));        	
        		startPluginActivityForResult(intent,0);
        	}		
        }
    
    
    /**
     * Asks for confirmation before dialling. The left button places the call and the right button
     * only closes the dialog.
     */
    public void callPhone(final String phone,final RequestHandler handler){
    	 if (alert==null||!alert.isShowing()) {
    	 alert=Alert.getInstance(that);
    	 alert.setTitle("拨打电话");
    	 alert.setContent("是否立即呼叫 "+phone);
    	 alert.setOnClickListener(new com.mellatra.core.widget.Alert.OnClickListener() {
 			@Override
 			public void onRightClick(com.mellatra.core.widget.Alert sender, View v) {
 				sender.dismiss();
 			}

 			@Override
 			public void onLeftClick(com.mellatra.core.widget.Alert sender, View v) {
 				sender.dismiss();
 				try {
 					Intent phoneIntent = new Intent("android.intent.action.CALL", 
 							Uri.parse("tel:" + phone));  
 					//启动  
 					that.startActivity(phoneIntent);
 					// Reached only if startActivity did not throw, so onStart means the call
 					// intent was actually sent.
 					if(handler!=null){
 						handler.onStart();
 					}	
 				} catch (SecurityException e) {
 					showMessage("没有拨打电话的权限");
 				} 
 			}
 		});    
    	 alert.show();
      }
	}
    /**
     * Same as the four-argument form with the loading dialog enabled.
     */
    public void GoTo(Api api,RequestParams data,ResponseHandler hander){
		GoTo(api,data,true,hander);
    }
	public void GoTo(final Api api,final RequestParams data,final boolean showloading,final ResponseHandler hander){
		   		
		// A missing API or empty URI fails at once with status 404 and makes no network call.
		if(api==null||TextUtils.isEmpty(api.getUri())){
			Log.d(tag,"api is null");
			if(hander!=null)hander.onFailure(404, null, null, new Exception("api is null"));
			return;
		}
		try {
			  // Each callback except onStart hides the loading dialog before forwarding to the
			  // caller's handler, which may be null.
			  getHttpUtils().get(api,data,new ResponseHandler(){

					@Override
					public void onStart() {
						if(showloading)showLoading("请稍候...");
						if(hander!=null)hander.onStart();
					}

					@Override
					public void onSuccess(Response response, String responseBody) {
						hideLoading();
						if(hander!=null)hander.onSuccess(response, responseBody);					
					}
					
					@Override
					public void onSuccess(Response response, String responseBody,String IndexOfAdapter) {
						hideLoading();
						if(hander!=null)hander.onSuccess(response, responseBody,IndexOfAdapter);					
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						hideLoading();
						if(hander!=null)hander.onFailure(statusCode, headers, responseBody, error);
						// The caller hears about the failure first, then the user may be offered a
						// retry.
						reGoTo(api, data, showloading, hander);
					}

					@Override
					public void onNext(Next next) {
						hideLoading();
						if(hander!=null)hander.onNext(next);						
					}

				});
		} catch (Exception e) {
			// An exception thrown by get itself is only logged, and the caller's handler receives
			// no callback.
			e.printStackTrace();
		}
					
	}
	
	/**
	 * 提示重新连接
	 * @param api
	 * @param data
	 * @param hander
	 */
	private void reGoTo(final Api api,final RequestParams data,final boolean showloading,final ResponseHandler hander){
		// Skipped when a dialog is already showing or the activity is not running, so overlapping
		// failures produce at most one prompt.
		if(alert==null||!alert.isShowing()){
			if(!isRunning)return;
			 alert=Alert.getInstance(that);
		    	 alert.setTitle("网络异常");
		    	 alert.setContent(getString("network_connection_failure"));
		    	 alert.setOnClickListener(new com.mellatra.core.widget.Alert.OnClickListener() {
		 			@Override
		 			public void onRightClick(com.mellatra.core.widget.Alert sender, View v) {
		 				sender.dismiss();
		 				if(hander!=null)hander.onCancel();	
		 			}

		 			@Override
		 			public void onLeftClick(com.mellatra.core.widget.Alert sender, View v) {
		 				sender.dismiss();
		 				// Retrying repeats the whole request with the same arguments, so repeated
		 				// failures bring the prompt back until the user cancels.
		 				GoTo(api,data,showloading,hander);
		 			}
		 		});   
		    	 alert.setLeftText("重试");
		    	 alert.show();	
			}
	}	
	
		/**
		 * Defaults to using the cache.
		 */
		public void doOpenUrl(String Url) {
			doOpenUrl(Url,true);
		}
		
		public void doOpenUrl(String Url,Boolean UseCache) {
			Bundle data=new Bundle();
			data.putString("Url", Url);
			// A null UseCache throws here when it is unboxed.
			data.putBoolean("UseCache",UseCache);
			app.RunActivity("com.mellatra.activity.WebViewActivity",data);
		}
		
		public void closeInput() {
			try {
				// 得到InputMethodManager的实例
				InputMethodManager inputMethodManager = (InputMethodManager) that.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// 关闭软键盘
				if (inputMethodManager != null && that.getCurrentFocus() != null) {
					// Only hides the keyboard when some view holds focus, because its window token
					// is needed.
					inputMethodManager.hideSoftInputFromWindow(that.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}   
}
