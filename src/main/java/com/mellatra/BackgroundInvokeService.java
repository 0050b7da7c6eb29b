/*
 * Checks the server for a newer app description and, when it changes, downloads a new install
 * package, the welcome picture and column data. The constructor fetches at once if the network is
 * up; otherwise a timer posts to the handler, which retries LoadRemoteData until IsInited is true.
 * LoadRemoteData compares the fetched model with the stored one, saves the fields listed in
 * _Fields, and starts DownNewApk, GetWelcomePic or LoadColumn as needed. Their callbacks write
 * single fields through appInfo using AppModel and notify the home handler.
 */
package com.mellatra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mellatra.bll.AppInfo;
import com.mellatra.bll.Column;
import com.mellatra.bll.ProductColumn;
import com.mellatra.bll.ProductColumnByUser;
import com.mellatra.model.EAppInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.NetworkHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class BackgroundInvokeService {

	/**
	 * IsLoading keeps a second fetch from starting while one is running. IsInited turns true only
	 * after a fetch succeeds, and that is what stops the retry timer.
	 */
	private static String TAG=BackgroundInvokeService.class.getSimpleName();
	private MyApplication context;
	private AppInfo appInfo;
	private boolean IsInited=false;//是否已经获得数据
	private boolean IsLoading=false;//是否正在获取数据
	private EAppInfo AppModel;
	private String UpdateInfo;
	private SharedPreferences default_shp;

	public BackgroundInvokeService(MyApplication context,String UpdateInfo){
		this.context=context;
		// The address is built from StaticUrl plus "cache/" plus the name, and the installed
		// versionCode is always appended. For example, "app.json" with versionCode 12 gives
		// StaticUrl + "cache/app.json?appver=12".
		this.UpdateInfo=TextUtils.isEmpty(UpdateInfo)?
				"":Config.StaticUrl+"cache/"+UpdateInfo;
		default_shp=PreferenceManager
				.getDefaultSharedPreferences(context);
		int ver=Helper.getPackageInfo(context).versionCode;
		this.UpdateInfo+="?appver="+ver;
		Column col=Column.getInstance(context);
		// Fills the column table from the bundled raw data the first time, when it is empty. A
		// failure is only printed.
		if(col.getItems().size()<1){
			try{
				col.InitRawDB();
			}catch(Exception ex){ex.printStackTrace();}
		}
		appInfo=AppInfo.getInstance(context);
		// Tests the parameter, not the field, because the field is never empty once "?appver=" has
		// been added.
		if (!TextUtils.isEmpty(UpdateInfo)) {
			if(NetworkHelper.isNetworkConnected(context)){
				// The timer and handler exist here because Java runs all field initializers before
				// the constructor body. Once the timer is cancelled, it can never be scheduled
				// again.
				timer.cancel();
				LoadRemoteData();
			} else {
				timerTask = new TimerTask() {
					public void run() {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				};
				// The first tick comes after 60 seconds, then one every 2 seconds. Each tick posts
				// to the handler, which runs on the thread that built this object.
				timer.schedule(timerTask, 60000, 2000);
			}
		}
	}
	
	/**
	 * Returns true only on Wi-Fi. Mobile data is logged but still returns false.
	 */
	public boolean CanAutoDown(){
		boolean result=false;
		
		if(NetworkHelper.isNetworkConnected(context)){
			if(NetworkHelper.isWifiConnected(context)){
				Helper.Debug(TAG, "Wifi网络环境");
				result= true;
			}else if(NetworkHelper.isMobileConnected(context)){
				Helper.Debug(TAG, "移动网络环境");
			}
		}
		return result;
	}
	
	public void LoadRemoteData() {
		if(!IsLoading){
			if(context.getUserID()>0){
				context.addAlias(context.getUserID());
			}
			IsLoading=true;
			Helper.Debug(TAG, "LoadRemoteData");
			// Snapshot of the stored info, taken before the fetch so the new values can be
			// compared with it.
			final EAppInfo old=appInfo.getItem();
			AsyncTask<Context, Void, Boolean> task = new AsyncTask<Context, Void, Boolean>() {
				EAppInfo model=null;
				@Override
				protected Boolean doInBackground(Context... params) {
					Boolean ok;
					try {
						// 从服务器获取数据
						model=new EAppInfo(
								new JSONObject(HttpHelper.GetString(UpdateInfo)));
						ok = (model!=null)?true:false;
					} catch (Exception e) {
						Helper.Debug(TAG, e.getMessage());
						ok = false;
					}
					return ok;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					IsLoading=false;
					// A failed fetch leaves IsInited false, so a running timer keeps retrying.
					IsInited=result;
					if(result){		
						int ver=Helper.getPackageInfo(context).versionCode;
						// Columns are reloaded only when a stored record exists and its ColumnVer
						// differs.
						if(old!=null && old.ColumnVer!=model.ColumnVer){
							LoadColumn();
						}
						String _Fields="Slogan,Telephone,DeprecatedVer,Version,AppDescription";
						// For example, with installed code 5, server Ver 6 and stored Ver 5,
						// NewApkIsDown is saved as false and install_6.apk is requested.
						if(ver<model.Ver && (old==null || old.Ver<model.Ver)){
							_Fields+=",NewApkIsDown";
							model.NewApkIsDown=false;
							DownNewApk(model.AppUrl,"install_"+model.Ver+".apk");
						}
						if(old==null || old.WelcomeVer<model.WelcomeVer){
							GetWelcomePic(model.WelcomeUrl);
						}
						appInfo.Update(model, "",_Fields ,"");
						AppModel=model;
						// Notifies home when the installed code is at or below DeprecatedVer, or
						// under the same new-version condition that starts the download.
						if(ver<=model.DeprecatedVer || (ver<model.Ver && (old==null || old.Ver<model.Ver)))
						context.SendMessage(Define.HANDLER_HOME,Define.MSG_LIVEUPDATE);					
					}
				}

			};
			task.execute(context);
		}
	}
	//自动下载最新安装包
	public void DownNewApk(String Url,final String apkFile){
		// A setting of 2 never downloads. The default of 1 downloads only on Wi-Fi. Any other
		// value downloads on any network.
		int _set=default_shp.getInt("AutoUpdate", 1);
		if(_set==2){
			return;
		}
		if(TextUtils.isEmpty(Url)){ 
			return;
		}
		String InstallChannel="";
		try {
			 ApplicationInfo appInfo = context.getPackageManager()
	                 .getApplicationInfo(context.getPackageName(),
	                         PackageManager.GET_META_DATA);
			 InstallChannel=appInfo.metaData.getString("InstallChannel");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(_set==1 && !CanAutoDown()){
			return;
		}else if(InstallChannel!=null && InstallChannel.contains("XiaoMi")){
			return;
		}
		AsyncTask<String, Void, Boolean> task=new AsyncTask<String, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(String... params) {
				Boolean ok;
				try {
					ok=HttpHelper.DownloadFile(context, params[0], params[1]);
				} catch (Exception e) {
					Helper.Debug(TAG, e.getMessage());
					ok = false;
				}
				return ok;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					// Marks the package as ready and saves it with the version fields, so home can
					// offer the update.
					AppModel.NewApkIsDown=true;
					appInfo.Update(AppModel,"", "Ver,Version,NewApkIsDown,AppDescription", "");
					context.SendMessage(Define.HANDLER_HOME,Define.MSG_LIVEUPDATE);
				}
			}								
		};
		task.execute(Url,apkFile);
	}
	public void GetWelcomePic(String Url){
		// The picture is fetched only on Wi-Fi and is always saved as welcome.png.
		if(!CanAutoDown() || TextUtils.isEmpty(Url)){ return;}
		AsyncTask<String, Void, Boolean> task=new AsyncTask<String, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(String... params) {
				Boolean ok;
				try {
					ok=HttpHelper.DownloadFile(context, params[0], "welcome.png");
				} catch (Exception e) {
					Helper.Debug(TAG, e.getMessage());
					ok = false;
				}
				return ok;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					// WelcomeVer is saved only after the download succeeds. A failure leaves the
					// old value, so a later fetch retries.
					appInfo.Update(AppModel,"", "WelcomeVer", "");
				}
			}								
		};
		task.execute(Url);
	}
	private final Timer timer = new Timer();  
    private TimerTask timerTask = null;
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(IsInited){
				timer.cancel();
			}else{
				Helper.Debug(TAG, "正在等待网络连接");
				if(NetworkHelper.isNetworkConnected(context)){
					LoadRemoteData();
				}
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Starts three independent background loads. Only the Column load's success saves ColumnVer,
	 * using AppModel, which is set before this callback can run on the main thread. The two
	 * product loads ignore their results.
	 */
	public void LoadColumn(){
		AsyncTask<Void, Void, Boolean> task=new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean ok;
				try {
					new Column(context).getRemoteData();
					ok=true;
				} catch (Exception e) {
					Helper.Debug(TAG, e.getMessage());
					ok = false;
				}
				return ok;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					appInfo.Update(AppModel,"", "ColumnVer", "");
				}
			}								
		};
		task.execute();
		new AsyncTask<Context, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Context... params) {
				Boolean ok;
				try {
					ProductColumn.getInstance(context).getRemoteData();
					ok=true;
				} catch (Exception e) {
					Helper.Debug(TAG, e.getMessage());
					ok = false;
				}
				return ok;
			}			
			@Override
			protected void onPostExecute(Boolean result) {
			}
			
		}.execute(context);
		new AsyncTask<Context, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Context... params) {
				Boolean ok;
				try {
					ProductColumnByUser.getInstance(context).getRemoteData();
					ok=true;
				} catch (Exception e) {
					Helper.Debug(TAG, e.getMessage());
					ok = false;
				}
				return ok;
			}			
			@Override
			protected void onPostExecute(Boolean result) {
			}			
		}.execute(context);
	}
}
