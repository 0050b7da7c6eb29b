/*
 * Integer message-type codes compared with Message.getMsgType; Adapter uses MSG_TYPE_TIP and
 * MSG_TYPE_IMAGE.
 */
package com.mellatra.core.im;

public class ImDefine {
	//-------常规IM消息-------
	public static final int MSG_TYPE_TEXT = 10;

	public static final int MSG_TYPE_IMAGE = 11;
	
	public static final int MSG_TYPE_VOICE = 12;
	
	public static final int MSG_TYPE_FILE = 13;
	
	//-------非常规IM消息-------
	//系统提示信息
	public static final int MSG_TYPE_TIP = 20;

}
