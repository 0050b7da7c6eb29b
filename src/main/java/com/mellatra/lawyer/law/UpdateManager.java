/*
 * Checks for, downloads and installs application updates, and refreshes a welcome image.
 * checkUpdate either offers an APK that is already downloaded through Install, or starts
 * CheckVersionThread, which downloads update.json and parses it into UpdateInfo. Results from the
 * worker threads reach the main thread as mHandler messages. On CHECK_SUCCESS the handler first
 * calls GetWelcome, then compares UpdateInfo's Ver with the installed versionCode; if the server
 * version is newer, it asks the user and opens a progress dialog while downloadApkThread writes
 * the APK to the external download folder. installApk starts the system installer only for an
 * archive whose package name and signatures match the running app.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mellatra.bll.AppInfo;
import com.mellatra.model.EAppInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.Alert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = UpdateManager.class.getName();  
    /** 下载中 */
    private static final int DOWNLOAD = 1;
    /** 下载结束 */
    private static final int DOWNLOAD_FINISH = 2;
    /**
     * Posted by CheckVersionThread only after UpdateInfo has been parsed, so the handler's reads
     * of UpdateInfo follow that assignment.
     */
    private static final int CHECK_SUCCESS = 8;
    private static final int CHECK_FAILURE = 9;
    /** 保存解析的JSON更新信息 */
    private JSONObject UpdateInfo;
    /** 下载保存路径 */
    private String mSavePath;
    /** 记录进度条数量 */
    private int progress;
    /** 是否取消更新 */
    private boolean cancelUpdate = false;
    private Context mContext;
    /** 更新进度条 */
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
	private String ApkUrl;
	private String ApkName;
	private String _Root;
    /**
     * This method has an empty body, so the Debug calls in this class print nothing.
     */
    public static void Debug(String Msg) {
	}
	/** 欢迎图片地址 */
	private String _welcomeUrl;
    
    public UpdateManager(Context context) {
        this.mContext = context;
		// _Root is the data path with a trailing slash; update.json and welcome.json are read from
		// and written to this folder.
		_Root = new StringBuilder(String.valueOf(Fetch.getDataPath(context,null).toString()))
			.append("/").toString();
		// appinfo is read once here; checkUpdate and Install use its Ver, NewApkIsDown, Version
		// and AppDescription.
		appinfo = new AppInfo(mContext).getItem();
    }
    
    public void GetWelcome() {
    	// UpdateInfo must already be set; the handler calls this method only from the
    	// CHECK_SUCCESS branch, after CheckVersionThread has parsed the file.
    	if (UpdateInfo.isNull("welcome")) {
    		Debug("没有找到资料");
    		return ;
    	}
    	try {
    		boolean _needupdate = true;
    		JSONObject welcome = UpdateInfo.getJSONObject("welcome");
    		_welcomeUrl = welcome.getString("url");
    		int _ver = welcome.getInt("ver");
    		
			Debug("服务器地址 " + _welcomeUrl);
			Debug("服务器版本" + _ver);
			
			String tmp = HttpHelper.ReadTxtFile(_Root +"welcome.json");
			int ver;
			welcomeJson = new JSONObject();
			// A download is needed when there is no local welcome.json, when it has no ver, or
			// when the server version is higher; for example, server 5 against local 4 downloads
			// the image, while 5 against 5 does not.
			if (!TextUtils.isEmpty(tmp)) {
				welcomeJson = new JSONObject(tmp);
				if (!welcomeJson.isNull("ver")) {
					ver = welcomeJson.getInt("ver");
					if (_ver > ver) {
						_needupdate = true;
					}
					else
						_needupdate = false;
				}
			}
			if (_needupdate) {
				Debug("需要更新欢迎图片");
				new GetWelcomeThread().start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * Holds the contents of the local welcome.json; GetWelcomeThread adds the new ver to it and
     * writes it back.
     */
    private JSONObject welcomeJson;
    private class GetWelcomeThread extends Thread {
        @Override
        public void run() {
            try {
           	int	_ver = UpdateInfo.getJSONObject("welcome").getInt("ver");
           	// The version is saved only after the image has downloaded, so a failed download is
           	// retried on the next check.
           	if (HttpHelper.DownloadFile(mContext, _welcomeUrl,"welcome.png")) {
           		Debug("图片下载成功，保存信息");
           		welcomeJson.put("ver", _ver);
           		HttpHelper.WriteTextFile(welcomeJson.toString(), _Root +"welcome.json");
           	}
            } catch (Exception e) {
            	e.printStackTrace();
            	// Any exception posts CHECK_FAILURE, which shows the failure toast.
            	mHandler.sendEmptyMessage(CHECK_FAILURE);
            }
        }
    }
    private EAppInfo appinfo;
	public void Install() {
		// The install prompt appears only when lawyer.apk exists in the data path; otherwise the
		// method does nothing.
		final File _file = new File(Fetch.getDataPath(mContext,null),"lawyer.apk");
		if(_file.exists())
		Alert.create(
				mContext,
				mContext.getString(R.string.live_update_title),
				Html.fromHtml(String.format(mContext
						.getString(R.string.live_update_install_tips),
						appinfo.Version, appinfo.AppDescription)),
				false,
				new Alert.OnClickListener() {
					@Override
					public void onRightClick(Alert sender, View v) {
						sender.dismiss();
					}
					@Override
					public void onLeftClick(Alert sender, View v) {
						sender.dismiss();
						// Only the left button installs the APK; the right button just closes the
						// prompt.
						if (v.getId()==R.id.left_button) {
							installApk(_file.toString());
							sender.dismiss();
							sender.hide();
						}
					}
				}).show();
	}
	// 获取最后的更新信息
	public void checkUpdate() {
		// A newer APK that has already been downloaded is offered directly and skips the network
		// check; every other case fetches the version file again.
		if (appinfo.Ver > Fetch.getPackageInfo(mContext).versionCode) {
			if(appinfo.NewApkIsDown && new File(Fetch.getDataPath(mContext,null),"lawyer.apk").exists()){
				Install();
				return;
			}
		}
		new CheckVersionThread().start();
	}
    
    @SuppressLint("HandlerLeak")  
	private Handler mHandler = new Handler() {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case DOWNLOAD:  
                // The title shows bytes read over the content length, and progress holds the
                // percentage.
                mDownloadDialog.setTitle("正在更新 " +Position+"/"+FileLength);
                mProgress.setProgress(progress);  
                break;  
            case DOWNLOAD_FINISH:  
                // The path is the external download folder plus ApkName, which is where
                // downloadApkThread saved the file.
                installApk(mSavePath+"/"+ApkName);  
                break;
            case CHECK_SUCCESS:
            	GetWelcome();
            	try {
					int ver = UpdateInfo.getInt("Ver");
	    			int version = getVersion(mContext);
	            	// An update is offered only when the server Ver is greater than the installed
	            	// versionCode, for example 12 against 11; equal versions show the no-update
	            	// toast.
	            	if (ver>version) {
	    				ApkUrl=UpdateInfo.getString("AppUrl");
	    				ApkName="lawyer_law.apk";
	    				showNoticeDialog();
	    			}else{
	                    Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
	            	}
				} catch (JSONException e) {
					e.printStackTrace();
	                Toast.makeText(mContext, R.string.soft_check_failure, Toast.LENGTH_LONG).show();
				}
			break;
		case CHECK_FAILURE:
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
			break;
            } 
        };  
    };

    private class CheckVersionThread extends Thread {
        @Override
        public void run() {
            try {
            	String _url = Fetch.UpdateInfo;
        		// The downloaded file is read back from _Root plus update.json, the same folder
        		// that GetWelcome uses.
        		String sdpath = _Root + "update.json";
            	if (HttpHelper.DownloadFile(mContext, _url,"update.json")) {
            		String tmp = HttpHelper.ReadTxtFile(sdpath);
            		Fetch.Debug(TAG, tmp);
            		UpdateInfo = new JSONObject(tmp);
            		mHandler.sendEmptyMessage(CHECK_SUCCESS);
            	}else
                    mHandler.sendEmptyMessage(CHECK_FAILURE);
            } catch (Exception e) {
            	e.printStackTrace();
            	mHandler.sendEmptyMessage(CHECK_FAILURE);
            }
        }
    }
    

    private int getVersion(Context context) {
        return Fetch.getPackageInfo(context).versionCode;
    }
    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() {
    	Alert.create(
				mContext,
				"发现新版本",
				"现在是否更新？ ", false,
				new Alert.OnClickListener() {
					@Override
					public void onRightClick(Alert sender, View v) {
						sender.dismiss();
					}
					@Override
					public void onLeftClick(Alert sender, View v) {
						sender.dismiss();
						if (v.getId()==R.id.left_button) {
							showDownloadDialog();
						}
					}
				}).show();
    	
    }
    
    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.soft_updating);
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Sets the flag the download loop checks after each write, which ends the download
                // without posting DOWNLOAD_FINISH.
                cancelUpdate = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        downloadApk();
    }
    
    
    /**
     * 下载apk
     */
    private void downloadApk(){
        new downloadApkThread().start();
    }
    
    
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    mSavePath = sdpath + "download";
                    Fetch.Debug(TAG, mSavePath);
                    URL url = new URL(ApkUrl);
                    Fetch.Debug(TAG, url.toString());
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.connect();
                    // FileLength and Position are written on this thread and read by the handler
                    // to build the dialog title.
                    FileLength = conn.getContentLength();
                    Fetch.Debug(TAG, "获取文件大小"+FileLength);
                    InputStream is = conn.getInputStream();
                    try {
                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, ApkName);
                    Fetch.Debug(TAG, apkFile.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    try {
                    
                    int count = 0;
                    byte buf[] = new byte[1024];
                    do{   		
                        int numread = is.read(buf);
                        count += numread;
                        Position = count;
                        // progress is the percentage of the content length; for example, 512 of
                        // 2048 bytes gives 25.
                        progress = (int) (((float) count / FileLength) * 100);
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // A read of zero or less ends the loop and posts DOWNLOAD_FINISH, which
                        // starts the installation.
                        if(numread <= 0){    
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            Fetch.Debug(TAG, "下载完成");
                            break;
                        }
                        fos.write(buf,0,numread);
                    }while(!cancelUpdate);//点击取消就停止下载.
                    } finally {
                        fos.close();
                    }
                    } finally {
                        is.close();
                    }
                } else 
                	Fetch.Debug(TAG, "SD卡没有读写权限");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after success, cancel, an I/O error or unmounted storage alike, so the
            // dialog closes in each of these cases.
            mDownloadDialog.dismiss();
        }
    };
    /** 记录已下载字节数 */
    private int Position;
    /** 记录文件大小 */
	private int FileLength;
    
    /**
     * 安装APK文件
     */
    private void installApk(String ApkPath){
    	Fetch.Debug(TAG, "安装APK文件");
        File apkfile = new File(ApkPath);
        if (apkfile.exists()) {
        	// An APK that fails the signature check stays on disk and is not installed.
        	if (!hasOwnSignature(apkfile)) {
        		Fetch.Debug(TAG, "APK签名不一致" + apkfile);
        		return;
        	}
        	Fetch.Debug(TAG, "开始安装APK文件"+apkfile);
            Intent i = new Intent(Intent.ACTION_VIEW);
            // A file URI with the package archive MIME type opens the system installer.
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            mContext.startActivity(i);
        }
    }

    /**
     * Returns true only when the archive can be parsed, carries signatures, has this app's package
     * name, and its signature array equals the installed app's element by element, in order.
     */
    private boolean hasOwnSignature(File apk) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        if (!mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    

}
