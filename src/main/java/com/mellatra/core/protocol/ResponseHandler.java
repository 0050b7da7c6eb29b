/*
 * Abstract response callback base with empty defaults, so subclasses override only what they need.
 * HttpResponseHandler calls onStart, onFailure, onNext and the three response onSuccess overloads.
 */
package com.mellatra.core.protocol;

import java.io.File;

import org.apache.http.Header;

public abstract class ResponseHandler {
	public void onStart(){
		
	}
	public void onNext(Next next){
		
	}
	public void onSuccess(String responseBody){
		
	}
	public void onSuccess(Response response,String responseBody){
		
	}
	public void onSuccess(Response response,String responseBody,String requestUri){
		
	}
	public void onSuccess(File dir,File file){
		
	}
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
		
	}
	public void onCancel(){
		
	}
}
