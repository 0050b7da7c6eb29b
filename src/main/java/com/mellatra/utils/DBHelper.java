/*
 * Wraps an SQLite database for reflection-based storage: it creates or reshapes a table from a
 * class's FieldInfo-annotated fields, inserts and updates rows built from an object's field
 * values, and copies cursor columns back into fields. A DataInfo table keeps per-table version,
 * paging and hash data; every DataInfo method first rebuilds that table to the current column set.
 * Each public operation opens the database through get() and closes it in its own finally block,
 * so calls do not share an open handle. Field values are written as strings, and DataBind reverses
 * the same encodings.
 */
package com.mellatra.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.model.EDataInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Needed only by OpenRawDB, which reads a raw resource through the context's resources.
     */
    private Context mContext;

    /**
     * 构造函数
     *
     * @param context
     * @param name
     * @param factory
     * @param version
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * Nothing is created here; tables are built on demand by CreateTable and MakeDataInfoTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Left empty, so a version bump changes no schema here; CreateTable reshapes a table whenever
     * it is called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 获取数据表版本
     *
     * @param TableName
     * @return
     */
    public int GetVersion(String TableName) {
        // Stays -1 when the table has no DataInfo row, which SetVersion reads as "insert a new
        // row".
        int _result = -1;
        // Rebuilds DataInfo first, and that call closes its own handle, so a fresh one is opened
        // on the next line.
        MakeDataInfoTable();
        SQLiteDatabase db = get();
        try {
            String _sql = "SELECT * FROM DataInfo WHERE [TableName]=?";
            Cursor c = db.rawQuery(_sql, new String[]{TableName});
            // Only the first matching row is read if several share the name.
            if (c.moveToNext()) {
                _result = c.getInt(c.getColumnIndex("Version"));
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return _result;
    }

    /**
     * 更新版本
     *
     * @param TableName
     * @param Version
     */
    public void SetVersion(String TableName, int Version) {
        // GetVersion runs MakeDataInfoTable again, so the table is rebuilt twice per call.
        MakeDataInfoTable();
        Helper.Debug(TAG, String.format("\u66f4\u65b0\u7248\u672c %1$s Version:%2$d", TableName, Version));
        // Read before get() opens a new handle, because GetVersion closes the one it opened.
        int _ver = GetVersion(TableName);
        SQLiteDatabase db = get();
        try {
            // A version of -1 means no row exists yet; any other value, including 0, leads to an
            // update of the existing row.
            if (_ver < 0) {
                db.execSQL("INSERT INTO [DataInfo](TableName,Version)VALUES(?,?)", new String[]{TableName, String.valueOf(Version)});
            } else {
                db.execSQL("UPDATE [DataInfo] SET [Version]=? WHERE TableName=?", new String[]{String.valueOf(Version), TableName});
            }
        } catch (Exception ex) {
            Helper.Debug(TAG, ex.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * 创建数据表版本信息表
     */
    private void MakeDataInfoTable() {
        SQLiteDatabase db = get();
        // Checked before the transaction starts, because the rebuild branch needs to know whether
        // an old table exists to copy from.
        Boolean _exists = TableExists(db, "DataInfo");
        try {
            db.beginTransaction();
            if (_exists) {
                // HashCode is copied only when the old table already has that column; an older
                // table without it gets nulls in the new HashCode column.
                String _hash = getColumnNames(db, "DataInfo").contains("HashCode") ? ",[HashCode]" : "";
                // When the table exists, it is recreated under a fixed temporary name with the
                // full current column set, then copied, dropped and renamed. This brings an older
                // layout up to date on every call. Columns outside the listed set are not carried
                // over.
                db.execSQL("Create  TABLE [Temp_986058118]([TableName] nvarchar(50),[RecordCount] int,[CurrentPage] int,[PageSize] int,[PageCount] int,[Updated] DATETIME DEFAULT CURRENT_TIMESTAMP,[Version] int,[HashCode] nvarchar(32));");
                db.execSQL("Insert Into [Temp_986058118] ([TableName],[RecordCount],[CurrentPage],[PageSize],[PageCount],[Updated],[Version]" + _hash + ") Select [TableName],[RecordCount],[CurrentPage],[PageSize],[PageCount],[Updated],[Version]" + _hash + " From [DataInfo];");
                db.execSQL("Drop Table [DataInfo];");
                db.execSQL("Alter Table [Temp_986058118] Rename To [DataInfo];");
            } else {
                db.execSQL("Create  TABLE [DataInfo]([TableName] nvarchar(50),[RecordCount] int,[CurrentPage] int,[PageSize] int,[PageCount] int,[Updated] DATETIME DEFAULT CURRENT_TIMESTAMP,[Version] int,[HashCode] nvarchar(32));");
            }
            // Without this, endTransaction rolls back, and a failed rebuild leaves the old
            // DataInfo table in place.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 读取数据包版本信息
     *
     * @param TableName
     * @return
     */
    public EDataInfo getDataInfo(String TableName) {
        // Stays null when no row matches, and setDataInfo uses that to choose between insert and
        // update.
        EDataInfo _result = null;
        MakeDataInfoTable();
        SQLiteDatabase db = get();
        try {
            String sql = "SELECT * FROM [DataInfo] WHERE [TableName]=?";
            Cursor c = db.rawQuery(sql, new String[]{TableName});
            // Reads each column by name, so the column order in the rebuilt table does not matter.
            if (c.moveToNext()) {
                _result = new EDataInfo();
                _result.RecordCount = c.getInt(c
                        .getColumnIndex("RecordCount"));
                _result.Version = c.getInt(c.getColumnIndex("Version"));
                _result.CurrentPage = c
                        .getInt(c.getColumnIndex("CurrentPage"));
                _result.PageSize = c.getInt(c.getColumnIndex("PageSize"));
                _result.PageCount = c.getInt(c.getColumnIndex("PageCount"));
                _result.Updated = c.getString(c.getColumnIndex("Updated"));
                _result.TableName = c.getString(c
                        .getColumnIndex("TableName"));
                _result.HashCode = c.getString(c.getColumnIndex("HashCode"));
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return _result;
    }

    /**
     * 设置DataInfo
     *
     * @param model
     */
    public void setDataInfo(EDataInfo model) {
        Helper.Debug(TAG, String.format("setDataInfo %1$s Version:%2$d", model.TableName, model.Version));
        // The lookup rebuilds DataInfo and closes its handle before this method opens its own.
        EDataInfo _tmp = getDataInfo(model.TableName);
        SQLiteDatabase db = get();
        try {
            if (_tmp == null) {
                // An insert stores every field, including Version and HashCode.
                db.execSQL("INSERT INTO [DataInfo](TableName,Version,RecordCount,CurrentPage,PageSize,PageCount,HashCode)VALUES(?,?,?,?,?,?,?)",
                        new String[]{
                                model.TableName,
                                String.valueOf(model.Version),
                                String.valueOf(model.RecordCount),
                                String.valueOf(model.CurrentPage),
                                String.valueOf(model.PageSize),
                                String.valueOf(model.PageCount),
                                model.HashCode
                        });
            } else {
                // An update matched by TableName changes paging data and HashCode but leaves
                // Version as it is. Version is changed only through SetVersion.
                db.execSQL("UPDATE [DataInfo] SET [RecordCount]=?,[CurrentPage]=?,[PageSize]=?,[PageCount]=?,[HashCode]=? WHERE TableName=?",
                        new String[]{String.valueOf(model.RecordCount),
                                String.valueOf(model.CurrentPage),
                                String.valueOf(model.PageSize),
                                String.valueOf(model.PageCount),
                                model.HashCode,
                                model.TableName
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * 根据HashCode获取EDataInfo
     *
     * @param HashCode
     * @return
     */
    public EDataInfo getDataInfoByHashCode(String HashCode) {
        EDataInfo _result = null;
        MakeDataInfoTable();
        SQLiteDatabase db = get();
        try {
            String sql = "SELECT * FROM [DataInfo] WHERE [HashCode]=?";
            Cursor c = db.rawQuery(sql, new String[]{HashCode});
            if (c.moveToNext()) {
                // Builds the result from the current cursor row through EDataInfo's cursor
                // constructor, unlike getDataInfo, which reads the columns one by one.
                _result = new EDataInfo(c);
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return _result;
    }

    /**
     * 设置EDataInfo
     *
     * @param model
     */
    public void setDataInfoByHashCode(EDataInfo model) {
        // Rows are keyed by HashCode here instead of TableName, so two hashes under one table name
        // become two rows.
        EDataInfo _tmp = getDataInfoByHashCode(model.HashCode);
        SQLiteDatabase db = get();
        try {
            if (_tmp == null) {
                db.execSQL("INSERT INTO [DataInfo](TableName,Version,RecordCount,CurrentPage,PageSize,PageCount,HashCode)VALUES(?,?,?,?,?,?,?)",
                        new String[]{
                                model.TableName,
                                String.valueOf(model.Version),
                                String.valueOf(model.RecordCount),
                                String.valueOf(model.CurrentPage),
                                String.valueOf(model.PageSize),
                                String.valueOf(model.PageCount),
                                model.HashCode
                        });
            } else {
                // An update keyed by HashCode changes only the four paging counts. TableName and
                // Version keep their stored values.
                db.execSQL("UPDATE [DataInfo] SET [RecordCount]=?,[CurrentPage]=?,[PageSize]=?,[PageCount]=? WHERE HashCode=?",
                        new String[]{String.valueOf(model.RecordCount),
                                String.valueOf(model.CurrentPage),
                                String.valueOf(model.PageSize),
                                String.valueOf(model.PageCount),
                                model.HashCode
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * 得到可操作数据库,先尝试读写,再尝试只读
     *
     * @return
     */
    public SQLiteDatabase get() {
        // Locks on the class, so concurrent callers across all DBHelper instances open the
        // database one at a time.
        synchronized (DBHelper.class) {
            SQLiteDatabase db = null;
            try {
                db = super.getWritableDatabase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Falls back to a read-only handle when a writable one cannot be opened. It returns
            // null if both attempts fail, and callers then fail on the first use.
            if (db == null) {
                try {
                    db = super.getReadableDatabase();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return db;
        }
    }

    /**
     * Size in bytes of the copy buffer used by OpenRawDB.
     */
    private final int BUFFER_SIZE = 400000;

    /**
     * 打开数据包,先删除旧文件,再从资源拷贝数据文件
     *
     * @param dbFile
     * @param RawID
     * @return
     */
    public SQLiteDatabase OpenRawDB(String dbFile, int RawID) {
        File file = new File(dbFile);
        // Removes any earlier copy, so the resource is normally copied fresh and earlier changes
        // to the file are discarded.
        file.delete();
        if (!file.exists()) {
            InputStream stream = mContext.getResources().openRawResource(RawID);
            try {
                FileOutputStream outputStream = new FileOutputStream(dbFile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // read returns -1 at end of stream, which ends the loop; a 0-byte read would also
                // end it.
                while ((count = stream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.close();
                stream.close();
                // Opens the copied file directly, outside SQLiteOpenHelper's version handling.
                return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns null when the output file cannot be created or the copy fails.
            return null;
        } else {
            // Reached only when the file still exists after delete, for example when deletion did
            // not succeed.
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        }
    }

    /**
     * 以AND方式连接SQL条件
     *
     * @param ConditionStr 条件字符串
     * @param NewCondition 新的条件字符
     * @return
     */
    public static String JoinSqlCondition(String ConditionStr,
                                          String NewCondition) {
        // Uses 0 as the mode, so the two conditions are joined with AND.
        return JoinSqlCondition(ConditionStr, NewCondition, 0);
    }

    /**
     * 联接条件
     *
     * @param ConditionStr 原条件字符串
     * @param NewCondition 新的条件
     * @param Conditions   方式,0为AND,其它为OR
     * @return
     */
    public static String JoinSqlCondition(String ConditionStr,
                                          String NewCondition, int Conditions) {
        // An empty current condition returns NewCondition unchanged, even if it is null or empty.
        // Example: ("", "b=2") gives "b=2".
        if (TextUtils.isEmpty(ConditionStr)) {
            ConditionStr = NewCondition;
        } else {
            // An empty new condition leaves the current one as it is. Example: ("a=1", "b=2", 0)
            // gives "a=1 and b=2", and mode 1 gives "a=1 or b=2". No parentheses are added, so
            // mixed AND/OR chains follow SQL precedence.
            if (!TextUtils.isEmpty(NewCondition)) {
                if (Conditions == 0) {
                    ConditionStr += " and " + NewCondition;
                } else {
                    ConditionStr += " or " + NewCondition;
                }
            }
        }
        return ConditionStr;
    }

    /**
     * 定义支持类型
     */
    public static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();

    static {
        // Maps a Java field type to the column type used by getType. Booleans become int because
        // they are stored as 1 or 0, and Date becomes long because it is stored as epoch
        // milliseconds.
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
        // Date columns are written and read as epoch milliseconds by CreateItem, UpdateItem and
        // DataBind.
        TYPES.put(Date.class, "long");
        // JSON objects are stored as their text form.
        TYPES.put(JSONObject.class,"varchar");

    }

    /**
     * 根据字段信息获取类型
     *
     * @param field
     * @return
     */
    public String getType(Field field) {
        // The field must carry FieldInfo; CreateTable only passes annotated fields.
        FieldInfo di = field.getAnnotation(FieldInfo.class);
        // A type that TYPES does not list gives null here.
        String type = TYPES.get(field.getType());
        Helper.Debug(TAG, field.getType().getName());
        // Only varchar gets a length. Example: a String field with Length 20 becomes
        // "varchar(20)", and with Length 0 it stays "varchar".
        if (type != null && type.equals("varchar")) {
            if (di.Length() > 0) {
                type += "(" + di.Length() + ")";
            }
        }
        // An identity field becomes "integer" whatever its Java type. Together with the next step,
        // an identity primary key becomes "integer PRIMARY KEY", which SQLite fills in
        // automatically on insert.
        if (di.IsIdentity() == FieldInfo.Boolean.TRUE) {
            type = "integer";
        }
        if (di.IsPrimaryKey() == FieldInfo.Boolean.TRUE) {
            type += " PRIMARY KEY";
        }
        return type;
    }

    /**
     * 根据类型创建表
     *
     * @param model
     * @return 是否成功
     */
    public boolean CreateTable(Class<?> model) {
        // An empty name makes the overload take the name from TableInfo or the class's simple
        // name.
        return CreateTable(model, "");
    }

    /**
     * 根据类型创建表,表已存在时保留原有字段数据
     *
     * @param model
     * @param TableName
     * @return 是否成功
     */
    public boolean CreateTable(Class<?> model, String TableName) {
        List<String> sql_field = new ArrayList<String>();
        // Uses the TableInfo annotation's value when present, otherwise the class's simple name.
        if (TextUtils.isEmpty(TableName)) {
            TableInfo ti = model.getAnnotation(TableInfo.class);
            if (ti == null) {
                TableName = model.getSimpleName();
            } else {
                TableName = ti.value();
            }
        }
        SQLiteDatabase db = get();
        // Returns an empty list when the table does not exist yet, so no columns count as shared
        // on a first creation.
        List<String> _cols = getColumnNames(db, TableName);
        List<String> _cols2 = new ArrayList<String>();
        // Only FieldInfo-annotated fields become columns, in declared-field order. A shared column
        // is one whose name matches a field exactly.
        for (Field item : model.getDeclaredFields()) {
            if (item.isAnnotationPresent(FieldInfo.class)) {
                // Shared names are wrapped in brackets so they can be quoted in the copy
                // statement.
                String _name = item.getName().intern();
                sql_field.add(_name + " " + getType(item));
                if (_cols.contains(_name)) {
                    _cols2.add(String.format("[%1$s]", _name));
                }
            }
        }
        Boolean _exists = TableExists(db, TableName);
        String tmp = TableName;
        if (_exists) {
            // An existing table is rebuilt under a timestamped temporary name and then renamed.
            // Columns no longer declared are dropped with their data, and new columns start as
            // null in copied rows.
            tmp = "Temp_" + System.currentTimeMillis();
        }
        List<String> sql = new ArrayList<String>();
        sql.add(String.format("Create TABLE [%1$s] (%2$s)", tmp,
                TextUtils.join(",", sql_field.toArray())));
        // The copy runs only when at least one column is shared. The drop and rename always run.
        if (_exists) {
            if (_cols2.size() > 0) {
                sql.add(String.format(
                        "Insert Into [%1$s] (%2$s) Select %2$s From [%3$s]", tmp,
                        TextUtils.join(",", _cols2.toArray()), TableName));
            }
            sql.add(String.format("Drop Table [%1$s]", TableName));
            sql.add(String.format("Alter Table [%2$s] Rename To [%1$s]",
                    TableName, tmp));
        }
        try {
            // All statements run in one transaction, so a failure at any step leaves the original
            // table unchanged and returns false.
            db.beginTransaction();
            for (String _sql : sql) {
                db.execSQL(_sql);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 根据表名获取表字段
     *
     * @param TableName
     * @return
     */
    public List<String> getColumnNames(SQLiteDatabase db, String TableName) {
        List<String> _result = new ArrayList<String>();
        if (TableExists(db, TableName)) {
            Cursor c = db.rawQuery(String.format("PRAGMA table_info('%1$s')",
                    TableName), null);
            while (c.moveToNext()) {
                _result.add(c.getString(c.getColumnIndex("name")));
            }
            c.close();
        } else {
            // A missing table is logged and gives an empty list rather than an error.
            Helper.Debug(TAG, TableName + " \u4e0d\u5b58\u5728");
        }
        return _result;
    }

    /**
     * 检查表是否存在
     *
     * @param db
     * @return
     */
    public boolean TableExists(SQLiteDatabase db, String TableName) {
        String _sql = "select * from sqlite_master where type='table' and name=?";
        Cursor c = db.rawQuery(_sql, new String[]{TableName});
        // True when sqlite_master holds a row of type table with exactly this name.
        boolean _result = c.getCount() > 0;
        c.close();
        return _result;
    }

    /**
     * 更新对象记录
     *
     * @param model     实体对象
     * @param Condition 条件,不填默认根据主键更新,条件表达式使用?,多个参数使用逗号,不要Where
     * @param Fields    RegExp表达式,找到字段更新
     * @param Reject    RegExp表达式,找到不更新
     * @return
     */
    public int UpdateItem(Object model, String Condition, String Fields,
                          String Reject) {
        // An empty table name means the name is taken from the model's class, and no extra
        // condition parameters are passed.
        return UpdateItem("", model, Condition, Fields, Reject);
    }

    /**
     * 获取实体类主键
     *
     * @param model
     * @return
     */
    public Field getPrimaryKey(Object model) {
        Helper.Debug(TAG, "\u6b63\u5728\u67e5\u627e\u4e3b\u952e");
        Field _pkey = null;
        Class<?> _class = model.getClass();
        // Returns the first declared field marked as primary key, or null when there is none.
        for (Field item : _class.getDeclaredFields()) {
            FieldInfo di = item.getAnnotation(FieldInfo.class);
            if (di != null && di.IsPrimaryKey() == FieldInfo.Boolean.TRUE) {
                _pkey = item;
                break;
            }
        }
        return _pkey;
    }

    /**
     * 更新对象记录
     *
     * @param TableName 表名
     * @param model     实体对象
     * @param Condition 条件,不填默认根据主键更新,条件表达式使用?,多个参数使用逗号,不要Where
     * @param Fields    RegExp表达式,找到字段更新
     * @param Reject    RegExp表达式,找到不更新
     * @return
     */
    public int UpdateItem(String TableName, Object model, String Condition,
                          String Fields, String Reject) {
        // Passes no parameter list, so a non-empty Condition must not contain ? placeholders.
        return UpdateItem(TableName, model, Condition, null, Fields, Reject);
    }

    /**
     * 更新对象记录
     *
     * @param TableName 表名
     * @param model     实体对象
     * @param Condition 条件,不填默认根据主键更新
     * @param param     参数
     * @param Fields    RegExp表达式,找到字段更新
     * @param Reject    RegExp表达式,找到不更新
     * @return
     */
    public int UpdateItem(String TableName, Object model, String Condition,
                          List<String> param, String Fields, String Reject) {
        Class<?> _class = model.getClass();
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        // A null pattern means no filter. Fields limits the update to matching field names, and
        // Reject then removes matches. Example: Fields "Name|Age" with Reject "Age" updates only
        // Name.
        Pattern fields = RegExp.GetFieldRegex(Fields);
        Pattern reject = RegExp.GetFieldRegex(Reject);
        Field _pkey = null;
        for (Field item : _class.getDeclaredFields()) {
            FieldInfo di = item.getAnnotation(FieldInfo.class);
            // The primary key is found before the FieldInfo and filter checks, so it can serve in
            // the WHERE clause even when it is not in the SET list.
            if (di != null && di.IsPrimaryKey() == FieldInfo.Boolean.TRUE) {
                _pkey = item;
            }
            String name = item.getName();
            if (!item.isAnnotationPresent(FieldInfo.class)) {
                continue;
            }
            if (fields == null || fields.matcher(name).find()) {
                if (reject == null || !reject.matcher(name).find()) {
                    try {
                        Class<?> _type = item.getType();
                        // Each value is encoded the same way CreateItem does it. A Date becomes
                        // epoch milliseconds or "" when null, a boolean becomes "1" or "0", a JSON
                        // object becomes its text, and any other type uses toString, or "" for
                        // null.
                        if (_type == Date.class) {
                            Date dt = (Date) item.get(model);
                            values.add(dt == null ? "" : String.valueOf(dt.getTime()));
                        } else if (_type == boolean.class) {
                            values.add(item.getBoolean(model) == true ? "1" : "0");
                        }else if(_type == JSONObject.class){
                            JSONObject json =(JSONObject)item.get(model);
                            values.add(json!=null?json.toString():"");
                        } else {
                            values.add(item.get(model) == null ? "" : item
                                    .get(model).toString());
                        }
                        // The key is added after its value, so a field whose read fails adds
                        // neither, and the keys and values lists stay in step.
                        keys.add(name + "=?");
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (TextUtils.isEmpty(TableName)) {
            // 获取表名
            TableInfo ti = _class.getAnnotation(TableInfo.class);
            if (ti == null) {
                TableName = _class.getSimpleName();
            } else {
                TableName = ti.value();
            }
        }
        // The bound values follow the SET order, and any WHERE values are appended after them to
        // match the placeholders.
        String Sql = String.format("UPDATE [%1$s] SET %2$s ", TableName,
                TextUtils.join(",", keys.toArray()));
        // Without a Condition the update is keyed by the primary key's current value. Without a
        // primary key no WHERE clause is added and the statement applies to every row.
        if (TextUtils.isEmpty(Condition)) {
            if (_pkey == null) {
                _pkey = getPrimaryKey(model);
            }
            if (_pkey != null) {
                Sql += " WHERE " + _pkey.getName() + "=?";
                try {
                    Object o = _pkey.get(model);
                    values.add(o == null ? "" : o.toString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A caller's condition is appended as raw SQL without "WHERE". Its placeholders take
            // the values in param, in order.
            Sql += " WHERE " + Condition;
            if (param != null) {
                values.addAll(param);
            }
        }
        // When no field passed the filters nothing is executed, and the method still returns 1. It
        // returns 0 only when execSQL throws.
        if (keys.size() > 0) {
            SQLiteDatabase db = get();
            try {
                db.execSQL(Sql, values.toArray());
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            } finally {
                db.close();
            }
        }
        return 1;
    }

    /**
     * 添加对象记录
     *
     * @param model 实体对象
     * @return
     */
    public int CreateItem(Object model) {
        return CreateItem("", model);
    }

    /**
     * 添加对象记录
     *
     * @param TableName 表名
     * @param model     实体对象
     * @return
     */
    public int CreateItem(String TableName, Object model) {
        try {
            List<String> keys = new ArrayList<String>();
            List<String> vals = new ArrayList<String>();
            List<String> values = new ArrayList<String>();
            Helper.Debug(TAG, "\u5f00\u59cb\u6dfb\u52a0");
            Class<?> _class = model.getClass();
            for (Field item : _class.getDeclaredFields()) {
                FieldInfo di = item.getAnnotation(FieldInfo.class);
                if (di == null) {
                    continue;
                }
                // Identity fields are left out so SQLite assigns them. Example: with fields Id
                // (identity), Name and Age, the statement is "insert into T (Name,Age) values
                // (?,?)".
                if (di.IsIdentity() != FieldInfo.Boolean.TRUE) {
                    try {
                        Class<?> _type = item.getType();
                        if (_type == Date.class) {
                            Date dt = (Date) item.get(model);
                            values.add(dt == null ? "" : String.valueOf(dt.getTime()));
                        } else if (_type == boolean.class) {
                            values.add(item.getBoolean(model) == true ? "1" : "0");
                        }else if(_type == JSONObject.class){
                            JSONObject json =(JSONObject)item.get(model);
                            values.add(json!=null?json.toString():"");
                        } else {
                            values.add(item.get(model) == null ? "" : item
                                    .get(model).toString());
                        }
                        // Column names and placeholders are added only after a value is read, so
                        // the three lists stay the same length when a field fails to read.
                        keys.add(item.getName());
                        vals.add("?");
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                }
            }
            if (TextUtils.isEmpty(TableName)) {
                // 获取表名
                TableInfo ti = _class.getAnnotation(TableInfo.class);
                if (ti == null) {
                    TableName = _class.getSimpleName();
                } else {
                    TableName = ti.value();
                }
            }
            // Unlike UpdateItem, the table name is not wrapped in brackets here.
            String Sql = String.format("insert into %1$s (%2$s) values (%3$s)",
                    TableName, TextUtils.join(",", keys.toArray()),
                    TextUtils.join(",", vals.toArray()));
            SQLiteDatabase db = get();
            try {
                db.execSQL(Sql, values.toArray());
                // Returns 1 after a successful insert, and 0 when building or executing the
                // statement throws.
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.close();
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
        return 0;
    }

    /**
     * 将数据库数据绑定至对象
     *
     * @param model
     * @param c
     * @param Fields
     * @return
     */
    public static Object DataBind(Object model, Cursor c, String Fields) {
        // A null pattern binds every annotated field; otherwise only field names the pattern finds
        // are filled.
        Pattern _fields = RegExp.GetFieldRegex(Fields);
        Class<?> _class = model.getClass();
        // 遍历类属性
        for (Field item : _class.getDeclaredFields()) {
            if (!item.isAnnotationPresent(FieldInfo.class)) {
                continue;
            }
            String name = item.getName();
            if (_fields == null || _fields.matcher(name).find()) {
                // Columns are matched by field name. A field with no matching column in the cursor
                // is left unchanged.
                int index = c.getColumnIndex(name);
                if (index >= 0) {
                    Object _value = null;
                    Class<?> _type = item.getType();
                    // Made accessible so private fields can be written, unlike the reads in
                    // CreateItem and UpdateItem.
                    item.setAccessible(true);
                    try {
                        if (_type == Date.class) {
                            // An empty stored date (written as "") reads as 0 and leaves the field as it is.
                            if (c.getLong(index) > 0)
                                item.set(model, new Date(c.getLong(index)));
                        } else if (_type == Integer.class || _type == int.class) {
                            // Integers, longs, shorts, doubles and floats use the cursor's typed
                            // getters. A column stored as "" is read by SQLite's numeric
                            // conversion.
                            item.setInt(model, c.getInt(index));
                        } else if (_type == Long.class || _type == long.class) {
                            item.setLong(model, c.getLong(index));
                        } else if (_type == String.class) {
                            _value = c.getString(index);
                            item.set(model, _value);
                        } else if (_type == Boolean.class || _type == boolean.class) {
                            // Only a stored 1 gives true; 0, any other number or an empty value
                            // gives false.
                            item.setBoolean(model, (c.getInt(index) == 1) ? true
                                    : false);
                        } else if (_type == short.class) {
                            item.setShort(model, c.getShort(index));
                        } else if (_type == byte[].class) {
                            _value = c.getBlob(index);
                            item.set(model, _value);
                        } else if (_type == double.class) {
                            item.setDouble(model, c.getDouble(index));
                        } else if (_type == float.class) {
                            item.setFloat(model, c.getFloat(index));
                        } else {
                            // Any type not handled above, such as JSONObject, is set to null,
                            // because _value is still null at this point.
                            item.set(model, _value);
                        }
                    } catch (IllegalAccessException e) {
                        // A failure on one field is logged with the field's name, and binding
                        // continues with the next field.
                        Helper.Debug(TAG, name + "=" + e.getMessage());
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        Helper.Debug(TAG, name + "=" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returns the same instance it was given, now filled, so calls can be chained.
        return model;
    }
}
