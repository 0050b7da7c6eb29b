/*
 * Keeps chat messages in a local SQLite table and keeps that table in step with a remote message
 * service. Most query methods take the dbHelper monitor, open the shared db handle through OpenDB,
 * run one statement and close the handle in a finally block through CloseDB. Outgoing messages go
 * through SendMessage. It updates the session store first, then posts the message, then rewrites
 * the stored row's MessageID and Created with the values the server returns. Incoming messages
 * arrive by polling in getNewMessage, which stores each one only if its MessageID is absent,
 * updates the session and sends a broadcast. A preference value "msgindex" carries the last polled
 * MessageID into the next poll.
 */
package com.mellatra.bll;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.Power;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//消息管理
public class ChatMessage {
    /**
     * Created on the first getInstance call and then reused, so it keeps the Context from that
     * first call.
     */
    private static ChatMessage m_Instance;                              //静态变量
    private static String TAG = "ChatMessage";                          //日志标识
    /**
     * CreateTable compares this with the version dbHelper holds for the table. Any difference
     * recreates the EChatMessage table and stores this number again.
     */
    public final static int TABLE_VERSION = 8;                      //数据表版本
    private final String DATABASE_TABLE = "ChatMessage";                //数据库表
    public final static String DATABASE_NAME = "ChatMessage.db";      //数据库名称
    public final static int DATABASE_VERSION = 2;                     //数据库版本
    private Context mContext;                                           //上下文
    private MyApplication app;
    public DBHelper dbHelper;                                           //数据库帮助类
    /**
     * OpenDB sets this handle and CloseDB closes it around each query. In this class it is only
     * touched inside synchronized(dbHelper) blocks.
     */
    private SQLiteDatabase db;                                          //数据库实例
    /**
     * SendMessage, Insert and getNewMessage update this store alongside the message rows.
     */
    public ChatSession session;                                         //会话管理


    /**
     * 消息管理
     * @param context 上下文
     */
    public ChatMessage(Context context)
    {
        this.mContext = context;
        this.app=(MyApplication)context.getApplicationContext();
        // CreateTable on the next line uses this helper, so the helper has to exist first.
        dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        // Runs on every construction but only rebuilds when the stored table version differs from
        // TABLE_VERSION.
        CreateTable();
        session=new ChatSession(context);
    }

