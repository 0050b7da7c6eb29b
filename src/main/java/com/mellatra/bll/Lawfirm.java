/*
 * Keeps law firm records keyed by UserID in a local SQLite table named Lawfirm in Lawfirm.db, and
 * fetches search results from a remote service. The local methods lock on dbHelper and open and
 * close db around each query. getRemoteItems sends the fields of an ERequest to the Lawfirm
 * doSearch call through HttpHelper and writes the total and page count back onto that request. It
 * returns the parsed rows without storing them. Insert stamps LastUpdated, then calls Exists to
 * choose Update or Add.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.ELawfirm;
import com.mellatra.model.ERequest;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lawfirm {
    private Context mContext;
    private DBHelper dbHelper;
    private final String DATABASE_TABLE = "Lawfirm";
    private final String DATABASE_NAME ="Lawfirm.db";
    /**
     * Passed to DBHelper as the version of the database file; separate from TABLE_VERSION.
     */
    private final int DATABASE_VERSION = 13;
    /**
     * Compared in CreateTable with the version dbHelper stored for this table; a mismatch rebuilds
     * the table from ELawfirm.
     */
    private final int TABLE_VERSION = 6;
    private static Lawfirm m_Instance = null;
    private SQLiteDatabase db;

    public Lawfirm(Context context){
        mContext = context;
        dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        CreateTable();
    }
    public static Lawfirm getInstance(Context context){
        if(m_Instance==null){
            m_Instance = new Lawfirm(context);
        }
        return m_Instance;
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
     * 创建数据表
     */
    public void CreateTable(){
        synchronized (dbHelper){
            try{
                if(dbHelper.GetVersion(DATABASE_TABLE)!=TABLE_VERSION)
                {
                    if(dbHelper.CreateTable(ELawfirm.class)){
                        // Recorded only after a successful build, so a failure is retried on the
                        // next construction.
                        dbHelper.SetVersion(DATABASE_TABLE,TABLE_VERSION); /* 设置版本*/
                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * 是否存在该内容
     * @param UserID 内容ID
     * @return 是否存在
     */
    public boolean Exists(int UserID){
        synchronized (dbHelper){
            boolean b = false;
            OpenDB();
            String sql = "SELECT [UserID] FROM "+DATABASE_TABLE+" WHERE [UserID]=?";
            Cursor c = db.rawQuery(sql,new String[] { String.valueOf(UserID) });
            int cnt = c.getCount();
            b = cnt > 0;
            c.close();
            CloseDB();
            return b;
        }
    }
    //添加
    public void Add(ELawfirm model){
        synchronized (dbHelper){
            dbHelper.CreateItem(model);
        }
    }
    public void Update(ELawfirm model,String Condition,String Fields,String Reject){
        synchronized (dbHelper){
            dbHelper.UpdateItem(model,Condition,Fields,Reject);
        }
    }
    public void Insert(ELawfirm model){
        // Null models and a UserID below 1 are ignored, so such records are never written.
        if(model==null || model.UserID<1)return;
        // Set before both the update and the add, so either path stores the current date.
        model.LastUpdated = TimeHelper.getDate();
        if(Exists(model.UserID))
            Update(model,"","","");
        else
            Add(model);
    }
    public ELawfirm getItem(int UserID){
        synchronized (dbHelper){
            OpenDB();
            ELawfirm model=null;
            String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE UserID=?";
            Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(UserID)});
            // No break here, so if several rows share the UserID the last one wins; with none the
            // method returns null.
            while (c.moveToNext()) {
                model = new ELawfirm(c);
            }
            c.close();
            CloseDB();
            return model;
        }
    }
    public List<ELawfirm> getRemoteItems(ERequest model) {
        List<ELawfirm> list = new ArrayList<ELawfirm>();
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        // Each request field is sent as a form pair; model must not be null, and its numbers are
        // sent as decimal text.
        data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
        data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
        data.add(new BasicNameValuePair("IntKeyword1", String.valueOf(model.IntKeyword1)));
        data.add(new BasicNameValuePair("IntKeyword2", String.valueOf(model.IntKeyword2)));
        data.add(new BasicNameValuePair("ColumnIds", model.ColumnIds));
        data.add(new BasicNameValuePair("RegionID", String.valueOf(model.RegionID)));
        try {
            String tmp = HttpHelper.invoke("Lawfirm", "doSearch",true,data);
            JSONObject json = new JSONObject(tmp);
            // RecordCount and PageCount are written onto the caller's request, so paging details
            // are read from it after the call.
            model.RecordCount = json.getInt("total");
            model.PageCount = json.getInt("pagecount");
            JSONArray array = json.getJSONArray("rows");
            for(int i=0;i<array.length();i++)
            {
                ELawfirm item = new ELawfirm(array.getJSONObject(i));
                list.add(item);
            }
        } catch (JSONException e) {
            // On a JSON error the rows parsed so far are returned; for example, a failure at the
            // third row returns two items.
            e.printStackTrace();
        }
        return list;
    }
    public String getChildrenIds(int UserID){
        synchronized (dbHelper){
            OpenDB();
            List<String> list = new ArrayList<String>();
            String sql = "SELECT [UserID] FROM " + DATABASE_TABLE + " WHERE [ParentID]=?";
            Cursor c = db.rawQuery(sql, new String[]{String.valueOf(UserID)});
            while (c.moveToNext()) {
                list.add(String.valueOf(c.getInt(0)));
            }
            c.close();
            CloseDB();
            // Child UserIDs become a comma-joined string, for example "4,9"; with no children the
            // result is an empty string.
            return TextUtils.join(",",list.toArray());
        }
    }
}
