// Stand-in for the Qiniu SDK's upload callback.
package com.qiniu;

public abstract class CallBack {
	public abstract void onSuccess(UploadCallRet ret);

	public abstract void onProcess(long current, long total);

	public abstract void onFailure(CallRet ret);
}
