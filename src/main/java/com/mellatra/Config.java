/*
 * Holds the server base addresses and shared image-loader options. The isDebug flag chooses
 * between the sandbox and the normal addresses, and the remaining getters build URLs from
 * whichever base is chosen.
 */
package com.mellatra;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.UrlHelper;

public class Config {
	public static String Api="http://203.0.113.10:8005/webapi/index.php";
	public static String StaticUrl="http://203.0.113.10:8002/";
	public static String HomeUrl="http://203.0.113.10:8001/";
	public static String SandboxUrl="http://sandbox.example/";
	/**
	 * As written, isDebug is false, so the static block keeps the normal Api and StaticUrl.
	 */
	private static boolean isDebug=false;
	static {
		if(isDebug){
			StaticUrl="http://sandbox.example/";
			Api="http://203.0.113.10:8004/webapi/index.php";
		}else{
			StaticUrl="http://203.0.113.10:8002/";
			Api="http://203.0.113.10:8005/webapi/index.php";
		}
		// -Dmellatra.server=<host> points every address at that host (same ports).
		String server=System.getProperty("mellatra.server");
		// The address is changed only when the property is set and non-empty. Every occurrence of
		// the built-in host in the three addresses is replaced, and the ports stay the same.
		if(server!=null&&server.length()>0){
			Api=Api.replace("203.0.113.10",server);
			StaticUrl=StaticUrl.replace("203.0.113.10",server);
			HomeUrl=HomeUrl.replace("203.0.113.10",server);
		}
	}
	/**
	 * Adds sandbox=1 only in debug mode, then adds the api name as a query parameter through
	 * UrlHelper.
	 */
	public static String getApi(String api){
		UrlHelper url=new UrlHelper(Api);
		if(isDebug)
		{
			url.AddParams("sandbox", 1);
		}
		url.AddParams("api", api);
		return url.toString();
	}
	public static String getHomeUrl(){
		return isDebug?SandboxUrl:HomeUrl;
	}
	public static String getApiUrl(){
		return (isDebug?SandboxUrl:HomeUrl)+"api/";
	}
	public static String getClientUrl(){
		return (isDebug?SandboxUrl:HomeUrl)+"Client/";
	}
	public static String getPayApi(){
		return isDebug?SandboxUrl:HomeUrl;
	}
	private static DisplayImageOptions m_HeadOption;
	/**
	 * Built on first use and then shared. The same placeholder drawable covers the loading, empty
	 * and failed states, and RGB_565 is used to save memory.
	 */
	public static DisplayImageOptions getHeadOption(){
		if(m_HeadOption==null){
			m_HeadOption = new DisplayImageOptions.Builder()
	 		.showImageOnLoading(R.drawable.icon_noface2) // 设置图片下载期间显示的图片
	 		.showImageForEmptyUri(R.drawable.icon_noface2) // 设置图片Uri为空或是错误的时候显示的图片
	 		.showImageOnFail(R.drawable.icon_noface2) // 设置图片加载或解码过程中发生错误显示的图片	
	 		.cacheInMemory(true)
	 		.cacheOnDisk(true)
	 		.considerExifParams(true)
	 		.bitmapConfig(Bitmap.Config.RGB_565)
	 		.build();
		}
		return m_HeadOption;		
	}
	private static DisplayImageOptions m_ImageOption;
	/**
	 * Also built lazily. Unlike the head options, it sets no placeholder images.
	 */
	public static DisplayImageOptions getImageOption(){
		if(m_ImageOption==null){
			m_ImageOption = new DisplayImageOptions.Builder()
	 		.cacheInMemory(true)
	 		.cacheOnDisk(true)
	 		.considerExifParams(true)
	 		.bitmapConfig(Bitmap.Config.RGB_565)
	 		.build();
		}
		return m_ImageOption;		
	}
	/** The avatar address with a {userid} placeholder, as getUserFaceUrl builds it. */
	public static String getAvatarUri(){
		return StaticUrl+"Uploads/UserFiles/{userid}/face.png";
	}
	public static String getUserFaceUrl(Long UserID){
		// The face and large-picture getters differ only in file name. The int and Long overloads
		// build the same path.
		return StaticUrl+"Uploads/UserFiles/"+UserID+"/face.png";
	}
	public static String getUserFaceUrl(int UserID){
		return StaticUrl+"Uploads/UserFiles/"+UserID+"/face.png";
	}
	public static String getUserFaceBigUrl(int UserID){
		return StaticUrl+"Uploads/UserFiles/"+UserID+"/UserFacePicture.png";
	}
	public static String getUserFaceBigUrl(Long UserID){
		return StaticUrl+"Uploads/UserFiles/"+UserID+"/UserFacePicture.png";
	}
	public static String getCertificateUrl(int UserID){
		// Builds the lawyer getcert request for the given user id on the API base.
		return getApiUrl()+"lawyer?method=getcert&userid="+UserID;
	}
	public static String getQualificationsPicUrl(int UserID){
		return getApiUrl()+"lawyer?method=getcert&userid="+UserID;
	}
}
