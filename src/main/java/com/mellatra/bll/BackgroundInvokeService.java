/*
 * Keeps the app's stored remote settings current. The constructor seeds the local column table if
 * it is empty, then fetches remote app info right away when a network is up, or else polls every
 * two seconds after a one-minute delay until a fetch succeeds. A successful fetch is compared with
 * the previously stored record to decide whether to reload columns, download a newer APK or
 * download a new welcome image, each on its own AsyncTask. Each of those callbacks writes its own
 * version field only on success, so a failed step is retried on a later load.
 */
package com.mellatra.bll;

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

import com.mellatra.model.EAppInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 后台服务
 * 
 * */
public class BackgroundInvokeService {
	private Context context;
	private static String TAG = "BackgroundInvokeService";
	private SharedPreferences default_shp;
	private AppInfo appInfo;
	/**
	 * IsInited turns true only after a fetch returns a model, which stops the polling; IsLoading
	 * drops overlapping fetch requests.
	 */
	private boolean IsInited = false, IsLoading = false;
	private final Timer timer = new Timer();
	/**
	 * The download and column callbacks write their fields from this model. It is set in the same
	 * main-thread callback that starts them, so it is already assigned when they finish.
	 */
	private EAppInfo AppModel;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on each timer tick; once a load has succeeded, the tick cancels the timer
			// instead of fetching again.
			if (IsInited) {
				timer.cancel();// 停止定时器
			} else {
				Fetch.Debug(TAG, "正在等待网络连接");
				if (Fetch.isNetworkConnected(context)) {
					LoadRemoteData();
				}
				super.handleMessage(msg);
			}

		}
	};

	public BackgroundInvokeService(Context context) {
		this.context = context;
		default_shp = PreferenceManager.getDefaultSharedPreferences(context);

		Column col = new Column(context);
		if (col.getItems().size() < 1) {
			try {
				col.InitRawDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		appInfo = new AppInfo(context);

		// 如果网络已连接
		if (Fetch.isNetworkConnected(context)) {
			// The unused timer is cancelled so its background thread does not linger.
			timer.cancel();
			LoadRemoteData();
		} else {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			};
			// For example, the first tick comes 60 s after construction and later ones every 2 s
			// until cancelled.
			timer.schedule(task, 60000, 2000); // 延时60000ms后执行，2000ms执行一次
		}

	}

	/**
	 * 判断当前网络是否能自动升级
	 */
	public boolean CanAutoDown() {
		boolean result = false;
		// Only Wi-Fi allows automatic downloads; a mobile connection is logged but still returns
		// false.
		if (Fetch.isNetworkConnected(context)) {
			// wifi状态
			if (Fetch.isWifiConnected(context)) {
				Fetch.Debug(TAG, "Wifi网络环境");
				result = true;
			}
			// 手机流量
			else if (Fetch.isMobileConnected(context)) {
				Fetch.Debug(TAG, "移动网络环境");
			}
		}
		return result;
	}

	/**
	 * 加载远程参数
	 * */
	public void LoadRemoteData() {
		// IsLoading is cleared in onPostExecute whether or not the fetch succeeded, so a failed
		// fetch can be retried by the next tick.
		if (!IsLoading) {
			IsLoading = true;
			Fetch.Debug(TAG, "LoadRemoteData");
			new AsyncTask<Context, Void, Boolean>() {

				EAppInfo model = null;
				// what was stored before this load, which writes the remote Ver
				EAppInfo old = appInfo.getItem();

				@Override
				protected Boolean doInBackground(Context... params) {
					try {
						model = appInfo.getRemoteData(Fetch.UpdateInfo);
						return model != null ? true : false;
					} catch (Exception e) {
						Fetch.Debug(TAG, e.getMessage());
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					IsLoading = false;
					IsInited = result;
					if (result) {
						// 如果栏目版本号变化了
						if (old != null && old.ColumnVer != model.ColumnVer) {
							LoadColumn();
						}
						String _Fields = "Slogan,Telephone";

						// For example, with installed 5, stored 5 and remote 6, the APK is
						// downloaded; the stored Ver becomes 6 only in the download callback, so a
						// failed download is retried.
						if (Fetch.getPackageInfo(context).versionCode < model.Ver) {
							// 如果没有下载新版本
							if (old == null || old.Ver < model.Ver) {
								// The flag is stored false together with the other fields, so a
								// flag left from an earlier version is cleared before the new
								// download.
								_Fields += ",NewApkIsDown";
								model.NewApkIsDown = false;
								DownNewApk(model.AppUrl);
							}
						}
						if (old == null || old.WelcomeVer < model.WelcomeVer) {
							GetWelcomePic(model.WelcomeUrl);
						}
						appInfo.Update(model, "", _Fields, "");
						AppModel = model;
					}
				}
			}.execute(context, null, null);
		}
	}

	/**
	 * 下载新版本
	 * 
	 * */
	public void DownNewApk(String Url) {
		// When unset, the value is 1: 2 skips the download, 1 downloads only on Wi-Fi, and any
		// other value downloads on any network.
		int _set = default_shp.getInt("AutoUpdate", 1);
		// 手动更新
		if (_set == 2 || TextUtils.isEmpty(Url)) {
			return;
		}
		String InstallChannel = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			InstallChannel = appInfo.metaData.getString("InstallChannel");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		if (_set == 1 && !CanAutoDown()) {
			return;
		}
		// 小米应用商店自动升级
		if (InstallChannel != null && InstallChannel.contains("XiaoMi")) {
			return;
		}

		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				try {
					return HttpHelper.DownloadFile(context, params[0],
							"lawyer.apk");
				} catch (Exception e) {
					Fetch.Debug(TAG, e.getMessage());
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// Besides the flag, this stores Ver, Version and AppDescription, which marks
					// this remote version as fetched.
					AppModel.NewApkIsDown = true;
					appInfo.Update(AppModel, "", "Ver,Version,NewApkIsDown,AppDescription",
							"");
				}
			}
		}.execute(Url);
	}

	/**
	 * 下载开机启动画面封面
	 * 
	 * */
	public void GetWelcomePic(String Url) {
		// The welcome image is downloaded only on Wi-Fi, whatever the AutoUpdate setting is.
		if (!CanAutoDown()) {
			return;
		}
		if (TextUtils.isEmpty(Url)) {
			return;
		}
		new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				try {
					return HttpHelper.DownloadFile(context, params[0],
							"welcome.png");
				} catch (Exception e) {
					Fetch.Debug(TAG, e.getMessage());
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// WelcomeVer is stored only after a successful download, so a failure is
					// retried on the next load.
					appInfo.Update(AppModel, "", "WelcomeVer", "");
				}
			}
		}.execute(Url);
	}

	/**
	 * Refreshes the column list from the remote source on a background thread and records
	 * ColumnVer only if that succeeds.
	 */
	public void LoadColumn() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Column col = new Column(context);
					col.getRemoteData();
					return true;
				} catch (Exception e) {
					Fetch.Debug(TAG, e.getMessage());
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					appInfo.Update(AppModel, "", "ColumnVer", "");
				}
			}
		}.execute(null, null, null);
	}

}
