/*
 * Abstract request callback base whose four methods do nothing by default, so subclasses override
 * only what they need.
 */
package com.mellatra.core.protocol;

import org.apache.http.Header;

public abstract class RequestHandler {
	public void onStart(){
		
	}
	public void onNext(Next next){
		
	}
	public void onSuccess(Response response,String responseBody){
		
	}
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
		
	}
}