    /**
     * Later calls get the stored instance and ignore the context they pass.
     */
    public static ChatMessage getInstance(Context context){
        if(m_Instance==null)
        {
            m_Instance=new ChatMessage(context);
        }
        return m_Instance;
    }
    //打开数据库
    public void OpenDB()
    {
        // Reuses the handle while it is still open; after CloseDB a fresh handle is fetched from
        // dbHelper.get().
        if (db==null|| !db.isOpen())
        {
            db = dbHelper.get();
        }
    }
    //关闭数据库
    public void CloseDB()
    {
        if (db != null&&db.isOpen()) {
            db.close();
        }
    }
    //创建数据库表
    public void CreateTable(){
        synchronized (dbHelper) {
            // Exceptions are printed and swallowed. If creation fails or returns false, SetVersion
            // is skipped, so the next construction tries again.
            try {
                if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
                    if (dbHelper.CreateTable(EChatMessage.class)) {
                        dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
                    }
                }
            }catch (Exception e){ e.printStackTrace(); }
        }
    }
    //清空指定用户和类型的记录
    public void ClearItems(int UserID, int DataType)
    {
        synchronized (dbHelper) {
            OpenDB();
            try {
                // Removes the user's messages in both directions, but only those of one DataType.
                // Example: UserID 5 and DataType 1 delete rows where ToUserID or FromUserID is 5
                // and DataType is 1.
                final String sql = "DELETE FROM " + DATABASE_TABLE+" WHERE (ToUserID=? OR FromUserID=?) AND DataType=?";
                db.execSQL(sql, new String[]{String.valueOf(UserID), String.valueOf(UserID), String.valueOf(DataType)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
        }
    }
    /**
     * Removes only one direction: messages from FromUserID to UserID. Messages UserID sent back to
     * FromUserID stay.
     */
    public void DeleteItem(int UserID,int FromUserID)
    {
        synchronized (dbHelper) {
            OpenDB();
            try {
                final String sql = "DELETE FROM " + DATABASE_TABLE + " WHERE ToUserID=? AND FromUserID=?";
                db.execSQL(sql, new String[]{String.valueOf(UserID),String.valueOf(FromUserID)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
        }
    }

    //添加数据
    public void Add(EChatMessage model)
    {
        synchronized (dbHelper) {
            Helper.Debug(TAG,"添加数据"+model.MessageID);
            // Inserts through dbHelper.CreateItem rather than the db field, so OpenDB and CloseDB
            // are not used here.
            dbHelper.CreateItem(model);
            Helper.Debug(TAG,"添加成功"+model.Created);
        }
    }

    //修改消息
    public void Update(EChatMessage model,String Condition,String Parameter,String Reject)
    {
        synchronized (dbHelper) {
            // Condition, Parameter and Reject go to dbHelper.UpdateItem unchanged. In this class,
            // Parameter carries a column list, such as "MessageID,Created" from SendMessage or
            // "Body,Title,Data,Status" from getRemoteItem.
            dbHelper.UpdateItem(model,Condition,Parameter,Reject);
        }
    }
    /**
     * 记录是否存在
     *
     * @param MessageID
     * @return
     */
    public boolean Exists(long MessageID,long MsgID) {
        // True when a row matches either the server MessageID or the local MsgID. On a query error
        // the exception is printed and false is returned.
        synchronized (dbHelper) {
            boolean ret = false;
            OpenDB();
            String sql = "SELECT [MessageID] FROM "
                    + DATABASE_TABLE
                    + " WHERE [MessageID]=? OR [MsgID]=?";
            try {
                Cursor c = db.rawQuery(sql, new String[]{String.valueOf(MessageID),String.valueOf(MsgID)});
                if (c.getCount() > 0) ret = true;
                else ret = false;
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            return ret;
        }
    }
    /**
     * 记录是否存在
     *
     * @param MessageID
     * @return
     */
    public boolean Exists(long MessageID) {
        // Same as the two-argument form but matches MessageID alone. It is the check Insert,
        // getRemoteItem and getNewMessage use before adding a row.
        synchronized (dbHelper) {
            boolean ret = false;
            OpenDB();
            String sql = "SELECT [MessageID] FROM "
                    + DATABASE_TABLE
                    + " WHERE [MessageID]=?";
            try {
                Cursor c = db.rawQuery(sql, new String[]{String.valueOf(MessageID)});
                if (c.getCount() > 0) ret = true;
                else ret = false;
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            return ret;
        }
    }
    /**
     * 从数据表中获取记录数
     *
     * @param Sql SQL语句
     * @return
     */
    public int getRecordCount(String Sql) {
        synchronized (dbHelper) {
            int result = 0;
            // Uses the db field as it stands, without calling OpenDB, so the caller opens the
            // handle first, as getItems does. The value comes from column 0 of the last row, which
            // for a COUNT query is its single row; with no rows the result is 0.
            Cursor c = db.rawQuery(Sql, null);
            while (c.moveToNext()) {
                result = c.getInt(0);
            }
            c.close();
            return result;
        }
    }
    //获取未读消息数量
    public int getNewCount(int UserID)
    {
        synchronized (dbHelper) {
            // Status 0 is what this count treats as unread, and only messages addressed to UserID
            // count.
            String Sql = "SELECT COUNT(MessageID) FROM ["+DATABASE_TABLE+"] WHERE status=0 AND ToUserID=?";
            OpenDB();
            Helper.Debug(TAG,Sql);
            int result = 0;
            try {
                Cursor c = db.rawQuery(Sql,new String[] { String.valueOf(UserID)});
                while (c.moveToNext()) {
                    result = c.getInt(0);
                }
                c.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                CloseDB();
            }
            return result;
        }
    }
    /**
     * 设置消息状态
     * @param MessageID
     */
    public void setStatus(long MessageID,int Status){
        synchronized (dbHelper) {
            EChatMessage model = new EChatMessage();
            model.MessageID = MessageID;
            model.Status = Status;
            Update(model, "", "Status", "");
        }
    }

    public void setRead(int GroupID,int FromUserID){
        synchronized (dbHelper) {
            String Sql = "UPDATE [" + DATABASE_TABLE + "] SET Status=2 WHERE ";
            // A positive GroupID marks the whole group read. Otherwise only one-to-one rows from
            // the sender are marked. Example: GroupID 0 and FromUserID 7 give "... SET Status=2
            // WHERE GroupID=0 AND FromUserID=7".
            if (GroupID > 0) {
                Sql += " GroupID=" + GroupID;
            } else {
                Sql += " GroupID=0 AND FromUserID=" + FromUserID;
            }
            Helper.Debug(TAG, Sql);
            OpenDB();
            try {
                db.execSQL(Sql);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
        }
    }
    /**
     * 获取未读消息列表 按发送人进行分组
     *
     * @param UserID
     * @return
     */
    public List<EChatMessage> getNewItems(int UserID) {
        synchronized (dbHelper) {
            // Returns one row per sender and group among messages to UserID. NewMsg carries the
            // count of status 0 (unread) messages from that row's sender in that row's group.
            String Sql = "SELECT *," +
                    "(SELECT COUNT(*) FROM [" + DATABASE_TABLE + "] WHERE (status=0 AND ToUserID=? AND FromUserID = a.FromUserID AND GroupID IS a.GroupID)) " +
                    "AS NewMsg " +
                    "FROM [" + DATABASE_TABLE + "] AS a WHERE ToUserID=? GROUP BY FromUserID,GroupID";
            OpenDB();
            Helper.Debug(TAG, Sql);
            List<EChatMessage> result = new ArrayList<>();
            try {
                // UserID fills both placeholders: the ToUserID in the subquery and the ToUserID in
                // the outer query.
                Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(UserID), String.valueOf(UserID)});
                while (c.moveToNext()) {
                    EChatMessage model = new EChatMessage(c);
                    // The NewMsg alias is read by name after the EChatMessage constructor has
                    // filled the other fields from the row.
                    model.NewMsg = c.getInt(c.getColumnIndex("NewMsg"));
                    result.add(model);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
            return result;
        }
    }

    //获取列表
    public List<EChatMessage> getItems(ERequest model)
    {
        synchronized (dbHelper) {
            String CountSql = "SELECT COUNT(*) FROM " + DATABASE_TABLE;                         //记录总数
            String Sql = "SELECT * FROM " + DATABASE_TABLE;                                     //查询SQL
            String Condition = ""; //查询条件
            // Only one of the three filters applies, checked in this order. A positive GroupID
            // selects that group. Otherwise a positive FromUserID selects the one-to-one
            // conversation between UserID and FromUserID in either direction. Otherwise a positive
            // UserID selects that user's inbox. Example: UserID 3 and FromUserID 9 give
            // ((FromUserID=3 AND ToUserID=9) OR (FromUserID=9 AND ToUserID=3)), joined with
            // GroupID=0.
            if (model.GroupID > 0) {
                Condition = DBHelper.JoinSqlCondition(Condition, " [GroupID]=" + model.GroupID);
            } else if (model.FromUserID > 0) {
                Condition = DBHelper.JoinSqlCondition(Condition, String.format("(([FromUserID]=%1$d AND [ToUserID]=%2$d)  OR ([FromUserID]=%2$d AND [ToUserID]=%1$d))", model.UserID, model.FromUserID));
                Condition = DBHelper.JoinSqlCondition(Condition, " [GroupID]=0");
            } else if (model.UserID > 0) {
                Condition = DBHelper.JoinSqlCondition(Condition, " [ToUserID]=" + model.UserID);
            }
            // Each item from Power.GetRightString becomes the test "(Status|v)=Status", which
            // holds when every bit of v is already set in Status. Example: for v=4, Status 6
            // matches because 6|4=6, and Status 2 fails because 2|4=6.
            if (model.Status > 0) {
                String _tmp = "";
                for(String item:Power.GetRightString(model.Status).split(",")) {
                    _tmp = DBHelper.JoinSqlCondition(_tmp, String.format("(Status|%1$d)=Status", Power.MakeRightValue(item)));
                }
                Condition = DBHelper.JoinSqlCondition(Condition, "(" + _tmp + ")");
            } else if (model.Status < 0) {
                String _tmp = "";
                for(String item:Power.GetRightString(model.Status).split(",")) {
                    _tmp = DBHelper.JoinSqlCondition(_tmp, String.format("(Status|%1$d)=Status", Power.MakeRightValue(item)), 1);
                }
                Condition = DBHelper.JoinSqlCondition(Condition, "(" + _tmp + ")");
            }
            if(model.IntKeyword3>0){
                Condition = DBHelper.JoinSqlCondition(Condition, " [DataType]="+model.IntKeyword3);
            }
            if (model.IntKeyword4 > 0) {
                // ifnull maps a NULL ItemID to 0. Because this filter only applies to a positive
                // IntKeyword4, rows with a NULL ItemID never match.
                Condition = DBHelper.JoinSqlCondition(Condition, "ifnull([ItemID],0)=" + model.IntKeyword4);
            }
            if (!TextUtils.isEmpty(model.CustomCondition)) {
                Condition = DBHelper.JoinSqlCondition(Condition, model.CustomCondition);
            }
            // The same condition goes into both the count query and the row query, so RecordCount
            // counts exactly the filtered rows.
            if (!TextUtils.isEmpty(Condition)) {
                Sql += " WHERE " + Condition;
                CountSql += " WHERE " + Condition;
            }
            Sql += " ORDER BY [Created] desc";
            // CurrentPage is 1-based. Page 3 with PageSize 20 gives "Limit 20 Offset 40". A
            // CurrentPage of 0 or below returns every matching row.
            if (model.CurrentPage > 0)
                Sql += " Limit " + String.valueOf(model.PageSize) + " Offset " + String.valueOf((model.CurrentPage - 1) * model.PageSize);
            // Opened here because getRecordCount reads db directly.
            OpenDB();
            model.RecordCount = getRecordCount(CountSql);
            // Example: 45 records with PageSize 20 give ceil(2.25)=3 pages. With PageSize 0, the
            // double division gives Infinity (cast to Integer.MAX_VALUE) or NaN (cast to 0) when
            // there are no records.
            model.PageCount = (int) Math.ceil((double) model.RecordCount / (double) model.PageSize);
            Helper.Debug(TAG, "RecordCount=" + model.RecordCount);
            Helper.Debug(TAG, "Page=" + model.CurrentPage);
            Helper.Debug(TAG, Sql);
            List<EChatMessage> result = new ArrayList<>();
            try {
                Cursor c = db.rawQuery(Sql, null);
                while (c.moveToNext()) {
                    result.add(new EChatMessage(c));
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
            return result;
        }
    }
    //获取最后一条握手记录
    public EChatMessage getHandshakeItem(long FromUserID,long ToUserID,int DataType,long ItemID) {
        synchronized (dbHelper) {
            EChatMessage result = null;
            // 3600000 ms is one hour, so only handshake rows created in the last hour are
            // candidates. The cutoff is bound as epoch milliseconds.
            long expire= System.currentTimeMillis()-3600000;
            OpenDB();

            // Only rows whose MsgType is 1095 or 1096 are candidates here, newest first.
            String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ItemID]=? AND [FromUserID]=? AND [ToUserID]=? AND [DataType]=? AND ([MsgType]=1095 OR [MsgType]=1096) AND [Created]>=? ORDER BY [Created] DESC";
            Sql += " Limit 1 Offset 0";
            try {
                Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(ItemID),String.valueOf(FromUserID),String.valueOf(ToUserID),String.valueOf(DataType),String.valueOf(expire)});
                // Limit 1 means at most one row. The result is null when nothing matches or the
                // query fails.
                while (c.moveToNext()) {
                    result = new EChatMessage(c);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            return result;
        }
    }
    //获取最后一条记录
    public EChatMessage getItem(long FromUserID,long ToUserID,int DataType,int MsgType) {
        // Uses a one-hour window.
        return getItem(FromUserID,ToUserID,DataType,MsgType,3600000);
    }
    //获取最后一条记录
    public EChatMessage getItem(long FromUserID,long ToUserID,int DataType,int MsgType,long expire) {
        synchronized (dbHelper) {
            // Turns expire from a duration into a cutoff time. A value of 0 or below skips the
            // Created filter, so rows of any age match. Example: 600000 keeps rows from the last
            // ten minutes.
            if(expire>0)expire=System.currentTimeMillis()-expire;
            EChatMessage result = null;
            OpenDB();
            String[] par;
            String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [FromUserID]=? AND [ToUserID]=? AND [DataType]=? AND [MsgType]=?";
            if(expire>0) {
                Sql+=" AND [Created]>=? ";
                // The parameter array has to match the placeholders, so it gets a fifth entry only
                // when the Created clause was added.
                par=new String[]{String.valueOf(FromUserID),String.valueOf(ToUserID),String.valueOf(DataType),String.valueOf(MsgType),String.valueOf(expire)};
            }else{
                par=new String[]{String.valueOf(FromUserID),String.valueOf(ToUserID),String.valueOf(DataType),String.valueOf(MsgType)};
            }
            Sql+=" ORDER BY [Created] DESC Limit 1 Offset 0";
            try {
                Cursor c = db.rawQuery(Sql, par);
                while (c.moveToNext()) {
                    result = new EChatMessage(c);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            return result;
        }
    }

    //获取最后一条记录
    public EChatMessage getItem(int DataType,int MsgType,long expire) {
        synchronized (dbHelper) {
            // Same duration-to-cutoff rule as the five-argument overload, but without any user
            // filter.
            if(expire>0)expire=System.currentTimeMillis()-expire;
            EChatMessage result = null;
            OpenDB();
            String[] par;
            String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [DataType]=? AND [MsgType]=?";
            if(expire>0) {
                Sql+=" AND [Created]>=? ";
                par=new String[]{String.valueOf(DataType),String.valueOf(MsgType),String.valueOf(expire)};
            }else{
                par=new String[]{String.valueOf(DataType),String.valueOf(MsgType)};
            }
            Sql+=" ORDER BY [Created] DESC Limit 1 Offset 0";
            try {
                Cursor c = db.rawQuery(Sql, par);
                while (c.moveToNext()) {
                    result = new EChatMessage(c);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            return result;
        }
    }

    //获取最后一条记录
    public EChatMessage getItem(int DataType,String MsgTypes,long expire) {
        synchronized (dbHelper) {
            if(expire>0)expire=System.currentTimeMillis()-expire;
            EChatMessage result = null;
            OpenDB();
            // MsgTypes is placed into IN(...) as given, e.g. "1,2,3". Only DataType and the cutoff
            // are bound as parameters.
            String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [DataType]=? AND [MsgType] IN("+MsgTypes+")";
            String[] par;
            if(expire>0) {
                Sql+=" AND [Created]>=? ";
                par=new String[]{String.valueOf(DataType),String.valueOf(expire)};
            } else{
                par = new String[]{String.valueOf(DataType)};
            }
            Sql+=" ORDER BY [Created] DESC Limit 1 Offset 0";
            try {
                Cursor c = db.rawQuery(Sql, par);
                while (c.moveToNext()) {
                    result = new EChatMessage(c);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            return result;
        }
    }

    //获取最后一条记录
    public EChatMessage getItem(long ToUserID,long FromUserID,int DataType,int MsgType,long ItemID,long expire) {
        // Unlike the other overloads, expire here is used directly as the Created cutoff, not as a
        // duration. ToUserID also comes before FromUserID in the parameter list.
        synchronized (dbHelper) {
            EChatMessage result = null;
            OpenDB();
            String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ItemID]=? AND [FromUserID]=? AND [ToUserID]=? AND [DataType]=? AND MsgType=? AND [Created]>=? ORDER BY [Created] DESC";
            Sql += " Limit 1 Offset 0";
            try {
                Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(ItemID),String.valueOf(FromUserID),String.valueOf(ToUserID),String.valueOf(DataType),String.valueOf(MsgType),String.valueOf(expire)});
                while (c.moveToNext()) {
                    result = new EChatMessage(c);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            return result;
        }
    }

    //按消息ID获取记录
    public EChatMessage getItem(long MessageID) {
        synchronized (dbHelper) {
            EChatMessage model = null;
            OpenDB();
            // Returns the last row read for that MessageID. It returns null when there is none or
            // on a query error.
            String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [MessageID]=?";
            Helper.Debug(TAG, Sql);
            Helper.Debug(TAG, String.valueOf(MessageID));
            try {
                Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(MessageID)});
                while (c.moveToNext()) {
                    model = new EChatMessage(c);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloseDB();
            }
            return model;
        }
    }

    //发送消息
    public EMessage SendMessage(EChatMessage msg)
    {
        // A DataType of 0 is sent as 1.
        msg.DataType=msg.DataType==0?1:msg.DataType;
        long msgID=msg.MsgID;
        Helper.Debug(TAG,"发送消息插入会话");
        // The session is updated before the network call, so it shows the message even if sending
        // fails.
        session.Insert(msg,true);//立即插入会话
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        try {
            // On a reflection error, data stays an empty list and the request is still sent.
            data = HttpHelper.toPostData(msg, "");
        }
        catch(IllegalAccessException e) { e.printStackTrace(); }
        catch(IllegalArgumentException e) { e.printStackTrace(); }

        EMessage model;
        try {
            String tmp = HttpHelper.invoke("Message", "Send", true, data);
            if (tmp != null && !TextUtils.isEmpty(tmp)) {
                model = new EMessage(new JSONObject(tmp));
                // Only a Code of 200 with a positive local MsgID rewrites the stored row. The row
                // is found by MsgID. Its MessageID becomes the server's Data, and its Created
                // becomes the SubMessage time when that time parses.
                if (model.Code == 200) {
                    if(msgID>0) {
                        //修改消息本地ID 改为服务器生成的ID
                        if (!TextUtils.isEmpty(model.SubMessage)) {
                            Date dt = TimeHelper.strToDate(model.SubMessage);
                            if (dt != null) msg.Created = dt;
                        }
                        msg.MessageID = Long.valueOf(model.Data);
                        Update(msg, "MsgID=" + msgID, "MessageID,Created", "");
                    }
                }
            } else {
                // A null or empty response yields an EMessage whose Message is the network-failure
                // string resource.
                model = new EMessage();
                model.Message = mContext.getString(R.string.network_connection_failure);
            }
        } catch (JSONException e) {
            // A malformed response yields an EMessage with a generic send-failed message and the
            // default Code.
            model = new EMessage();
            model.Message = "发送失败";
            e.printStackTrace();
        }
        return model;
    }
    /**
     * 接收的消息处理
     * @param data
     */
    public EChatMessage ReceiveMessage(String data)
    {
        Helper.Debug(TAG,data);
        EChatMessage model = null;
        try {
            // Only parses the JSON. Nothing is stored. Malformed data returns null.
            model=new EChatMessage(new JSONObject(data));
        } catch (JSONException e) {
            Helper.Debug(TAG, e.getMessage());
            e.printStackTrace();
        }
        return model;
    }
    //插入或更新消息
    public void Insert(EChatMessage model){
        //保存消息到数据库
        if(!Exists(model.MessageID)) {
            // Exists and Add each take the dbHelper lock on their own here, so the check and the
            // insert are separate steps.
            Add(model);
        }
        //更新或添加当前会话
        session.Insert(model,false);
    }
    /**
     * 获取远程消息
     * @param MessageID
     * @return
     */
    public EChatMessage getRemoteItem(long MessageID)
    {
        EChatMessage model = null;
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("id", String.valueOf(MessageID)));
        try {
            String tmp = HttpHelper.invoke("Message", "Get", true, data);
            // An empty response returns null. A JSON error also returns null, because model is
            // assigned only after parsing succeeds.
            if (TextUtils.isEmpty(tmp)) return model;
            model = new EChatMessage(new JSONObject(tmp));
            if (!Exists(MessageID)) {
                Add(model);
            } else {
                // An existing row gets only its body, title, data and status refreshed from the
                // server copy.
                Update(model, "", "Body,Title,Data,Status", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return model;
    }

    private Long getMsgIndex(){
        synchronized (ChatMessage.class) {
            // Reads 0 when no index has been stored yet, so the first poll sends msgindex 0. The
            // getter and setter share the class lock.
            return PreferenceManager.getDefaultSharedPreferences(mContext).getLong("msgindex", 0);
        }
    }
    private void setMsgIndex(long msgid){
        synchronized (ChatMessage.class) {
            // commit writes synchronously, so the new index is saved before the loop handles the
            // next message.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("msgindex", msgid).commit();
        }
    }

    /**
     * 获取未读消息
     */
    public void getNewMessage(long UserID,long taskId){

        Helper.Debug(TAG, "正在获取未读消息"+UserID+" "+taskId);

        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("method", "getnewmsg"));
        data.add(new BasicNameValuePair("userid", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("taskid", String.valueOf(taskId)));
        data.add(new BasicNameValuePair("page", "1"));
        data.add(new BasicNameValuePair("pagesize", "20"));
        data.add(new BasicNameValuePair("msgindex", String.valueOf(getMsgIndex())));
        data.add(new BasicNameValuePair("notaskallmsg", "1"));
        List<String> ids = new ArrayList<>();
        try {
            String tmp = HttpHelper.GetString(Config.getApi("im"), true, "", data);
            Log.d(TAG, tmp);
            if (!TextUtils.isEmpty(tmp)) {
                JSONArray arr = new JSONArray(tmp);

                for (int i = 0; i < arr.length(); i++) {

                    EChatMessage model = new EChatMessage(arr.getJSONObject(i));
                    // Entries with a MessageID below 1 are skipped completely: they are not
                    // stored, broadcast or used for the index.
                    if (model!=null&&model.MessageID >= 1) {
                        ids.add(String.valueOf(model.MessageID));
                        boolean added;
                        // Holding the lock across Exists and Add stops another caller using this
                        // lock from inserting the same MessageID between the check and the insert.
                        // Java monitors are reentrant, so the nested synchronized blocks in those
                        // methods do not block.
                        synchronized (dbHelper) {
                            added = !Exists(model.MessageID);
                            if (added) Add(model);
                        }
                        // The session update and the broadcast happen only for rows added just
                        // now. Duplicates are skipped here but still move the index below.
                        if (added) {
                            // The session is updated once, below, as the sender's when the current
                            // user sent it.
                            //更新或添加当前会话
                            Helper.Debug(TAG, "轮询查询插入会话");
                            session.Insert(model, model.FromUserID == UserID);
                            Helper.Debug(TAG, "发送广播.");
                            Intent intent = new Intent();
                            intent.setAction("com.mellatra.getNewMessage");
                            intent.putExtra("MessageID",model.MessageID);
                            intent.putExtra("DataType", model.DataType);
                            intent.putExtra("MsgType", model.MsgType);

                            mContext.sendBroadcast(intent);
                        }
                        //消息类型123到127不更新消息索引
                        if(!(model.MsgType>=123&&model.MsgType<=127)){
                            setMsgIndex(model.MessageID);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //操作  在分离线程中处理
    public void getNewMessageThread(final int userid,final long taskId){

        // Every call starts a new thread, with no limit on how many run at once.
        Thread th = new Thread() {
            @Override
            public void run() {
                getNewMessage(userid,taskId);
            }
        };
        th.start();
    }
    //服务端回调操作
    public void CallBackThread(final String actionName, final String method, final int UserID, final long MessageID, final String Value){
        Thread th=new Thread() {
            @Override
            public void run() {
                CallBack(actionName, method, UserID, MessageID, Value);
            }
        };
        th.start();
    }
    //服务端回调操作
    public void CallBack(String actionName,String method,int UserID,long MessageID,String Value){
        // The response is discarded. Any exception is printed and ignored, so the caller gets no
        // result.
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("MessageID", String.valueOf(MessageID)));
        data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
        data.add(new BasicNameValuePair("Value", Value));
        try {
            HttpHelper.invoke(actionName, method, true, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断信息窗口是否显示该条消息
     * @return
     */
    public boolean RejectShowMessage(EChatMessage bean,Long userid)
    {
        // Starts as true. When FromUserID is non-zero or the message is addressed to userid, only
        // MsgType 1202, 3001, 3003, 3004 and 3005 keep it true; every other type gives false.
        // Example: FromUserID 4 with MsgType 1 gives false, and with MsgType 3001 gives true.
        // FromUserID 0 with a ToUserID other than userid gives true for any type. userid is read
        // only when FromUserID is 0.
        boolean blnis=true;
        //控制消息不显示
        if(bean.FromUserID!=0||bean.ToUserID==userid.intValue())
            switch (bean.MsgType)
            {
                case 1202:
                case 3001:
                case 3003:
                case 3004:
                case 3005:
                    break;
                default:
                    blnis=false;
                    break;
            }
        return blnis;
    }
}
