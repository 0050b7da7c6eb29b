/*
 * Describes a follow-up request taken from a response: a ref name plus an Href holding the uri,
 * HTTP method and delay. The getters fill in defaults, returning "href" for an empty ref and "GET"
 * for an empty method.
 */
package com.mellatra.core.protocol;

import android.text.TextUtils;

public class Next {

	/**
	 * Created eagerly so that getUri and getMethod work before setHref is called.
	 */
	private Href href = new Href();

	private String ref;

	public Href getHref() {
		return href;
	}

	public void setHref(Href href) {
		this.href = href;
	}

	public String getRef() {
		return TextUtils.isEmpty(ref) ? "href" : ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getUri() {
		return href.getUri();
	}
	public String getMethod() {
		return href.getMethod();
	}

	public class Href {
		public String getMethod() {
			return TextUtils.isEmpty(method) ? "GET" : method;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		private String method;
		private int delay;

		public int getDelay() {
			return delay;
		}

		public void setDelay(int delay) {
			this.delay = delay;
		}

		private String uri;

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}
	}
}
