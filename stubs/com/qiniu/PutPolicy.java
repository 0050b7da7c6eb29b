// Stand-in for the Qiniu SDK's upload policy: the bucket, and the callback the cloud calls once the file is stored.
package com.qiniu;

public class PutPolicy {
	public final String bucket;
	public String callbackUrl;
	public String callbackBody;

	public PutPolicy(String bucket) {
		this.bucket = bucket;
	}
}
