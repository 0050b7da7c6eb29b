// Stand-in for the Qiniu cloud storage SDK: uploads to the server named by the system property qiniu.server
// (POST <server>/upload?bucket=..&key=..&<extra params>, raw file bytes), then posts the policy's callback body
// with $(bucket) and $(key) filled in to its callback URL, on a background thread.
package com.qiniu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

public class QiniuHelper {
	static String server() {
		return System.getProperty("qiniu.server", "http://upload.qiniu.example").replaceAll("/+$", "");
	}

	public static String getUrl(String bucket, String key, String style) {
		return server() + "/" + bucket + "/" + key + (style == null || style.isEmpty() ? "" : "?" + style);
	}

	public static String getUrl(String bucket, String key, int width, int height) {
		return getUrl(bucket, key, "imageView2/2/w/" + width + "/h/" + height);
	}

	public static void putFile(final String path, final PutPolicy policy, final CallBack callBack, final PutExtra extra) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(path);
					int dot = file.getName().lastIndexOf('.');
					String key = UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : file.getName().substring(dot));
					StringBuilder url = new StringBuilder(server()).append("/upload?bucket=").append(encode(policy.bucket))
							.append("&key=").append(encode(key));
					if (extra != null && extra.params != null)
						for (Map.Entry<String, String> e : extra.params.entrySet())
							url.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
					HttpURLConnection upload = open(url.toString(), "application/octet-stream");
					upload.setFixedLengthStreamingMode(file.length());
					OutputStream out = upload.getOutputStream();
					InputStream in = new FileInputStream(file);
					byte[] buffer = new byte[8192];
					long sent = 0;
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						callBack.onProcess(sent += n, file.length());
					}
					in.close();
					out.close();
					int code = upload.getResponseCode();
					String reply = read(upload);
					if (code / 100 != 2) {
						callBack.onFailure(new CallRet("HTTP " + code + ": " + reply));
						return;
					}
					String body = policy.callbackBody == null ? "" : policy.callbackBody
							.replace("$(bucket)", encode(policy.bucket)).replace("$(key)", encode(key));
					HttpURLConnection callback = open(policy.callbackUrl, "application/x-www-form-urlencoded");
					out = callback.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					code = callback.getResponseCode();
					reply = read(callback);
					if (code / 100 == 2)
						callBack.onSuccess(new UploadCallRet(reply));
					else
						callBack.onFailure(new CallRet("HTTP " + code + ": " + reply));
				} catch (Exception e) {
					callBack.onFailure(new CallRet(String.valueOf(e)));
				}
			}
		}).start();
	}

	private static HttpURLConnection open(String url, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Content-Type", contentType);
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			in.close();
		}
		return bytes.toString("UTF-8");
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
