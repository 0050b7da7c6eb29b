/*
 * Splits a URL string with one regular expression into protocol, host, port, path, query and
 * anchor, lets callers add or remove query parameters, and rebuilds a URL from those parts in
 * toString. Parse fills the public fields and the private parameter list, and the Add, Remove and
 * Clear methods edit that list. Parsing first and then editing gives a changed copy of the
 * original URL.
 */
package com.mellatra.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML的URL帮助类
 * 
 */
public class UrlHelper 
{
	protected static final String TAG = UrlHelper.class.getSimpleName();
	public UrlHelper(String url)
	{
		Parse(url);
	}
	
	/**
	 * Zero when the URL has no port or its digits do not parse; toString leaves out both 0 and 80.
	 */
	public int Port;
	public String Protocol;
	public String Host;
	public String Authority;
	public String Path;
	public String Anchor;//锚
	public String Source;
	public String UserInfo;
	public String UserName;
	public String Password;
	public String Relative;
	public String Directory;
	public String File;
	public String Query;
	/**
	 * Query parameters in order, each kept as the raw text between '&' separators, such as "a=1"
	 * or a bare key; duplicates are kept.
	 */
	private List<String> m_Query = new ArrayList<String>();
	/**
	 * 拆分数据到各部分
	 * @param url 要拆分的数据源
	 */
	public void Parse(String url){
		// A null or empty url leaves every field and the parameter list as they were, because the
		// clear below is inside this check.
		if(!TextUtils.isEmpty(url)){
			Pattern p =Pattern.compile("^(?:(?![^:@]+:[^:@\\/]*@)([^:\\/?#.]+):)?(?:\\/\\/)?((?:(([^:@]*):?([^:@]*))?@)?([^:\\/?#]*)(?::(\\d*))?)(((\\/(?:[^?#](?![^?#\\/]*\\.[^?#\\/.]+(?:[?#]|$)))*\\/?)?([^?#\\/]*))(?:\\?([^#]*))?(?:#(.*))?)",Pattern.CASE_INSENSITIVE);
			List<String> keys = new ArrayList<String>();
			keys.add("Source");
			keys.add("Protocol");
			keys.add("Authority");
			keys.add("UserInfo");
			keys.add("UserName");
			keys.add("Password");
			keys.add("Host");
			keys.add("Port");
			keys.add("Relative");
			keys.add("Path");
			keys.add("Directory");
			keys.add("File");
			keys.add("Query");
			keys.add("Anchor");
			Matcher m = p.matcher(url);
			TextHelper.ObjectHolder obj = new TextHelper.ObjectHolder();
			m_Query.clear();
			if(m.find())
			{
				Protocol = m.group(1);
				Host = m.group(6);
				Path = m.group(9);
				Anchor = m.group(13);
				Port = TextHelper.TryParseInt32(m.group(7),obj)?obj.Int32:0;
				if(m.group(12) != null && !TextUtils.isEmpty(m.group(12))){
			        for(String v:m.group(12).split("&")){
			        	m_Query.add(v);
			        }
				}
			}
		}
	}

	public void AddParams(String data){
		if(!TextUtils.isEmpty(data)){
			m_Query.add(data);
		}
	}
	public void AddParams(String key,Object value){
		if(!TextUtils.isEmpty(key)){
			try {
				// A null or empty value adds the key alone; otherwise only the value is
				// URL-encoded as UTF-8, so key "q" with value "a b" adds "q=a+b".
				if(value == null || TextUtils.isEmpty(value.toString()))
					m_Query.add(key);
				else 
					m_Query.add(String.format("%1$s=%2$s", key,URLEncoder.encode(value.toString(), "utf-8")));
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * Only the first match is removed, compared case-insensitively after trimming.
	 */
	public void RemoveParams(String key){
		if(!TextUtils.isEmpty(key)){
			int index = -1;
			int i = 0;
			for(String value:m_Query){
				// Only the text before the first '=' is compared, so both "k=v" and a bare "k"
				// match key "k".
				String[] sps = value.split("=", 2);
				if(sps.length >= 1 && sps[0].toLowerCase(Locale.ENGLISH).trim().equals(key.toLowerCase(Locale.ENGLISH).trim())){
					index = i;
					break;
				}
				i++;
			}
			if(index >=0){
				m_Query.remove(index);
			}
		}
	}
	
	public void ClearParams(){
		m_Query.clear();
	}
	
	public String toString() {
		List<String> data = new ArrayList<String>();
		if(!TextUtils.isEmpty(Protocol))
		{
			data.add(Protocol);
			data.add("://");
		}
		data.add(Host);
		if(Port != 0 && Port!=80)
			data.add(":"+Port);
		data.add(Path);
		
		if(m_Query.size()>0)
		{
			data.add("?");
			data.add(TextUtils.join("&", m_Query.toArray()));
		}
		if(!TextUtils.isEmpty(Anchor))
		{
			data.add("#");
			data.add(Anchor);
		}
		return TextUtils.join("", data.toArray());
	}

	public static String UrlEncode(String url)
	{
		try {
			// If encoding throws, the input is returned unencoded.
			url = URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		return url;
		
	}
}
