/*
 * Stores chat Message rows in message_db.db, schema version 2, through DbHelper and syncs them
 * with the server. callBack is the sync step: it gathers the ids of a user's received messages
 * whose status lacks bit 8 and posts them to the entry's imcallbackuri. On a 200 reply it marks
 * those rows, then saves and broadcasts each message the reply returns. insert chooses update or
 * add by id, so a message whose id is already stored takes the update path.
 */
package com.mellatra.core.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.Message;
import com.mellatra.core.helper.DbHelper;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.service.BroadcastService;
import com.mellatra.core.service.MessageService;
import com.mellatra.core.util.HttpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageServiceImpl extends DbHelper implements MessageService {
    private String TAG = MessageServiceImpl.class.getSimpleName();
    private static MessageServiceImpl m_instance;
    private String TABLE_NAME = Message.TABLE_NAME;
    private HttpUtils httpUtils;
    private BaseApplication app;
    private BroadcastService broadcastService;

    /**
     * Also fetches the shared HttpUtils, BaseApplication and BroadcastService instances that
     * callBack needs for the request and the broadcasts.
     */
    public MessageServiceImpl(Context context) {
        super(context, "message_db.db", null, 2, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
            }
        });
        httpUtils = HttpUtils.getInstance(context);
        app = BaseApplication.getInstance(context);
        broadcastService = BroadcastService.getInstance(context);
    }

    public static MessageServiceImpl getInstance(Context context) {
        if (m_instance == null) {
            m_instance = newInstance(context);
        }
        return m_instance;
    }

    public static MessageServiceImpl newInstance(Context context) {
        synchronized (MessageServiceImpl.class) {
            m_instance = new MessageServiceImpl(context);
        }
        return m_instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.CreateTable(db, Message.class, "");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.CreateTable(db, Message.class, "");
    }

    @Override
    public String getHash(Message bean) {
        // The key format is from_to_item_kind; for example from 5, to 9, item 100 and kind 1 give
        // 5_9_100_1, and null fields appear as the text null.
        StringBuffer sb = new StringBuffer();
        sb.append(bean.getFromUserid());
        sb.append("_");
        sb.append(bean.getToUserid());
        sb.append("_");
        sb.append(bean.getItemid());
        sb.append("_");
        sb.append(bean.getKind());
        return sb.toString();
    }

    @Override
    public List<Message> getItemsByItemid(Long userid, Long peerid, Integer kind, Long itemid) {
        SQLiteDatabase db = get(Message.class);
        String s = TABLE_NAME;
        List<Message> result = new ArrayList<Message>();
        // Matches both directions of the conversation between userid and peerid, limited to one
        // item and kind, so sent and received messages come back together; with no ORDER BY, row
        // order is whatever SQLite returns.
        Cursor c = db.rawQuery("Select * from " + s + " WHERE " + " ((fromuserid=? and touserid=?) or (touserid=? and fromuserid=?)) and itemid=? and kind=?", new String[]{String.valueOf(userid), String.valueOf(peerid), String.valueOf(userid), String.valueOf(peerid), String.valueOf(itemid), String.valueOf(kind)});
        while (c.moveToNext()) {
            result.add(DataBind(Message.class, c));
        }
        c.close();
        db.close();
        return result;
    }

    @Override
    public Message insert(Message bean) {
        SQLiteDatabase db = get(MessageServiceImpl.class);
        if (super.getCount(db, TABLE_NAME, "id=?",
                String.valueOf(bean.getId())) > 0) {
            bean.setUpdated(new Date(System.currentTimeMillis()));
            super.update(db, bean, "", "", "");
        } else {
            // A new message without a positive id gets the current time in milliseconds as its id.
            if (bean.getId() == null || bean.getId() < 1)
                bean.setId(System.currentTimeMillis());
            bean.setUpdated(new Date(System.currentTimeMillis()));
            bean.setCreated(new Date(System.currentTimeMillis()));
            super.add(db, bean);
        }
        db.close();
        return bean;
    }

    @Override
    public Message update(Message bean) {
        SQLiteDatabase db = get(MessageServiceImpl.class);
        bean.setUpdated(new Date(System.currentTimeMillis()));
        super.update(db, bean, "", "", "");
        db.close();
        return bean;
    }

    @Override
    public void remove(Long id) {
        SQLiteDatabase db = get(MessageServiceImpl.class);
        db.delete(TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    @Override
    public void callBack(Long userid) {
        SQLiteDatabase db = get(MessageServiceImpl.class);
        // Locking on Message.class lets only one callBack at a time select, report and mark rows,
        // so a second caller cannot report the same ids before the first marks them.
        synchronized (Message.class) {
            // status bit 8 marks a received message as reported back to the server
            StringBuilder sql = new StringBuilder();
            sql.append("Select * from ").append(TABLE_NAME).append(" WHERE ");
            // (status|8)<>status holds exactly when bit 8 is clear: status 3 gives 11, which
            // differs, so the row is picked, while status 11 gives 11 and is skipped.
            sql.append(" (status|8)<>status ").append(" and touserid=? ");
            sql.append(" order by [created] desc");
            Cursor c = db.rawQuery(sql.toString(), new String[]{String.valueOf((userid))});

            List<String> ids = new ArrayList<String>();
            while (c.moveToNext()) {
                Message bean = DataBind(Message.class, c);
                ids.add(String.valueOf(bean.getId()));
            }
            c.close();
            Log.d(TAG, TextUtils.join(",", ids.toArray()));
            RequestParams data = new RequestParams();
            data.put("userid",userid);
            // The ids go as one comma-joined string; with no pending rows the string is empty but
            // the request is still sent.
            data.put("ids",TextUtils.join(",", ids.toArray()));
            // The post's return value is wrapped in a Response at once, so this method waits for
            // the server while holding the lock.
            Response response=new Response(httpUtils.post(app.getEntry().getApiUri("imcallbackuri"),data));
            if (response.getCode()==200){
                if (ids.size()>0){
                    StringBuilder sql1 = new StringBuilder();
                    sql1.append("update ").append(TABLE_NAME)
                            .append(" set status=status+8 ").append(" where  (status|8)<>status and id in(")
                            .append(TextUtils.join(",", ids.toArray())).append(")");
                    db.execSQL(sql1.toString());
                }
                try {
                    // The reply's result must be a JSON array of messages; each one is stored
                    // through insert and then broadcast, and a parse error ends the loop but keeps
                    // the messages already saved.
                    JSONArray arr=new JSONArray(response.getResult());
                    for(int i=0;i<arr.length();i++){
                        Message bean=Message.fromJson(arr.getJSONObject(i).toString());
                        insert(bean);
                        broadcastService.sendMessage(bean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        db.close();
    }

}
