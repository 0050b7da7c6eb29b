// Stand-in for the Qiniu SDK's extra upload parameters: sent along with the file as query parameters.
package com.qiniu;

import java.util.Map;

public class PutExtra {
	public Map<String, String> params;
}
