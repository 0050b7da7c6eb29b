/*
 * Checks a remote JSON description of the app's latest build against the installed version code
 * and, when the remote build is newer, offers or starts an APK download. checkUpdate fetches and
 * parses an AppInfo; ShowUpdateInfoDialog records the APK URL and file name, then either shows a
 * confirm alert or goes straight to showDownloadDialog, which starts a background thread. That
 * thread streams into a ".tmp" file, reports progress and completion through mHandler, and renames
 * the file before the handler launches the installer. Fields progress, Position, FileLength and
 * cancelUpdate are shared between the download thread and the UI side.
 */
package com.mellatra.core.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mellatra.core.R;
import com.mellatra.core.domain.AppInfo;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.core.widget.TipsToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {
	private final static String TAG = UpdateManager.class.getName();
	/* 下载中 */
	private static final int DOWNLOAD = 1;
	/* 下载结束 */
	private static final int DOWNLOAD_FINISH = 2;
	/**
	 * Single shared instance; getInstance only swaps its context once it exists.
	 */
	private static UpdateManager m_Instance;
	private Dialog downloadDialog;
	private Context context;
	private String jsonFile;
	private ViewHolder holder;
	private String apkName;// 保存apk的文件名
	private String apkUrl;
	private int progress;
	private boolean cancelUpdate;
	private LoadingDialog loading;
	private boolean showloadtip;
	private boolean autoInstall;
	private int versionCode;
	private HttpUtils httpUtils;
	private Alert alert;
	private static TipsToast tipsToast;

	/**
	 * A Handler built with no arguments uses the Looper of the thread that constructs the manager;
	 * the download thread sends DOWNLOAD after each chunk and DOWNLOAD_FINISH once, after the
	 * rename succeeds.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				// Title shows bytes received so far and total size, both formatted by
				// FileUtils.getFileSize.
				downloadDialog.setTitle(String.format("正在更新 %1$s/%2$s",
						FileUtils.getFileSize(Position),
						FileUtils.getFileSize(FileLength)));
				holder.progressBar.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				// Rebuilds the same path the download thread renamed the file to, from getSavePath
				// and getApkName.
				installApk(new File(getSavePath(), getApkName()));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When an instance already exists, only its context is replaced, so the loading dialog and
	 * httpUtils keep the context given at first creation.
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
		loading = new LoadingDialog(context);
		httpUtils = HttpUtils.getInstance(context);
		// Installed version code, compared with the remote ver in checkUpdate.
		setVersionCode(PackageUtils.getPackageInfo(context).versionCode);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}

	public String getApkName() {
		return apkName;
	}

	private void hideLoading() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}

	/**
	 * Recreates the loading dialog if it was cleared; any exception from showing it is printed and
	 * ignored.
	 */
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

	public void checkUpdate(String jsonFile) {
		checkUpdate(jsonFile, false, true);
	}

	public void checkUpdate(String jsonFile, boolean autoInstall) {
		checkUpdate(jsonFile, autoInstall, true);
	}

	/**
	 * Flags are kept in fields because ShowUpdateInfoDialog reads autoInstall later, inside the
	 * response callback.
	 */
	public void checkUpdate(String jsonFile, boolean autoInstall,
			final boolean showloadtip) {
		this.autoInstall = autoInstall;
		this.showloadtip = showloadtip;
		this.jsonFile = jsonFile;
		RequestParams data = new RequestParams();
		httpUtils.get(new Api("get", jsonFile), data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String raw) {
				Log.d(TAG, raw);
				AppInfo bean = JsonUtils.fromJson(raw, AppInfo.class);

				// Example: installed code 12 and remote ver 13 opens the update dialog; remote ver
				// 12 or lower only shows the "no update" tip, and only when showloadtip is true.
				if (bean.getVer() > getVersionCode()) {
					ShowUpdateInfoDialog(bean);
				} else {
					if (showloadtip)
						showTips(R.drawable.tips_smile,
								context.getString(R.string.soft_update_no));
				}
			}
		});
	}

	/**
	 * 显示软件下载对话框
	 */
	@SuppressLint("InflateParams")
	private void showDownloadDialog() {
		// Reset so a cancel from an earlier download does not stop this one at its first chunk.
		cancelUpdate = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("正在更新");
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		holder = new ViewHolder(v);
		builder.setView(v);
		// Cancel only raises the flag; the thread sees it after writing the current chunk, and the
		// partial ".tmp" file is then left without the final name.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		// Not cancelable, so the dialog can only close through the button that also sets
		// cancelUpdate, or when the thread ends.
		builder.setCancelable(false);
		downloadDialog = builder.create();
		downloadDialog.show();
		downloadApk();
	}

	class ViewHolder {
		private ProgressBar progressBar;

		public ViewHolder(View v) {
			progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
		}
	}

	private void downloadApk() {
		new downloadApkThread().start();
	}

	private String getSavePath() {
		return PathUtils.getMyPath(context).toString();
	}

	private String getString(int resID) {
		return this.context.getString(resID);
	}

	private void ShowUpdateInfoDialog(AppInfo model) {
		setApkUrl(model.getAppUrl());
		// Example: package "com.example" with ver 13 gives "com.example_13.apk".
		setApkName(context.getPackageName() + "_" + model.getVer() + ".apk");

		if (autoInstall) {
			showDownloadDialog();
		} else {
			// Skips building a second alert while one is already on screen.
			if (alert != null && alert.isShowing()) {
				Log.d(TAG, "Alert isShowing");
			} else {
				alert = Alert.getInstance(context);
				alert.setTitle(getString(R.string.live_update_title));
				alert.setContent(Html.fromHtml(String.format(
						getString(R.string.live_update_download_tips),
						model.getVersion(), model.getAppDescription())));
				alert.addButton(1, "暂不更新", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
				alert.addButton(2, "立即更新", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
						showDownloadDialog();
					}
				});
				alert.show();
			}
		}
	}

	/**
	 * Single-button alert; tapping it reruns checkUpdate with autoInstall true, so a newer remote
	 * build starts downloading without the confirm step.
	 */
	public void showDeprecated(AppInfo model, final String UpdateInfo) {
		if (alert == null || !alert.isShowing()) {
			String tip = String.format(
					context.getString(R.string.live_update_deprecated_tips),
					model.getVersion(), model.getAppDescription());
			alert = Alert.getInstance(context);
			alert.setTitle("当前版本已过时");
			alert.setContent(Html.fromHtml(tip));

			alert.addButton(1, "立即更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkUpdate(UpdateInfo, true);
					alert.dismiss();
				}
			});
			alert.show();
		}
	}

	public void Install() {
	}

	/**
	 * 安装APK文件
	 */
	private void installApk(File apkfile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(i);
	}

	/**
	 * FileLength is -1 when the server sends no Content-Length; Position is the byte count read so
	 * far.
	 */
	private int FileLength = 0;
	private int Position = 0;

	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获得存储卡的路径
					String savePath = getSavePath();
					URL url = new URL(getApkUrl());
					Log.d(TAG, url.toString());
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.connect();
					// 获取文件大小
					FileLength = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File file = new File(savePath);
					// 判断文件目录是否存在
					if (!file.exists()) {
						file.mkdir();
					}

					// Data goes to a ".tmp" file first, so an interrupted download never carries
					// the final APK name.
					File tmpFile = new File(savePath, getApkName() + ".tmp");
					File apkFile = new File(savePath, getApkName());

					FileOutputStream fos = new FileOutputStream(tmpFile);
					int count = 0;
					byte buf[] = new byte[1024];

					// Reads up to 1024 bytes per pass; stops at end of stream (numread <= 0) or
					// after a chunk once cancelUpdate is set.
					do {
						int numread = is.read(buf);
						if (numread <= 0) {
							break;
						}
						count += numread;
						Position = count;
						// Percentage of bytes received, e.g. 512000 of 1024000 gives 50.
						progress = (int) (((float) count / FileLength) * 100);
						
						// 更新进度
						mHandler.sendEmptyMessage(DOWNLOAD);
						fos.write(buf, 0, numread);
					} while (!cancelUpdate);// 点击取消就停止下载.

					is.close();
					fos.close();
					// Completion test below: with a known length the byte count must equal it
					// exactly; with an unknown length (-1), any run that was not cancelled counts
					// as complete.
					conn.disconnect();
					//判断是否下载完毕
					if((FileLength < 0 ? !cancelUpdate : FileLength == Position) && tmpFile.exists()) {
						// 改名 test.apk.tmp 改成 test.apk
						if (tmpFile.renameTo(apkFile)) {
							Log.d(TAG,"下载成功"+apkFile.toString());
							// Sent only after the rename, so the handler installs from the final
							// name.
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
						} else {
							Log.d(TAG,"更改文件名失败"+apkFile.toString());
						}
					} else {
						Log.d(TAG,"下载失败"+FileLength+"/"+Position);
					}
				} else {
					Log.d(TAG,"SD卡没有读写权限");
					// The toast is shown through the handler rather than from the download thread.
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
	};

	public UpdateManager onDestroy() {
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

	/**
	 * One static toast is reused; below API 14 it is cancelled before being shown again, and its
	 * icon and text are set after show.
	 */
	public void showTips(int iconid, String msg) {
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < 14)
				tipsToast.cancel();
		} else {
			tipsToast = TipsToast.makeText_2(context, msg, Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconid);
		tipsToast.setText(msg);
	}

	/**
	 * Installed version from the constructor, unless setVersionCode has replaced it.
	 */
	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
