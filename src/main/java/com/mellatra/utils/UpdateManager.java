/*
 * Checks a remote JSON file for a newer app version, asks the user, downloads the APK and opens
 * the system installer. checkUpdate starts a CheckTask that fetches and parses the JSON in the
 * background. Its onPostExecute compares the parsed Ver with the installed versionCode and either
 * prompts or, with autoInstall, opens the progress dialog at once. The download thread writes to a
 * temporary file and reports through mHandler, which updates the dialog and installs the finished
 * file.
 */
package com.mellatra.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mellatra.Config;
import com.mellatra.bll.AppInfo;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EAppInfo;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {

	// 下载中
	private final static int DOWNLOAD = 1;
	// 完成下载
	private final static int DOWNLOAD_FINISH = 2;
	// 单例
	private static UpdateManager m_Instance;
	// 日志标签
	private static final String TAG = UpdateManager.class.getName();
	// 上下文
	private Context context;
	// 提示框
	private static TipsToast tipsToast;
	// 自动安装
	private boolean autoInstall;
	// 显示加载界面
	private boolean showloadtip;
	// 警告框
	private Alert alert;
	// 版本检查异步
	private CheckTask checkTask;
	// 更新信息数据类
	private AppInfo appInfo;
	// 加载框
	private LoadingDialog loading;
	// apk文件名
	private String apkName;
	// 下载版本apk地址
	private String apkUrl;
	// 版本信息Json地址
	private String jsonFile;
	// 对话框控件
	private ViewHolder holder;
	// 进度条对话框
	private Dialog downloadDialog;
	// 当前进度
	private int progress;
	// 是否取消更新
	private boolean cancelUpdate;
	// 文件大小
	private int FileLength = 0;
	// 当前位置
	private int Position = 0;

	// 刷新操作执行者Handler
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Runs on the Looper of the thread that constructed the manager; the download thread only
		// sets progress, Position and FileLength and sends codes, leaving dialog updates and
		// installation to this method.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// The title shows bytes received over content length, e.g. "正在更新 512000/1024000";
				// FileLength is -1 when the server sends no length.
				downloadDialog.setTitle("正在更新 " + Position + "/" + FileLength);
				holder.progressBar.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// 安装文件
				installApk(new File(getSavePath(), getApkName()));
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Creates the shared instance once with double-checked locking; later calls only swap in the
	 * new context. The LoadingDialog built in the constructor keeps the first context, because
	 * setContext does not replace it.
	 */
	public static UpdateManager getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (UpdateManager.class) {
				if (m_Instance == null) {
					m_Instance = new UpdateManager(context);
				}
			}
		} else {
			m_Instance.setContext(context);
		}
		return m_Instance;
	}

	public UpdateManager(Context context) {
		this.context = context;
		this.appInfo = AppInfo.getInstance(context);
		this.loading = new LoadingDialog(context);
	}

	/**
	 * 设置上下文
	 * 
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 设置apk下载地址
	 * 
	 * @param apkUrl
	 */
	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	/**
	 * 获取下载版本apk地址
	 * 
	 * @return
	 */
	public String getApkUrl() {
		return apkUrl;
	}

	/**
	 * 设置apk名称
	 * 
	 * @param apkName
	 */
	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	/**
	 * 获取apk名称
	 * 
	 * @return
	 */
	public String getApkName() {
		return apkName;
	}

	private void hideLoading() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}

	private void showLoading(String text) {
		try {
			if (loading == null) {
				loading = new LoadingDialog(context);
			}
			loading.setText(text);
			loading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查版本
	 */
	public void checkUpdate(String jsonFile) {
		checkUpdate(jsonFile, false, true);
	}

	/**
	 * 检查版本并是否自动安装
	 */
	public void checkUpdate(String jsonFile, boolean autoInstall) {
		checkUpdate(jsonFile, autoInstall, true);
	}

	/**
	 * 检查版本并是否自动安装
	 */
	public void checkUpdate(String jsonFile, boolean autoInstall,
			boolean showloadtip) {
		this.autoInstall = autoInstall;
		this.showloadtip = showloadtip;
		// jsonFile is a name relative to the "cache/" folder under Config.StaticUrl, e.g.
		// "update.json" becomes Config.StaticUrl + "cache/update.json".
		this.jsonFile = Config.StaticUrl + "cache/" + jsonFile;
		// Only one check runs at a time; a call made while one is in flight only overwrites the
		// flags and URL that the running task reads.
		if (checkTask == null) {
			Helper.Debug(TAG, "正在检查更新...");
			if (showloadtip)
				showLoading("正在检查更新...");
			checkTask = new CheckTask();
			checkTask.execute();
		}
	}

	@SuppressLint("InflateParams")
	private void showDownloadDialog() {
		// Reset before each download so that a cancel from an earlier attempt does not stop the
		// new one at once.
		cancelUpdate = false;// 将cancelUpdate设置为false
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.soft_updating);
		// 让builder显示出进度的窗口
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		holder = new ViewHolder(v);
		builder.setView(v);
		// Cancel only sets the flag; the download thread notices it after its current read and
		// stops writing.
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
					}
				});
		builder.setCancelable(false);
		downloadDialog = builder.create();
		downloadDialog.show();
		// 开启下载新线程
		downloadApk();
	}

	private void downloadApk() {
		new downloadApkThread().start();
	}

	private String getSavePath() {
		// 获取当前项目的路径
		String sdpath = Helper.getMyPath(context).toString();
		return sdpath;
	}

	/**
	 * 弹出更新框
	 * 
	 * @param model
	 */
	private void ShowUpdateInfoDialog(EAppInfo model) {
		setApkUrl(model.AppUrl);
		// The name is the package name, "_" and the numeric Ver, e.g. "com.example_12.apk";
		// Install() rebuilds the same name to find the downloaded file.
		setApkName(context.getPackageName() + "_" + model.Ver + ".apk");
		if (autoInstall) {
			// 直接弹出更新框更新
			showDownloadDialog();
		} else {
			// If a prompt is already showing, a second check result is ignored instead of stacking
			// dialogs.
			if (alert != null && alert.isShowing()) {
				Helper.Debug(TAG, "Alert isShowing");
			} else {
				String tip = String.format(
						context.getString(R.string.live_update_download_tips),
						model.Version, model.AppDescription);
				alert = Alert.create(context,
						context.getString(R.string.live_update_title),
						Html.fromHtml(tip), false, new Alert.OnClickListener() {

							@Override
							public void onLeftClick(Alert sender, View v) {
								alert.dismiss();
								showDownloadDialog();
							}

							@Override
							public void onRightClick(Alert sender, View v) {
								alert.dismiss();
							}

						});
				alert.setLeftButtonText("立即更新");
				alert.setRightButtonText("暂不更新");
				alert.setCancelable(false);
				alert.show();
			}
		}
	}

	/**
	 * 过时提示框
	 */
	public void showDeprecated(EAppInfo model, final String UpdateInfo) {
		if (alert == null || !alert.isShowing()) {
			String tip = String.format(
					context.getString(R.string.live_update_deprecated_tips),
					model.Version, model.AppDescription);
			alert = Alert.create(context, "当前版本已过时", Html.fromHtml(tip),
					false, new Alert.OnClickListener() {

						@Override
						public void onLeftClick(Alert sender, View v) {
							// UpdateInfo is a JSON file name for checkUpdate; passing autoInstall
							// true means a newer version found there starts downloading without
							// the second prompt.
							sender.dismiss();
							// 手动检查更新
							checkUpdate(UpdateInfo, true);
						}

						@Override
						public void onRightClick(Alert sender, View v) {
							sender.dismiss();
						}

					});
			alert.setOneButton(true);
			alert.setLeftButtonText("立即更新");
			alert.setCancelable(false);
			alert.show();
		}
	}

	/**
	 * 安装APP
	 */
	public void Install() {
		final EAppInfo model = appInfo.getItem();
		PackageInfo packageInfo = Helper.getPackageInfo(context);
		// Uses the model stored in appInfo rather than fetching again; nothing is installed when
		// the running version is already at or above it.
		if (packageInfo.versionCode >= model.Ver) {
			// 无更新内容
			showTips(R.drawable.tips_smile,
					context.getString(R.string.soft_update_no));
		} else {
			setApkName(context.getPackageName() + "_" + model.Ver + ".apk");
			final File _file = new File(getSavePath(), getApkName());
			// Only the renamed final file counts, so an interrupted download, which leaves just
			// the .tmp file, reports a missing package.
			if (!_file.exists()) {
				// 安装包不存在
				Helper.Debug(TAG, "文件不存在或对话框已打开");
				showTips(R.drawable.tips_error, "安装包不存在");
			} else {
				if (alert != null && alert.isShowing()) {
					alert.dismiss();
				}
				String tip = String.format(
						context.getString(R.string.live_update_install_tips),
						model.Version, model.AppDescription);
				alert = Alert.create(context, "安装新版本", Html.fromHtml(tip),
						false, new Alert.OnClickListener() {

							@Override
							public void onLeftClick(Alert sender, View v) {
								sender.dismiss();
								installApk(_file);
							}

							@Override
							public void onRightClick(Alert sender, View v) {
								sender.dismiss();
							}

						});
				alert.show();
			}
		}
	}

	/**
	 * 安装APK
	 * 
	 * @param apkfile
	 */
	private void installApk(File apkfile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(i);
	}

	/**
	 * Activity onDestroy的时候调用
	 * 
	 * @return
	 */
	public UpdateManager onDestroy() {
		// Only dismisses dialogs; a running check task or download thread keeps going. Returns
		// this for chaining.
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		return this;
	}

	public void showTips(int iconResId, String tips) {
		// tipsToast is static and is created once with the first text; later calls reuse it,
		// cancelling it first below SDK 14, and icon and text are set after show.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < 14) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(context, tips, Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	/**
	 * 进度条对话框控件封装
	 */
	class ViewHolder {
		private ProgressBar progressBar;

		public ViewHolder(View v) {
			progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		}

	}

	private class CheckTask extends AsyncTask<Void, Void, Boolean> {
		EAppInfo model = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				model = new EAppInfo(new JSONObject(
						HttpHelper.GetString(jsonFile)));
				return model != null ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Helper.Debug(TAG, "onPostExecute");
			// Cleared before anything else so that checkUpdate can start a new task once this
			// result is handled.
			checkTask = null;
			hideLoading();
			if (!result) {
				// 获取失败
				Helper.Debug(TAG, "检查失败");
			} else {
				PackageInfo packageInfo = Helper.getPackageInfo(context);
				// An update is offered only when the server's Ver is strictly greater than the
				// installed versionCode; the fetched model is recorded in appInfo, and Install()
				// later reads its version from appInfo.getItem().
				if (packageInfo.versionCode < model.Ver) {
					Helper.Debug(TAG, "需要更新");
					// 更新APP信息
					appInfo.Update(model, "1=1", "Ver","");
					// 显示更新框
					ShowUpdateInfoDialog(model);
				} else {
					// 无更新内容
					Helper.Debug(TAG, "不需要更新");
					if (showloadtip)
						showTips(R.drawable.tips_smile,
								context.getString(R.string.soft_update_no));
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Same cleanup as onPostExecute, so a cancelled check does not block later ones.
			checkTask = null;
			hideLoading();
			Helper.Debug(TAG, "onCancelled");
		}
	}

	/**
	 * 下载新版本
	 */
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String sdpath = getSavePath();
					URL url = new URL(getApkUrl());
					Helper.Debug(TAG, url.toString());
					// 创建连接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					FileLength = conn.getContentLength();
					// 创建输入流
					InputStream is = conn.getInputStream();

					File file = new File(sdpath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}
					// Data goes to "<apkName>.tmp" first and is renamed only after a complete
					// download, so the final name never points at a partial file.
					File tmpFile = new File(sdpath, getApkName() + ".tmp");
					File apkFile = new File(sdpath, getApkName());
					FileOutputStream fos = new FileOutputStream(tmpFile);
					int count = 0;
					// 缓存
					byte buf[] = new byte[1024];
					// 写入到文件中
					do {
						int numread = is.read(buf);
						if (numread <= 0) {
							// 下载完成
							break;
						}
						count += numread;
						// 计算进度条位置
						Position = count;
						// Percent comes from bytes read over the total, e.g. 512000 of 1024000
						// gives 50; the float cast stops the division from truncating to 0 before
						// the multiply.
						progress = (int) (((float) count / FileLength) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.
					is.close();
					fos.close();
					conn.disconnect();
					// With a known length, success needs every byte, so Position must equal
					// FileLength; with an unknown length of -1, any download that was not
					// cancelled counts as complete.
					if ((FileLength < 0 ? !cancelUpdate : FileLength == Position) && tmpFile.exists()) {
						// If renameTo returns false, no install message is sent and only a log
						// line records it.
						if (tmpFile.renameTo(apkFile)) {
							Helper.Debug(TAG, "下载成功" + apkFile.toString());
							// 下载完成,安装文件
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						} else {
							Helper.Debug(TAG, "更改文件名失败" + apkFile.toString());
						}
					} else {
						Helper.Debug(TAG, "下载失败" + FileLength + "/" + Position);
					}
				} else {
					Helper.Debug(TAG, "SD卡没有读写权限");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showTips(R.drawable.tips_error, "SD卡没有读写权限");
						}
					});
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 取消下载对话框显示
			downloadDialog.dismiss();
		}
	}
}
