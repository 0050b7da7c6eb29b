// Stand-in for the Qiniu SDK's upload result: the reply of the upload callback.
package com.qiniu;

public class UploadCallRet extends CallRet {
	public UploadCallRet(String response) {
		super(response);
	}
}
