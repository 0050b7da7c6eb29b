/*
 * Shared integer codes for handler messages, page switches, request results and chat message
 * types, grouped by the module they serve. Senders and receivers compare these values, so each
 * code must stay unique within the group where it is checked.
 */
package com.mellatra;

public class Define {
	/**
	 * The METHOD_ codes run from 2001 to 2009. 2003 is not used.
	 */
	public static final int METHOD_SWITCH_FRAGMENT=2001;
	public static final int METHOD_INITED_DATA=2002;
	public static final int METHOD_OPEN_URL=2004;
	public static final int METHOD_FINISH=2005;
	public static final int METHOD_RESUME_MENU_PLACE=2006;
	public static final int METHOD_RELOAD_USERINFO=2007;
	public static final int METHOD_ADD=2008;
	public static final int METHOD_EDIT=2009;
	public static final int PAGE_INDEX=10301;
	public static final int PAGE_MESSAGE_LIST=10304;
	public static final int PAGE_CHAT_MAIN=10305;
	public static final int PAGE_TASK_DETAILS=10306;
	public static final int PAGE_CHAT_DETAILS=10307;
	public static final int PAGE_CHAT_SESSION=10308;
	/**
	 * BackgroundInvokeService sends this to the home handler when an update is available or the
	 * download has finished.
	 */
	public static final int MSG_LIVEUPDATE=1009;
	//消息中心
	public static final int MSG_TYPE_FRIEND_MSG=1100;
	public static final int MSG_TYPE_FRIEND_ADD=1101;
	public static final int MSG_TYPE_FRIEND_ADD_VALID=1102;
	public static final int MSG_TYPE_FRIEND_ADD_NOTVALID=1103;
	public static final int MSG_RESULT_NOTICE=1202;
	public static final int MSG_RESULT_NOT_NOTICE=1203;
	//聊天消息类型
	public static final int MSG_TYPE_TEXT=10;
	public static final int MSG_TYPE_IMAGE=11;
	public static final int MSG_TYPE_VOICE=12;
	public static final int MSG_TYPE_FILE=13;
	public static final int MSG_TYPE_TIP=20;
	
	//坐席任务
	public static final int TASK_GET_NEW=3001;
	public static final int TASK_SHOW=3002;
	public static final int TASK_RELOAD=3003;
	public static final int TASK_CALLING=3004;
	public static final int TASK_CALLEND=3005;
	public static final int TASK_RELOAD_LOCAL=3006;
	public static final int TASK_ACCEPTED=3007;
	//聊天模块
	public static final int CHAT_OPEN_DIALOG=10601;
	public static final int CHAT_DATA_CHANGE=10602;
	//用户信息
	public static final int USERINFO_CHANGE=10801;
	public static final int HOME_READY=9005;
	//返回码
	public static final int RESULT_REGION_DATA=4003;
	/**
	 * Result codes 4003 to 4010 share a range with the image request codes 4000 to 4002 below.
	 */
	public static final int RESULT_POST_DIALOG=4005;
	public static final int RESULT_LOGON=4004;
	public static final int RESULT_DATA=4006;
	public static final int SelColumn=4007;
	public static final int SelParent=4008;
	public static final int SelFile=4009;
	public static final int SelImage=4010;
	//消息码
	public static final int WRITE_LOG=7002;
	//引导页是否显示
	public static final int GO_GUIDE=5001;
	//进入主页
	public static final int GO_HOME=5000;
	//进入登陆页
	public static final int GO_LOGON=5002;
	
	/**
	 * The image, camera and result request codes are kept next to each other so activity results
	 * can be told apart.
	 */
	public static final int IMAGE_REQUEST_CODE = 4000;
	public static final int CAMERA_REQUEST_CODE = 4001;
	public static final int RESULT_REQUEST_CODE = 4002;
	
	public static final int MSG_OPEN_LEFT=1001;
	public static final int MSG_CLOSE_LEFT=1002;
	public static final int MSG_OPEN_RIGHT=1003;
	public static final int MSG_CLOSE_RIGHT=1004;
	public static final int MSG_LOGON=1005;
	public static final int MSG_LOGOFF=1006;
	public static final int MSG_LOGOUT=1007;
	public static final int MSG_LOGON_SUCCESS=1008;
	
	public static final int PAGE_ABOUT=10302;
	public static final int PAGE_SETTING=10303;
	
	//充值模块
	public static final int RECHARGE=10900;
	public static final int RECHARGE_SUCCESS=10901;
	//通告模块
	public static final int MSG_NOTICE=2201;
	
	//hander定义
	public static final long HANDLER_BASE=16l;
	public static final long HANDLER_HOME=1l;
	public static final long HANDLER_TASK=2l;
	public static final long HANDLER_FRIEND=4l;
	public static final long HANDLER_MESSAGE=8l;	
	
	public static final int NOTICE_NEW_MESSAGE=5101;
	public static final int NOTICE_MESSAGE_READ=5102;
	
	public static final int MSG_RESULT_JUMP=1201;
	public static final int MSG_RESULT_SHOW_USERINFO=1204;
	
	public static final int DATA_CHANGE=10701;
	
	/**
	 * This has the same value as PAGE_TASK_DETAILS, 10306, so code that compares page codes cannot
	 * tell the two apart.
	 */
	public static final int PAGE_FRIEND_NEW=10306;
	
	public static final int PAY=10920;
	public static final int PAY_SUCCESS=10921;

}
