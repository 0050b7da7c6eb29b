package com.mellatra.utils;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The legacy HTTP calls. invoke(api, method, ...) posts to Config.getApiUrl()+api with "method"
 * among the params; with sign set, a "sign" of the params (less the Reject fields) is added. The
 * synchronous calls return the reply body, or "" when the request failed, and are made off the
 * main thread by their callers. One cookie store serves both clients and the WebViews.
 */
public class HttpHelper {
	private static final String TAG = HttpHelper.class.getSimpleName();
	public static CookieStore cookieStore = new BasicCookieStore();
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setCookieStore(cookieStore);
	}

	public static String invoke(String api, String method, List<NameValuePair> data) {
		return invoke(api, method, false, "", data);
	}

	public static String invoke(String api, String method, boolean sign, List<NameValuePair> data) {
		return invoke(api, method, sign, "", data);
	}

	public static String invoke(String api, String method, boolean sign, String Reject, List<NameValuePair> data) {
		HttpPost post = new HttpPost(com.mellatra.Config.getApiUrl() + api);
		try {
			post.setEntity(new UrlEncodedFormEntity(prepare(method, sign, Reject, data), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return execute(post);
	}

	public static String GetString(String url) {
		return execute(new HttpGet(url));
	}

	public static String GetString(String url, boolean sign, String Reject, List<NameValuePair> data) {
		String query = URLEncodedUtils.format(prepare(null, sign, Reject, data), "UTF-8");
		return execute(new HttpGet(url + (url.contains("?") ? "&" : "?") + query));
	}

	public static JSONObject GetJson(String url, boolean sign, String Reject, List<NameValuePair> data)
			throws JSONException {
		return new JSONObject(GetString(url, sign, Reject, data));
	}

	/** Posts the object as a JSON body. */
	public static String Post(String url, JSONObject json) {
		HttpPost post = new HttpPost(url);
		try {
			StringEntity entity = new StringEntity(json.toString(), "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return execute(post);
	}

	/** A multipart post of the params and of the images as parts file1, file2, ... */
	public static String postBinary(String api, String method, boolean sign, List<NameValuePair> data,
			String Reject, List<byte[]> images) throws IOException, HttpException {
		String boundary = "----mellatra" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (NameValuePair item : prepare(method, sign, Reject, data)) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + item.getName()
					+ "\"\r\n\r\n" + (item.getValue() == null ? "" : item.getValue()) + "\r\n").getBytes("UTF-8"));
		}
		for (int i = 0; images != null && i < images.size(); i++) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + (i + 1)
					+ "\"; filename=\"image" + (i + 1) + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(images.get(i));
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpPost post = new HttpPost(com.mellatra.Config.getApiUrl() + api);
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		post.setEntity(entity);
		DefaultHttpClient http = newClient();
		try {
			HttpResponse response = http.execute(post);
			int code = response.getStatusLine().getStatusCode();
			if (code != 200)
				throw new HttpException(code + " " + response.getStatusLine().getReasonPhrase());
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			http.getConnectionManager().shutdown();
		}
	}

	public static void invoke(String api, String method, boolean sign, String Reject, RequestParams params,
			AsyncHttpResponseHandler handler) {
		doInvoke(com.mellatra.Config.getApiUrl() + api, method, sign, Reject, params, handler);
	}

	public static void doInvoke(String url, String method, boolean sign, String Reject, RequestParams params,
			AsyncHttpResponseHandler handler) {
		if (params == null)
			params = new RequestParams();
		params.put("method", method);
		send(url, sign, Reject, params, handler);
	}

	/** Posts to Config.getApiUrl()+api; the params carry the method. */
	public static void post(String api, RequestParams params, AsyncHttpResponseHandler handler) {
		post(api, false, "", params, handler);
	}

	public static void post(String api, boolean sign, String Reject, RequestParams params,
			AsyncHttpResponseHandler handler) {
		send(com.mellatra.Config.getApiUrl() + api, sign, Reject, params == null ? new RequestParams() : params,
				handler);
	}

	private static void send(String url, boolean sign, String Reject, RequestParams params,
			AsyncHttpResponseHandler handler) {
		if (sign)
			params.put("sign", SignHelper.MakeSign(params, Reject));
		client.post(url, params, handler);
	}

	public static boolean DownloadFile(Context context, String url, String fileName) {
		return DownloadFile(context, url, Fetch.getDataPath(context, null), fileName);
	}

	/** Saves the reply to dir/fileName (through a temporary file); false when it failed. */
	public static boolean DownloadFile(Context context, String url, File dir, String fileName) {
		File file = new File(dir, fileName);
		File tmp = new File(file.getPath() + ".tmp");
		DefaultHttpClient http = newClient();
		try {
			HttpResponse response = http.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.d(TAG, "download failed " + response.getStatusLine() + " " + url);
				return false;
			}
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(tmp);
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
			file.delete();
			return tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		} finally {
			http.getConnectionManager().shutdown();
		}
	}

	/** The file's text, or "" when it cannot be read. */
	public static String ReadTxtFile(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	public static void WriteTextFile(String content, String path) {
		try {
			new File(path).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(path);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads "a=1&b=2" (URL-encoded) into a map. */
	public static Map<String, String> toNameValues(String query) {
		Map<String, String> result = new HashMap<String, String>();
		if (query == null)
			return result;
		for (String item : query.split("&")) {
			int i = item.indexOf('=');
			if (i > 0) {
				try {
					result.put(URLDecoder.decode(item.substring(0, i), "UTF-8"),
							URLDecoder.decode(item.substring(i + 1), "UTF-8"));
				} catch (Exception e) {
					result.put(item.substring(0, i), item.substring(i + 1));
				}
			}
		}
		return result;
	}

	/** The model's public fields named in Fields (all of them when Fields is empty). */
	public static List<NameValuePair> toPostData(Object model, String Fields)
			throws IllegalAccessException, IllegalArgumentException {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> item : fields(model, Fields).entrySet())
			list.add(new BasicNameValuePair(item.getKey(), item.getValue()));
		return list;
	}

	public static RequestParams toRequestParams(Object model, String Fields)
			throws IllegalAccessException, IllegalArgumentException {
		RequestParams params = new RequestParams();
		for (Map.Entry<String, String> item : fields(model, Fields).entrySet())
			params.put(item.getKey(), item.getValue());
		return params;
	}

	private static Map<String, String> fields(Object model, String Fields) throws IllegalAccessException {
		Map<String, String> result = new HashMap<String, String>();
		Pattern pattern = RegExp.GetFieldRegex(Fields);
		for (Field field : model.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			if (pattern != null && !pattern.matcher(field.getName()).find())
				continue;
			Object value = field.get(model);
			result.put(field.getName(), value == null ? ""
					: value instanceof Date ? TimeHelper.toString((Date) value) : value.toString());
		}
		return result;
	}

	private static List<NameValuePair> prepare(String method, boolean sign, String Reject, List<NameValuePair> data) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (data != null)
			list.addAll(data);
		if (method != null)
			list.add(new BasicNameValuePair("method", method));
		if (sign)
			list.add(new BasicNameValuePair("sign", SignHelper.MakeSign(list, Reject)));
		return list;
	}

	private static DefaultHttpClient newClient() {
		DefaultHttpClient http = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(http.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(http.getParams(), 30000);
		http.setCookieStore(cookieStore);
		return http;
	}

	private static String execute(HttpUriRequest request) {
		DefaultHttpClient http = newClient();
		try {
			HttpResponse response = http.execute(request);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200)
				return body;
			Log.d(TAG, response.getStatusLine() + " " + request.getURI());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			http.getConnectionManager().shutdown();
		}
		return "";
	}
}
