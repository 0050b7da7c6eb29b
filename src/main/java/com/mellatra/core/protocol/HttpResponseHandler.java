/*
 * Adapts the async HTTP client's callbacks to an optional ResponseHandler, decoding each
 * successful body into a Response first. A body that fails to decode is reported as a failure
 * instead. A decoded body triggers the success callbacks, after which the response code is
 * inspected: 200 with a next step forwards it to onNext, and 999 starts authentication through
 * AccountService.
 */
package com.mellatra.core.protocol;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mellatra.core.service.AccountService;

import org.apache.http.Header;

public class HttpResponseHandler extends AsyncHttpResponseHandler {
	private String tag = HttpResponseHandler.class.getSimpleName();
	private ResponseHandler responseHandler;
	private Context context;
	private String key;
	private String uri;

	public HttpResponseHandler(Context context, String key, String uri, ResponseHandler responseHandler) {
		super();
		this.context = context;
		this.key = key;
		this.responseHandler = responseHandler;
		this.uri = uri;
	}

	@Override
	public void onStart() {
		if (this.responseHandler != null) {
			this.responseHandler.onStart();
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		if (this.responseHandler != null) {
			this.responseHandler.onFailure(statusCode, headers, responseBody, error);
		}
		error.printStackTrace();
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		Response response = null;
		String res = "";
		try {
			// A null body makes this String constructor throw, which is caught below and forwarded
			// as a failure, so no success callback runs.
			res = new String(responseBody, "UTF-8");
			response = new Response(res);
		} catch (Exception e) {
			e.printStackTrace();
			if (this.responseHandler != null) {
				this.responseHandler.onFailure(statusCode, headers, responseBody, e);
			}
		}
		if (response != null) {
			if (this.responseHandler != null) {
				// All three overloads fire in this order, so a subclass that overrides several of
				// them gets each one called.
				responseHandler.onSuccess(res);
				responseHandler.onSuccess(response, res);
				responseHandler.onSuccess(response, res, uri);
			}

			if (response.getCode() == 200) {
				if (response.getNext() != null) {
					if (this.responseHandler != null) {
						responseHandler.onNext(response.getNext());
					}
				}
			} else if (response.getCode() == 999) {
				Log.d(tag, "需要登录");
				// Runs even when no ResponseHandler was supplied.
				neetLogin(response.getApiUri("loginuri"));
			}
		}

	}

	public void neetLogin(String uri) {
		AccountService.getInstance(context).doAuth(uri);
	}

}
