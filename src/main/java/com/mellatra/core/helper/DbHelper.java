/*
 * Abstract SQLiteOpenHelper that maps model classes to SQLite tables by reflection. Fields marked
 * with DbColumn become columns, named by the annotation value or else the field name; the table
 * name comes from DbTable or else the simple class name. add and update turn field values into
 * strings through getFieldValue and bind them as ? parameters, while DataBind and get read cursor
 * rows back by calling setters found through getDeclaredMethod. CreateTable builds or rebuilds a
 * table from a class and carries over the columns that still exist. Several methods catch
 * exceptions, print them and return 0, null or false instead of throwing.
 */
package com.mellatra.core.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.core.annotation.DbColumn;
import com.mellatra.core.annotation.DbTable;
import com.mellatra.core.util.RegExp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class DbHelper extends SQLiteOpenHelper{

	/**
	 * Maps a field's Java type to the column type that getType writes into CREATE TABLE. Dates are
	 * stored as epoch milliseconds and booleans as int 0/1. Types missing from the map, such as
	 * the Boolean, Float and Double wrappers, give null here.
	 */
	public static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();	  
    static{  
        TYPES.put(boolean.class, "int");  
        TYPES.put(short.class, "SHORT");  
        TYPES.put(int.class, "int");
        TYPES.put(Integer.class, "int");
        TYPES.put(long.class, "bigint");
        TYPES.put(Long.class, "bigint");
        TYPES.put(String.class, "varchar");
        TYPES.put(byte[].class, "blob");
        TYPES.put(float.class, "float");
        TYPES.put(double.class, "float");
        TYPES.put(Date.class, "long");
        TYPES.put(JSONObject.class, "varchar");
    }
    
    private String TAG = DbHelper.class.getSimpleName();

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		// Passes the application context on, so the helper does not keep a reference to the
		// caller's Activity or Service.
		super(context.getApplicationContext(), name, factory, version, errorHandler);
	}
	
	/**
	 * Builds a bean getter name: a boolean field "active" gives "isActive", and a field "name"
	 * gives "getName". An empty name throws from substring.
	 */
	private String getGetName(Class<?> t ,String name){
	    
	    StringBuilder sb = new StringBuilder();
	    
	    if(t == Boolean.class || t== boolean.class){
	        sb.append("is");
	    }else{
	        sb.append("get");
	    }
	    sb.append(name.substring(0,1).toUpperCase(Locale.ENGLISH));
	    sb.append(name.substring(1));
	    return sb.toString();
	}
	
	/**
	 * Builds a setter name: "nickName" gives "setNickName". DataBind relies on model setters
	 * following this pattern.
	 */
	private String getSetName(String name){
	    return "set"+name.substring(0,1).toUpperCase(Locale.ENGLISH)+name.substring(1);
	}
	
	/**
	 * Walks from the object's class up through its superclasses, stopping before Object, and
	 * returns the first method declared with this exact name and these parameter types. Each level
	 * without a match prints a stack trace, and if no level matches the result is null. Parameter
	 * types must match exactly, so a setter taking int is not found for an Integer field.
	 */
	public Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {  
        Method method = null ;  
        for(Class<?> clazz = object.getClass() ; clazz != Object.class ; clazz = clazz.getSuperclass()) {  
            try {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);  
                return method ;  
            } catch (Exception e) {
                e.printStackTrace();
            }  
        }
        return null;
    }
	
	/**
	 * Callers pass only DbColumn-annotated fields; an unannotated field would throw here.
	 */
	private String getColumnName(Field field){
		DbColumn column = field.getAnnotation(DbColumn.class);
    	return TextUtils.isEmpty(column.value()) ? field.getName().intern() : column.value();
	}
	
	/**
	 * The condition is appended as written, and param fills its ? placeholders: "age>?" with "18"
	 * becomes SELECT COUNT(*) FROM t WHERE age>?. Returns 0 when there is no row or the query
	 * fails.
	 */
	public int getCount(SQLiteDatabase db,String tableName,String condition,String... param){
	    try {
	        StringBuilder sb = new StringBuilder();
	        sb.append("SELECT COUNT(*) FROM ");
	        sb.append(tableName);
	        if(!TextUtils.isEmpty(condition)){
	            sb.append(" WHERE ");
	            sb.append(condition);
	        }
	        
	        int i = 0;
	        Cursor c = db.rawQuery(sb.toString(), param);
	        while(c.moveToNext()){
	            i = c.getInt(0);
	        }
	        c.close();
	        return i;
        } catch (Exception e) {
          e.printStackTrace();
        }
	    return 0;
	}
	
	/**
	 * Needs a no-arg constructor for newInstance. It fills only those annotated fields whose
	 * column appears in the cursor and that have a matching setter. A value that fails to convert
	 * is logged with its column name and leaves that field at its default.
	 */
	public <T> T DataBind(Class<T> clazz,Cursor c){
	    T result;
		try {
			result = clazz.newInstance();
		} catch (Exception e1) {
		    e1.printStackTrace();
			return null;
		}
		
    	// Scans only the class's own declared fields, so annotated fields inherited from a
    	// superclass are not filled, even though the setter lookup searches superclasses.
    	for (Field field : clazz.getDeclaredFields()) {
            if(field.isAnnotationPresent(DbColumn.class)){
            	String _name = getColumnName(field);
                int columnIndex = c.getColumnIndex(_name);
                if(columnIndex >= 0){
                	Class<?> t = field.getType();
                	Method method = getDeclaredMethod(result, getSetName(field.getName()), t);
		            	if(method != null){
		            	    try {    
			            	    if(t == Date.class){
			            	        long v = c.getLong(columnIndex);
			            	        
			            	        // A null Date is written as "" by getFieldValue and reads back
			            	        // as 0, so skipping values of 0 or less leaves the field null
			            	        // and the round trip holds.
			            	        if(v > 0){
			            	            method.invoke(result,new Date(v));
			            	        }
			            	        
			            	        continue;
			            	    }
			            	    
			            	    if(t==Float.class || t==float.class){
			            	    	method.invoke(result, c.getFloat(columnIndex));
			            	    	continue;
			            	    }
			            	    
			            	    if(t==Double.class || t==double.class){
			            	    	method.invoke(result, c.getDouble(columnIndex));
			            	    	continue;
			            	    }
			            	    
			            	    if(t==Short.class || t==short.class){
			            	    	method.invoke(result, c.getShort(columnIndex));
			            	    	continue;
			            	    }
			            	    
			            	    if(t==Long.class || t==long.class){
			            	    	method.invoke(result, c.getLong(columnIndex));
			            	    	continue;
			            	    }
			            	    
			            	    if(t==Integer.class || t == int.class){
			            	    	method.invoke(result, c.getInt(columnIndex));
			            	    	continue;
			            	    }
			            	    
			            	    if(t == JSONObject.class){
			            	    	String tmp = c.getString(columnIndex);
			            	        if(!TextUtils.isEmpty(tmp)){
			            	            method.invoke(result, new JSONObject(tmp));
			            	        }
			            	        continue;
			            	    }
			            	    
			            	    // Only a stored 1 reads as true, which matches the "1"/"0" that
			            	    // getFieldValue writes.
			            	    if(t == Boolean.class || t == boolean.class){
			            	    	method.invoke(result, c.getInt(columnIndex) == 1);
			            	    	continue;
			            	    }
			            	    
			            	    // Every other field type receives the column as a String; a setter
			            	    // with a different parameter type makes invoke throw, and the
			            	    // catch below logs it.
			            	    method.invoke(result, c.getString(columnIndex));
		            	    } catch (Exception e) {
								Log.e(TAG, _name+"="+e.getMessage());
		            	    	e.printStackTrace();
		            	    }
		            	}
                }
            }
        }
    	
    	return result;
	}

	public void add(SQLiteDatabase db, Object model) {
	    add(db, model, "");
	}
	
	/**
	 * Builds one column name and one ? per annotated field, so fields id and name give "insert
	 * into T(id,name) values (?,?)". All values are bound as strings, and SQLite converts them
	 * according to column affinity. The table name is resolved inside the loop only when none is
	 * given.
	 */
	public void add(SQLiteDatabase db, Object model, String tableName) {
		Class<?> clazz = model.getClass();
		
		List<String> keys = new ArrayList<String>();
		List<String> vals = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		
        for (Field field : clazz.getDeclaredFields()) {
        	if(field.isAnnotationPresent(DbColumn.class)){
        		String _name = getColumnName(field);
        		keys.add(_name);
	        		vals.add("?");
	        		values.add(getFieldValue(field,model));
        		
        		if(TextUtils.isEmpty(tableName)){
	        		DbTable ti = clazz.getAnnotation(DbTable.class);
	        		tableName = ti == null ? clazz.getSimpleName() : ti.value();
        		}
        	}
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ");
        sb.append(tableName);
        sb.append("(");
        sb.append(TextUtils.join(",", keys.toArray()));
        sb.append(") values (");
        sb.append(TextUtils.join(",", vals.toArray()));
        sb.append(")");
        
        Log.d(TAG,sb.toString());
        Log.d(TAG,TextUtils.join(",", values.toArray()));
        
        try {
			// A failed insert is only printed, so callers cannot tell whether the row was written.
			db.execSQL(sb.toString(), values.toArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens private fields with setAccessible and turns them into bind strings: null becomes "", a
	 * Date becomes its milliseconds (new Date(1000) gives "1000"), booleans become "1" or "0", a
	 * JSONObject becomes its text and anything else uses toString. A reflection error leaves the
	 * result "".
	 */
	private String getFieldValue(Field field,Object model){
		String result = "";
		
		field.setAccessible(true);
		
		Class<?> t = field.getType();
		try {
			if(t == Date.class){
				Date dt = (Date) field.get(model);
				if(dt == null){
					result = "";
				}else{
					result = String.valueOf(dt.getTime());
				}
			}else if(t == boolean.class || t ==Boolean.class){
				// works for both the primitive and the wrapper type
				result = Boolean.TRUE.equals(field.get(model)) ? "1" :"0";
			}else if(t == JSONObject.class){
				JSONObject json = (JSONObject) field.get(model);
				if(json != null){
					result = json.toString();
				}else{
					result = "";
				}
			}else {
				if(field.get(model) == null){
					result = "";
				}else{
					result = field.get(model).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void update(SQLiteDatabase db, Object model, String fields, String reject, String condition, String... param) {
		update(db, "", model, fields, reject, condition, param);
	}
	
	/**
	 * A null pattern turns that filter off. Matching uses find, so a pattern can match part of a
	 * field name. A primary-key field that passes the filters is left out of SET and kept for the
	 * WHERE clause. Values bind in order: first the SET values, then either the key value or the
	 * caller's params.
	 */
	public void update(SQLiteDatabase db, String tableName, Object model, String fields, String reject, String condition, String... param) {
		Class<?> clazz = model.getClass();
		
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		Pattern _fields = RegExp.GetFieldRegex(fields);
		Pattern _reject = RegExp.GetFieldRegex(reject);
		
		Field PrimaryKey = null;
		
        for (Field field : clazz.getDeclaredFields()) {
        	if(					field.isAnnotationPresent(DbColumn.class)				//数据库列
        			&& 			(_fields == null || _fields.matcher(field.getName()).find())	//符合需要更新的字段
        			&&( 		_reject == null || !_reject.matcher(field.getName()).find())	//拒绝更新的字段
        			)
        	{							
        		DbColumn di = field.getAnnotation(DbColumn.class);
        		if(di.IsPrimaryKey()){
        			PrimaryKey = field;
        		}else{
        			String _name = getColumnName(field);
	        		keys.add(_name+"=?");
	        		values.add(getFieldValue(field,model));
        		
        			// The table name is resolved only once a non-key field has been added.
        			if(TextUtils.isEmpty(tableName)){
		        		DbTable ti = clazz.getAnnotation(DbTable.class);
		        		tableName = ti == null ? clazz.getSimpleName() : ti.value();
	        		}
        		}
        	}
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET ");
        sb.append(TextUtils.join(",", keys.toArray()));
        
        // With no condition, the key found among the filtered fields is used first; otherwise
        // getPrimaryKey searches every declared field of the model.
        if(TextUtils.isEmpty(condition)){
        	if(PrimaryKey == null){
        		PrimaryKey = getPrimaryKey(model);
        	}
        	
        	if(PrimaryKey!=null){
	        	sb.append(" WHERE ");
	        	sb.append(getColumnName(PrimaryKey));
	        	sb.append("=?");
	        	values.add(getFieldValue(PrimaryKey, model));
        	}else{
        		// 没有条件也没有主键时不更新，以免改写整张表
        		return;
        	}
        }else{
        	sb.append(" WHERE ");
        	sb.append(condition);
        	for (String s : param) {
				values.add(s);
			}
        }
        
        Log.d(TAG,sb.toString());
        Log.d(TAG,TextUtils.join(",", values.toArray()));
        
        try {
			db.execSQL(sb.toString(), values.toArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first declared field marked IsPrimaryKey, or null if none; only the model's own
	 * class is searched.
	 */
	public Field getPrimaryKey(Object model) {
		Field PrimaryKey = null;
		Class<?> _class = model.getClass();
		for (Field item : _class.getDeclaredFields()) {
        	DbColumn di = item.getAnnotation(DbColumn.class);
        	if(di != null && di.IsPrimaryKey()){
        		PrimaryKey = item;
        		break;
        	}
        }
		return PrimaryKey;
	}
	
	/**
	 * A String field with length 50 gives "varchar(50)". An identity column becomes "integer", and
	 * with a primary key "integer PRIMARY KEY", which SQLite treats as an alias of the rowid.
	 */
	public String getType(Field field){
		DbColumn di = field.getAnnotation(DbColumn.class);
		String type = TYPES.get(field.getType());
		
		if(type != null && type.equals("varchar") && di.length()>0){
			type += "("+di.length()+")";
		}
		
		if(di.IsIdentity()){ //Identity 必须是自增列
			type = "integer";
		}
		if(di.IsPrimaryKey()){
			type += " PRIMARY KEY";
		}
		
		return type;
	}

	/**
	 * A missing table is created directly. An existing one is rebuilt: a temp table is created,
	 * the columns that both layouts share are copied, the old table is dropped and the temp table
	 * is renamed. All steps run in one transaction, so a failure leaves the old table untouched.
	 * Columns no longer in the class lose their data, and new columns start empty.
	 */
	public boolean CreateTable(SQLiteDatabase db, Class<?> model, String TableName){
		List<String> list = new ArrayList<String>();
		
		if(TextUtils.isEmpty(TableName)){
    		DbTable ti = model.getAnnotation(DbTable.class);
    		TableName = ti == null ? model.getSimpleName() : ti.value();
		}
		
		// Reads the existing columns before any change, so the copy step knows which columns both
		// layouts share.
		List<String> columns = getColumnNames(db, TableName);
		List<String> IntoNames = new ArrayList<String>();
		
		for(Field item : model.getDeclaredFields()){
			if(item.isAnnotationPresent(DbColumn.class)){
				String _name = getColumnName(item);
				list.add(_name+" "+getType(item));
				
				if(columns.contains(_name)){
					// Square brackets quote the identifier, so names that clash with SQL keywords
					// still work.
					IntoNames.add(String.format("[%1$s]", _name));
				}
			}
		}
		
		boolean _exists = TableExists(db,TableName);
		String tmp = TableName;
		if(_exists){
			// The millisecond suffix gives each rebuild its own temp table name.
			tmp = "Temp_"+System.currentTimeMillis();
		}
		
		List<String> sql = new ArrayList<String>();
		
		sql.add(String.format("Create TABLE [%1$s] (%2$s)", tmp,TextUtils.join(",", list.toArray())));
		if(_exists){
			// Only the copy step depends on this check; the drop and rename always run, so with no
			// shared columns the old rows are discarded.
			if(IntoNames.size() > 0)
			sql.add(String.format("Insert Into [%1$s] (%2$s) Select %2$s From [%3$s]", tmp,TextUtils.join(",", IntoNames.toArray()),TableName));
			sql.add(String.format("Drop Table [%1$s]", TableName));
			sql.add(String.format("Alter Table [%2$s] Rename To [%1$s]", TableName,tmp));
		}
		
		try {
			db.beginTransaction();
			for(String _sql : sql){
				Log.d(TAG,_sql);
				db.execSQL(_sql);
			}
			// endTransaction commits only when this call has been reached; otherwise it rolls
			// back.
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {//事务发生错误，回滚事务
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
		return false;
	}
	
	public List<String> getColumnNames(SQLiteDatabase db, String TableName){
		List<String> result=new ArrayList<String>();
		
		if(!TableExists(db,TableName)){
			return result;
		}
		
		Cursor c = db.rawQuery(String.format("PRAGMA table_info('%1$s')",TableName), null);
		while(c.moveToNext()){
			result.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		
		return result;
	}
	
	 /**
	  * Looks the table up in sqlite_master with the name bound as a parameter.
	  */
	 public boolean TableExists(SQLiteDatabase db,String TableName){
		 String sql = "select * from sqlite_master where type='table' and name=?";
		 Cursor c = db.rawQuery(sql, new String[]{TableName});
		 boolean b = c.getCount() > 0;
		 c.close();
		 return b;
	 }
	
	/**
	 * Locks on the Class object passed in, so calls with the same class run one at a time while
	 * calls with different classes do not block each other. Falls back to a readable database if a
	 * writable one cannot be opened, and may still return null.
	 */
	public SQLiteDatabase get(Class<?> clazz){
		synchronized (clazz) {
			SQLiteDatabase db = null;
			try {
				db = super.getWritableDatabase();
			}catch (Exception e) {
			    e.printStackTrace();
			}
			if(db == null){
				try {
				    db = super.getReadableDatabase();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
			
			return db;
		}
	}
	
	/**
	 * The condition is inserted as written after WHERE and must not be empty. Every matching row
	 * is bound in turn, so the result is the last row, or null when no row matches.
	 */
	public <T> T get(SQLiteDatabase db,Class<T> clazz,String tableName,String condition,String... param){
		String sql = ("SELECT * FROM ["+tableName+"] WHERE "+condition);
		T o = null;
		Cursor c = db.rawQuery(sql.toString(), param);
		
		while(c.moveToNext()){
			o = DataBind(clazz,c);
		}
		
		c.close();
		
		return o;
	}
}
