/*
 * Stores column records in a local SQLite table named LawColumn inside Column.db and reads them
 * back as EColumn objects, usually through one shared instance. Most methods lock on dbHelper,
 * open db through OpenDB, run one query, then close the cursor and the connection, so a connection
 * lives only for a single call. Writes go through Insert, which calls Exists and then chooses
 * Update or Add. Insert(JSONArray) empties the table first, so a non-empty array replaces all
 * rows. Titles for ids that ColumnRelation maps to this table are cached in m_titles.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.mellatra.model.EColumn;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LawColumn {
    private Context mContext;
    private DBHelper dbHelper;
    private ColumnRelation columnRelation;
    private final String DATABASE_TABLE = "LawColumn";
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static LawColumn m_Instance = null;
    private SQLiteDatabase db;

    private String TAG = "Column";
    public LawColumn(Context context){
        mContext = context;
        dbHelper = new DBHelper(mContext, "Column.db", null, 2);
        columnRelation = new ColumnRelation(context);
        CreateTable();
    }
    public static LawColumn getInstance(Context context){
        if(m_Instance==null){
            m_Instance = new LawColumn(context);
        }
        return m_Instance;
    }
    /**
     * 创建数据表
     */
    public void CreateTable(){
        synchronized (dbHelper){
            try{
                // The table's schema version is stored through dbHelper; when it differs from 12
                // the table is rebuilt from EColumn. The version is recorded only if creation
                // succeeds, so a failed build is tried again on the next construction.
                int version=12;
                if(dbHelper.GetVersion(DATABASE_TABLE)!=version)
                {
                    if(dbHelper.CreateTable(EColumn.class,DATABASE_TABLE)){
                        dbHelper.SetVersion(DATABASE_TABLE,version); /* 设置版本*/
                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    public List<EColumn> getItems(int ParentID){
        synchronized (dbHelper){
        // Because CloseDB runs at the end, OpenDB finds db closed here and takes a fresh
        // connection from dbHelper.get().
        OpenDB();
        List<EColumn> list = new ArrayList<EColumn>();
        String Sql = "SELECT * FROM " + DATABASE_TABLE +"";
        // ParentID is an int, so it goes into the SQL text directly; only enabled rows are
        // returned, in ascending SortKey order.
        Sql +=" WHERE ParentID=" + ParentID;
        Sql += " AND Enabled=1 Order By SortKey asc";
        Cursor c = db.rawQuery(Sql, null);
        while (c.moveToNext()) {
            list.add(new EColumn(c));
        }
        c.close();
        CloseDB();
        return list;
        }
    }

    public List<EColumn> getItems(){
        synchronized (dbHelper){
        OpenDB();
        List<EColumn> list = new ArrayList<EColumn>();
        String Sql = "SELECT * FROM " + DATABASE_TABLE;
          Sql += " WHERE Enabled=1 Order By SortKey asc";
        Helper.Debug(TAG,Sql);
        Cursor c = db.rawQuery(Sql, null);
        while (c.moveToNext()) {
            list.add(new EColumn(c));
        }
        c.close();
        CloseDB();
        Helper.Debug(TAG,String.format("获取到 %1$d 条记录",list.size()));
        return list;
        }
    }
    /**
     * Keyed by the id given to getTitleByColumnID, not by the mapped LawColumn id; getTitle does
     * not read or fill it.
     */
    private LongSparseArray<String> m_titles = new LongSparseArray<String>();
    public String getTitle(int ColumnID)
    {
        EColumn model =getItem(ColumnID);
        return model==null?"":model.Title;
    }
    /**
     * 根据切片分类ID获取分类名称
     */
    public String getTitleByColumnID(int ColumnID)
    {
        // An empty default marks a miss, so a cached empty title is looked up again.
        String result = m_titles.get(ColumnID,"");
        if(TextUtils.isEmpty(result))
        {
            // ColumnRelation turns the caller's id into a LawColumn id before the table lookup.
            int cid = columnRelation.ColumnToLawColumn(ColumnID);
            EColumn model = getItem(cid);
            if(model!=null)
            {
                result = model.Title;
                m_titles.append(ColumnID,result);
            }
        }
        if(TextUtils.isEmpty(result))
        {
            // Fallback label meaning "other category"; it is not cached, so an unmatched id
            // queries the table on every call.
            result = "其他分类";//分类
        }
        return result;
    }
    public EColumn getItem(int ColumnID){
        synchronized (dbHelper){
            OpenDB();
            EColumn model = null;
            String Sql = "SELECT * FROM " + DATABASE_TABLE +" WHERE [ColumnID]=?";
            Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(ColumnID)});
            // The break keeps only the first matching row; with no match the method returns null.
            while (c.moveToNext()) {
                model = new EColumn(c);
                break;
            }
            c.close();
            CloseDB();
            return model;
        }
    }
    public void OpenDB(){
        if(db==null || db.isOpen() == false){
            db = dbHelper.get();
        }
    }
    public void CloseDB(){
        if(db!=null && db.isOpen() == true){
            db.close();
        }
    }
    /**
     * 是否存在该内容
     * @param ColumnID 内容ID
     * @return 是否存在
     */
    public boolean Exists(int ColumnID){
        synchronized (dbHelper){
            boolean b = false;
            OpenDB();
            String sql = "SELECT [ColumnID] FROM "+DATABASE_TABLE+" WHERE [ColumnID]=?";
            Cursor c = db.rawQuery(sql,new String[] { String.valueOf(ColumnID) });
            // The cursor's row count says whether any row has this ColumnID.
            int cnt = c.getCount();
            b = cnt > 0;
            c.close();
            CloseDB();
            return b;
        }
    }
    //添加
    public void Add(EColumn model){
        synchronized (dbHelper){
            // Unlike the query methods, this calls dbHelper directly without OpenDB or CloseDB,
            // but it still holds the dbHelper lock.
            dbHelper.CreateItem(DATABASE_TABLE,model);
        }
    }
    public void Update(EColumn model,String Condition,String Fields,String Reject){
        synchronized (dbHelper){
            // Condition, Fields and Reject go straight to dbHelper.UpdateItem; Update(model)
            // passes empty strings for all three.
            dbHelper.UpdateItem(DATABASE_TABLE,model,Condition,Fields,Reject);
        }
    }
    public void Update(EColumn model){
        Update(model,"","","");
    }
    public void Insert(EColumn model){
        Helper.Debug(TAG,"更新数据");
        // Uses ColumnID as the key: an existing row is updated, otherwise a new row is added.
        if(Exists(model.ColumnID))
            Update(model);
        else
            Add(model);
    }
    /**
     * 清空表数据
     */
    public void Clear(){
        synchronized (dbHelper){
            OpenDB();
            db.execSQL("DELETE FROM "+DATABASE_TABLE);
            CloseDB();
        }
    }
    public void Insert(JSONArray data){
        // An empty array leaves the table as it is. A non-empty one clears it first, and items
        // whose JSON object cannot be read are skipped.
        if(data.length()>0)
            Clear();
        for(int i=0;i<data.length();i++){
            try {
                Insert(new EColumn(data.getJSONObject(i)));
            } catch (JSONException e) {
                continue;
            }
        }
    }
    public List<EColumn> getItems(String Ids){
        synchronized (dbHelper){
        OpenDB();
        List<EColumn> list = new ArrayList<EColumn>();
        String Sql = "SELECT * FROM " + DATABASE_TABLE;
        // Ids is placed into the SQL text as given, as a comma-separated list such as "3,5,8".
        Sql += " WHERE ColumnID IN("+Ids+") AND Enabled=1 Order By SortKey asc";
        Helper.Debug(TAG, Sql);
        Cursor c = db.rawQuery(Sql, null);
        while (c.moveToNext()) {
            list.add(new EColumn(c));
        }
        c.close();
        CloseDB();
        Helper.Debug(TAG,String.format("获取到 %1$d 条记录",list.size()));
        return list;
        }
    }

    /**
     * 按点击数倒序排序
     */
    public List<EColumn> getItems(int PageSize, int CurrentPage) {
        synchronized (dbHelper){
            OpenDB();
            List<EColumn> list = new ArrayList<EColumn>();
            String Sql = "SELECT * FROM " + DATABASE_TABLE;
            Sql += " WHERE Enabled=1 Order By  Hits desc,SortKey asc";
            // Pages start at 1: with PageSize 10 and CurrentPage 3 this becomes Limit 10 Offset
            // 20, which returns rows 21 to 30.
            Sql += " Limit " + String.valueOf(PageSize) + " Offset " + String.valueOf((CurrentPage - 1) * PageSize);
            Helper.Debug(TAG, Sql);
            Cursor c = db.rawQuery(Sql, null);
            while (c.moveToNext()) {
                list.add(new EColumn(c));
            }
            c.close();
            CloseDB();
            Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
            return list;
        }
    }
    public int getCount(){
        synchronized (dbHelper){
            int i=0;
            // Counts every row, disabled ones included.
            String sql = "SELECT [ColumnID] FROM "+DATABASE_TABLE;
            OpenDB();
            Cursor c = db.rawQuery(sql, null);
            i=c.getCount();
            c.close();
            CloseDB();
            return i;
        }
    }
    public int getPageCount(int PageSize){
        int count = getCount();
        // For example, 25 rows with PageSize 10 give ceil(2.5) = 3 pages.
        int pages = (int) Math.ceil((double)count/PageSize);
        return pages;
    }
    public void Click(int ColumnID)
    {
        synchronized (dbHelper){
            // ifnull treats a NULL Hits as 0, so the first click stores 1; Hits sets the order
            // used by the paged getItems.
            String Sql = "Update ["+DATABASE_TABLE+"] Set Hits=ifnull(Hits,0)+1 WHERE [ColumnID]=?";
            OpenDB();
            db.execSQL(Sql,new String[]{String.valueOf(ColumnID)});
            CloseDB();
        }
    }
}
