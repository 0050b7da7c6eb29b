/*
 * Downloads a plugin file on a background thread into a plugins folder under the app's external
 * files directory. Bytes are streamed into a .tmp file while an MD5 digest is updated. The byte
 * count and digest are then checked against the server's content length and the expected hash, and
 * only a verified file is renamed to its final name. Each outcome goes to the supplied Handler as
 * an empty message whose what value is a code from 1 to 6.
 */
package com.mellatra.core.plugins;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadThread extends Thread {
	// 下载地址
    private String uri;
    // 文件名
    private String fileName;
    // 下载结果通知
    private Handler handler;
    private Context context;
    // 文件的MD5
    private String hash;
 
	private String TAG = DownloadThread.class.getSimpleName();
	
	public DownloadThread(Context context, Handler handler, String uri,
			String fileName, String hash) {
		this.context = context;
		this.uri = uri;
		this.fileName = fileName;
		this.handler = handler;
		this.hash = hash;
	}
 
    @Override
    public void run() {
    	try {
            // 判断SD卡是否已挂载
    		String storageState = Environment.getExternalStorageState();
            // Nothing is written unless external storage is mounted; otherwise the handler gets
            // code 4.
            if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            	File fileDir = new File(context.getExternalFilesDir(null),"plugins");
                if (!fileDir.exists()) {
                    fileDir.mkdir();
                }
                
                URL url = new URL(uri);
                Log.d(TAG, "开始下载 " + url.toString());
                
                // Writing under a .tmp name first keeps a partial or corrupt download off the
                // final plugin name.
                File tmpFile = new File(fileDir,fileName+".tmp");
                File plugFile = new File(fileDir,fileName);
                Log.d(TAG, "保存到  " + plugFile.getAbsolutePath());
                
                // 创建连接
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength returns -1 when the server sends no length, which the check
                // below accepts.
                Integer length = conn.getContentLength();
                
                InputStream is = null;
                FileOutputStream fos = null;
                int loadedSize = 0;
                MessageDigest md5;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    // Wrapped so that a missing MD5 provider lands in the IOException branch and
                    // reports code 6.
                    throw new IOException(e);
                }
                try {
                    // InputStream 读取远程文件
                    is = conn.getInputStream();
                    // FileOutputStream 保存到本地
                    fos = new FileOutputStream(tmpFile);

                    int numread = 0;
                    byte buf[] = new byte[1024];
 
                    // read returns -1 at end of stream; each chunk is counted, written and hashed
                    // together, so all three see the same bytes.
                    while ((numread = is.read(buf)) > 0) {
                        loadedSize += numread;
                        fos.write(buf, 0, numread);
                        md5.update(buf, 0, numread);
                    }
                } finally {
                    // Each close is guarded on its own, so a failure closing the input still lets
                    // the output close.
                    try { if (is != null) is.close(); } catch (IOException ignored) { }
                    try { if (fos != null) fos.close(); } catch (IOException ignored) { }
                    conn.disconnect();
                }
       
                StringBuilder sum = new StringBuilder();
                for (byte b : md5.digest())
                    sum.append(String.format("%02x", b & 0xff));
                // Passing needs a matching or unknown length, an existing temp file and a
                // case-insensitive hash match; anything else sends code 3.
                if((length < 0 || length == loadedSize) && tmpFile.exists() && sum.toString().equalsIgnoreCase(hash)){
                	if(tmpFile.renameTo(plugFile)){
                		Log.d(TAG, "下载成功"+plugFile.toString());
                		handler.sendEmptyMessage(1);
                	}else{
                		Log.e(TAG, "更改文件名失败"+plugFile.toString());
                		handler.sendEmptyMessage(2);
                	}
                	
                }else{
                	Log.e(TAG, "下载失败"+length+"/"+loadedSize);
                	handler.sendEmptyMessage(3);
                }
            }else{
            	Log.e(TAG, "SD卡没有写权限");
            	handler.sendEmptyMessage(4);
            }
        } catch (MalformedURLException e) {
        	// Caught before IOException because MalformedURLException is its subclass; a bad uri
        	// reports code 5.
        	handler.sendEmptyMessage(5);
            e.printStackTrace();
        } catch (IOException e) {
        	handler.sendEmptyMessage(6);
            e.printStackTrace();
        }
    }
}
