/*
 * Fragment-activity counterpart of the plugin base class. It provides lazily built image options,
 * resource lookup through "that" and icon tips through a static TipsToast.
 */
package com.mellatra.core.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ryg.dynamicload.DLBasePluginFragmentActivity;
import com.mellatra.core.widget.TipsToast;

public class BasePluginFragmentActivity extends DLBasePluginFragmentActivity {
	
	private String tag=BasePluginFragmentActivity.class.getSimpleName();
	
	private DisplayImageOptions m_HeadOption;  //用户头像
	
	/**
	 * Built once per instance, with the avatar drawable used as the loading, empty-URI and failure
	 * image.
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
	 * Resolves the name in that's package and returns 0 when it is missing or the lookup throws.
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
	 * Static field of this class, kept apart from the one in BasePluginActivity, and shared by all
	 * fragment-activity instances.
	 */
	private static TipsToast tipsToast;
	
    /**
     * Creates the toast on first use from the application's base context. Below API 14 it cancels
     * the previous toast before showing it again.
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
}
