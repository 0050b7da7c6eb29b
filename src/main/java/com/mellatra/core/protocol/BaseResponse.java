package com.mellatra.core.protocol;

/**
 * The reply envelope read with Gson into a typed result, e.g.
 * BaseResponse&lt;List&lt;Column&gt;,Column&gt;.
 */
public class BaseResponse<T, E> {
	private T result;
	private int recordCount;

	public T getResult() {
		return result;
	}

	public int getRecordCount() {
		return recordCount;
	}
}
