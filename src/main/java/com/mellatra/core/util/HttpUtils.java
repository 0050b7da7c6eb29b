package com.mellatra.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.mellatra.bll.ApiCache;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.HttpResponseHandler;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.model.EApiCache;
import com.mellatra.utils.HttpHelper;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.Header;

/**
 * Sends the new-style requests with android-async-http and hands the replies to the handlers on
 * the main looper. Every reply that carries an API directory ("apis") is stored in ApiCache, under
 * the request's tag as parent, before the caller's handler sees it.
 */
public class HttpUtils {
	private static HttpUtils m_instance;
	private Context context;
	private AsyncHttpClient client = new AsyncHttpClient();
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public HttpUtils(Context context) {
		this.context = context.getApplicationContext();
		client.setCookieStore(HttpHelper.cookieStore);
	}

	public static HttpUtils getInstance(Context context) {
		if (m_instance == null) {
			synchronized (HttpUtils.class) {
				if (m_instance == null) {
					m_instance = new HttpUtils(context);
				}
			}
		}
		return m_instance;
	}

	/** Calls the api that the directory holds under apiKey; an unknown key fails with 404. */
	public void get(String apiKey, RequestParams data, ResponseHandler handler) {
		EApiCache api = ApiCache.getInstance(context).getItem(apiKey);
		send(apiKey, api == null ? "get" : api.getMethod(), api == null ? null : api.getUri(), data, handler);
	}

	public void get(Api api, RequestParams data, ResponseHandler handler) {
		send("", api == null ? "get" : api.getMethod(), api == null ? null : api.getUri(), data, handler);
	}

	public void get(String tag, String uri, RequestParams data, boolean showLoading, ResponseHandler handler) {
		send(tag, "get", uri, data, handler);
	}

	public void post(String tag, String uri, RequestParams data, boolean showLoading, ResponseHandler handler) {
		send(tag, "post", uri, data, handler);
	}

	/** Posts and waits; returns the reply body, or null when the request failed. */
	public String post(String uri, RequestParams data) {
		final String[] body = { null };
		RequestParams params = copy(data);
		SyncHttpClient sync = new SyncHttpClient();
		sync.setCookieStore(HttpHelper.cookieStore);
		String url = fill(uri, params);
		com.loopj.android.http.RequestParams form;
		try {
			form = toParams(params);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
		sync.post(context, url, form, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				body[0] = text(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (error != null)
					error.printStackTrace();
			}
		});
		if (body[0] != null)
			keep("", new Response(body[0]));
		return body[0];
	}

	/** Follows a reply's "next" link after its delay (in seconds). */
	public void doNext(final Next next, final RequestParams data, final ResponseHandler handler) {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				send(next.getRef(), next.getMethod(), next.getUri(), data, handler);
			}
		}, next.getHref().getDelay() * 1000L);
	}

	public String getTodo() {
		return BaseApplication.getInstance(context).getTodo();
	}

	/** Decodes a URL-encoded uri. */
	public String DeUri(String uri) {
		if (uri == null)
			return "";
		try {
			return URLDecoder.decode(uri, "UTF-8");
		} catch (Exception e) {
			return uri;
		}
	}

	private void send(final String tag, final String method, String uri, RequestParams data,
			final ResponseHandler handler) {
		if (TextUtils.isEmpty(uri)) {
			if (handler != null)
				handler.onFailure(404, null, null, new Exception("uri is empty"));
			return;
		}
		final RequestParams params = copy(data);
		final String url = fill(uri, params);
		Runnable request = new Runnable() {
			@Override
			public void run() {
				HttpResponseHandler h = new HttpResponseHandler(context, tag, url, new Keeper(tag, handler));
				try {
					if (!"post".equalsIgnoreCase(method))
						client.get(context, url, toParams(params), h);
					else if (params.getHttpEntity() != null)
						client.post(context, url, params.getHttpEntity(), params.getContentType(), h);
					else
						client.post(context, url, toParams(params), h);
				} catch (IllegalArgumentException e) {
					if (handler != null)
						handler.onFailure(0, null, null, e);
				}
			}
		};
		// The reply handler binds to the looper it is made on, so it is always made on the main one.
		if (Looper.myLooper() == Looper.getMainLooper())
			request.run();
		else
			mainHandler.post(request);
	}

	/** A copy, so that filling {name} placeholders does not take values out of the caller's params. */
	private static RequestParams copy(RequestParams data) {
		RequestParams params = new RequestParams();
		if (data != null) {
			params.putAll(data);
			for (String key : data.fileKeySet())
				params.put(key, data.getFile(key));
			params.setHttpEntity(data.getHttpEntity());
			params.setContentType(data.getContentType());
		}
		return params;
	}

	private String fill(String uri, RequestParams params) {
		return uri.contains("{") ? params.toUri(getTodo(), uri) : uri;
	}

	private static com.loopj.android.http.RequestParams toParams(RequestParams data) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		for (String key : data.keySet())
			params.put(key, data.getString(key));
		for (String key : data.fileKeySet()) {
			try {
				params.put(key, data.getFile(key));
			} catch (FileNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return params;
	}

	private static String text(byte[] body) {
		try {
			return body == null ? "" : new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private void keep(String tag, Response response) {
		if (response.getApis().isEmpty())
			return;
		try {
			ApiCache cache = ApiCache.getInstance(context);
			for (Map.Entry<String, Api> item : response.getApis().entrySet()) {
				if (item.getValue() != null)
					cache.setCache(new EApiCache(tag == null ? "" : tag, item.getKey(), item.getValue()));
			}
			BaseApplication.getInstance(context).setEntry(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stores the reply's API directory, then passes every call on to the caller's handler. */
	private class Keeper extends ResponseHandler {
		private String tag;
		private ResponseHandler handler;

		Keeper(String tag, ResponseHandler handler) {
			this.tag = tag;
			this.handler = handler;
		}

		@Override
		public void onStart() {
			if (handler != null)
				handler.onStart();
		}

		@Override
		public void onNext(Next next) {
			if (handler != null)
				handler.onNext(next);
		}

		@Override
		public void onSuccess(String responseBody) {
			if (handler != null)
				handler.onSuccess(responseBody);
		}

		@Override
		public void onSuccess(Response response, String responseBody) {
			keep(tag, response);
			if (handler != null)
				handler.onSuccess(response, responseBody);
		}

		@Override
		public void onSuccess(Response response, String responseBody, String requestUri) {
			if (handler != null)
				handler.onSuccess(response, responseBody, requestUri);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (handler != null)
				handler.onFailure(statusCode, headers, responseBody, error);
		}
	}
}
