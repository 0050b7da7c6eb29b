/*
 * Collects request parameters: plain values in one map, files in another, plus an optional
 * prebuilt HTTP entity and content type. Values can be added directly, copied from another
 * instance, or built by reflection from an object's fields through fromObject. toUri fills
 * placeholders from the values and removes the ones it uses, so it changes what remains to be sent
 * afterwards.
 */
package com.mellatra.core.protocol;

import android.text.TextUtils;

import com.mellatra.core.annotation.JsonProperty;
import com.mellatra.core.util.RegExp;
import com.mellatra.core.util.TimeUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class RequestParams {

	private Map<String, Object> data = new HashMap<String, Object>();
	private Map<String, File> files = new HashMap<String, File>();

	private HttpEntity httpEntity;
	private String contentType;
	
	public static RequestParams getInstance() {
		return new RequestParams();
	}
	
	public Map<String, Object> getData() {
		return data;
	}

	public RequestParams() {
	}
	
	public void remove(Object key) {
		data.remove(key);
	}

	public RequestParams put(String key, Object value) {
		data.put(key, value);
		return this;
	}

	/**
	 * The overload is chosen by static type, so a File passed as an Object goes into data, not
	 * files.
	 */
	public RequestParams put(String key, File value) {
		files.put(key, value);
		return this;
	}

	public RequestParams putAll(RequestParams rp) {
		// Copies only plain values; the other instance's files are not merged.
		data.putAll(rp.getData());
		return this;
	}

	public Set<String> keySet() {
		return data.keySet();
	}

	public Object get(String key) {
		return data.get(key);
	}

	public Set<String> fileKeySet() {
		return files.keySet();
	}

	public File getFile(String key) {
		return files.get(key);
	}

	public String getString(String key) {
		Object o = get(key);
		// Missing keys and null values both yield an empty string.
		return o == null ? "" : o.toString();
	}

	// Replaces {key} placeholders in the uri with parameter values and drops the used parameters
	public String toUri(String todo, String uri) {
		if (uri == null || TextUtils.isEmpty(uri))
			return "";
		data.put("todo", todo);
		Pattern p = Pattern.compile("\\{(.[^\\}]*)\\}");
		Matcher m = p.matcher(uri);
		while (m.find()) {
			String key = m.group(1);
			// Example: /user/{id}/orders with id=7 gives /user/7/orders and drops id from data; an
			// unknown key becomes an empty string.
			uri = uri.replace(m.group(), getString(key));
			if (data.containsKey(key))
				data.remove(key);
		}
		
		return uri;
	}

	
	public static RequestParams fromObject(Object model, String Fields) throws IllegalAccessException,
			IllegalArgumentException {
		RequestParams result = new RequestParams();

		// Only fields declared on the model's own class are read, not inherited ones.
		Field[] field = model.getClass().getDeclaredFields(); 
		Pattern pattern = RegExp.GetFieldRegex(Fields);
		for (int j = 0; j < field.length; j++) {
			String name = field[j].getName();
			JsonProperty jp = field[j].getAnnotation(JsonProperty.class);
			if(jp!=null){
				if(!TextUtils.isEmpty(jp.value()))
					name = jp.value();
				// A non-empty requestKey wins over value, which in turn wins over the field name.
				if(!TextUtils.isEmpty(jp.requestKey()))
					name = jp.requestKey();
			}
			
			// A null pattern includes every field; otherwise a partial match (find) on the key is
			// enough.
			if (pattern == null || pattern.matcher(name).find()) {
				field[j].setAccessible(true);
				Object o = field[j].get(model);
				String _val = "";
				Class<?> t = field[j].getType();
				// Null fields are still sent, as an empty string.
				if (o != null) {
					if (t == Date.class) {
						Date dt = (Date) o;
						_val = TimeUtils.toString(dt);
					} else if (t == Double.class || t == double.class) { 
						// At most two decimals with no trailing zeros: 3.14159 gives 3.14, and 2.0
						// gives 2.
						DecimalFormat df = new DecimalFormat("##0.##"); 
						_val = df.format((Double) o); 
					}else if (t == Float.class  || t == float.class) { 
						DecimalFormat df = new DecimalFormat("##0.##"); 
						_val = df.format((Float) o); 
					} else {
						_val = o.toString();
					}
				}
				result.put(name, _val);
			}
		}
		return result;
	}

	public HttpEntity getHttpEntity() {
		return httpEntity;
	}

	public void setHttpEntity(HttpEntity httpEntity) {
		this.httpEntity = httpEntity;
	}

	public void setHttpEntity(String content){
		try {
			// If the encoding is rejected, the previous entity stays unchanged.
			httpEntity = new StringEntity(content,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
