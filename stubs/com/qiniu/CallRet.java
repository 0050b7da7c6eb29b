// Stand-in for the Qiniu SDK's call result: the reply body (on failure, the HTTP status or the error with it).
package com.qiniu;

public class CallRet {
	private final String response;

	public CallRet(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
