package com.mellatra;

import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.utils.HttpHelper;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The request layer: requests go to Config's addresses with their method and params; replies are parsed and split. */
public class RequestTest extends AppTest {
	@Test
	public void legacyCallPostsMethodAndParamsToTheApiAddress() throws Exception {
		assertTrue(Config.getApiUrl(), Config.getApiUrl().startsWith("http://" + System.getProperty("mellatra.server") + ":8001/api/"));
		List<NameValuePair> data = Collections.<NameValuePair>singletonList(new BasicNameValuePair("userid", "10001"));
		JSONObject reply = new JSONObject(HttpHelper.invoke("lawyer", "getinfo", data));
		assertEquals("张明", reply.getJSONObject("Lawyer").getString("FullName"));
	}

	@Test
	public void repliesReachSuccessWithTheirEnvelopeAndErrorsReachFailure() throws Exception {
		final Response[] ok = { null };
		final int[] failed = { 0 };
		RequestParams data = new RequestParams();
		data.put("userid", 10001);
		data.put("method", "getstatus");
		HttpUtils http = HttpUtils.getInstance(app());
		http.get("", Config.getApi("lawyer"), data, false, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				ok[0] = response;
			}
		});
		http.get("", Config.getApiUrl() + "nosuch", null, false, new ResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				failed[0] = statusCode;
			}
		});
		waitFor("both replies", () -> ok[0] != null && failed[0] != 0);
		assertEquals(200, ok[0].getCode());
		assertEquals(4, new JSONObject(ok[0].getResult()).getInt("status"));
		assertEquals(404, failed[0]);
	}

	@Test
	public void envelopeDirectoryAndPlaceholdersAreRead() {
		Response r = new Response("{\"code\":201,\"message\":\"no\",\"result\":{\"a\":1},\"custom\":{\"smsValue\":\"1234\"},"
				+ "\"apis\":{\"detail\":{\"uri\":\"http://h/task/{primarykey}\",\"method\":\"get\"}}}");
		assertEquals(201, r.getCode());
		assertEquals("{\"a\":1}", r.getResult());
		assertEquals("1234", r.getCustom("smsValue", ""));
		assertEquals("none", r.getCustom("other", "none"));
		RequestParams params = new RequestParams();
		params.put("primarykey", 7);
		assertEquals("http://h/task/7", params.toUri("", r.getApiUri("detail")));
		assertEquals("", r.getApiUri("unknown"));
		assertEquals("a bare array is no envelope", 0, new Response("[1,2]").getCode());
	}
}
