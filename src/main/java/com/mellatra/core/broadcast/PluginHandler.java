/*
 * Turns a plugin broadcast into an activity launch. onReceive reads "_kind", "key" and "className"
 * and then starts either an activity of the host package or an activity inside a loaded plugin,
 * passing along every extra. Both launch paths set FLAG_ACTIVITY_NEW_TASK, since they are called
 * with a receiver's Context rather than an activity.
 */
package com.mellatra.core.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.PluginItem;

public class PluginHandler {
	private static final String tag=PluginHandler.class.getSimpleName();
    
	public static void onReceive(Context context, Intent intent) {
		Log.d(tag, "收到广播消息");
		
		int _kind=intent.getIntExtra("_kind", 0);
		String key =intent.getStringExtra("key");
		String className =intent.getStringExtra("className");
		// Kind 1 runs a plugin and kind 2 a host activity. For any other or missing kind, a
		// non-empty className wins over key, and with neither nothing starts; for example, no
		// _kind, empty className and key "x" starts plugin x's launcher.
		switch (_kind) {
			case 1: // plugin
			    RunPlugins(context,key,className,intent.getExtras());
			    break;  
		    case 2: // activity
			    RunActivity(context,className,intent.getExtras());
			    break;
			default:
				if (!TextUtils.isEmpty(className)) {
					RunActivity(context, className, intent.getExtras());
				} else if (!TextUtils.isEmpty(key)) {
					RunPlugins(context, key, "", intent.getExtras());
				}
				break;
		}
	}

	public static void RunActivity(Context context,String className,Bundle extras ){
		Intent _intent= new Intent();  
		_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_intent.setClassName(context.getPackageName(), className);
        if (extras != null) {
        	_intent.putExtras(extras);
		}
        context.startActivity(_intent); 
	}
	
	public static void RunPlugins(Context context,String key,String className,Bundle extras ){
		BaseApplication app=BaseApplication.getInstance(context);
		// Plugins are looked up by key in the map held by BaseApplication; an unknown key is only
		// logged.
		if(!app.getPlugins().containsKey(key)){  
            Log.d(tag, "插件不存在 "+key);
        }else{
        	PluginItem item = app.getPlugins().get(key);
        	DLPluginManager pluginManager = DLPluginManager.getInstance(context);
        	DLIntent intent = new DLIntent(item.packageInfo.packageName,
        			TextUtils.isEmpty(className) ? item.launcherActivityName : className);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	if (extras != null) {
	        	intent.putExtras(extras);
			}
        	pluginManager.startPluginActivity(context, intent);
        }
	}
	
}
