/*
 * Lists friend-request messages for the current user, one row per sender, read from `chatmessage`
 * through a stored `ERequest`. Each row shows the sender, the text and the time, plus an accept
 * button or a status chosen from the message type and any local friend record. A button tap goes
 * from the adapter's `ItemListener` to the `OnItemListener` set in `onCreate`, and for accept into
 * `AcceptTask`. `AcceptTask` calls `friend.doAccept` and, on code 200, inserts a local friend
 * record so the row redraws as added. The list is re-queried when a details screen returns and
 * when `FriendHandler` receives a data-change message. `onDestroy` undoes the handler registration
 * and the `NewFriend` flag made in `onCreate`.
 */
package com.mellatra.lawyer.law;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EFriend;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.TimeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChatFriendNewActivity extends BaseActivity {
    private ListAdapter adapter;
    private static String TAG = "Friend";
    private ChatMessage chatmessage;
    private ListView listView;
    /**
     * The same list object is given to the adapter; `Reload` swaps both with a new query result.
     */
    private List<EChatMessage> list = new ArrayList<EChatMessage>();
    private Friend friend;
    /**
     * Kept as a field so that `Reload` re-runs exactly the query built in `onCreate`.
     */
    private ERequest request;
    /**
     * Static, holding the activity through a `WeakReference`, so a queued message does not keep
     * the screen alive through an implicit outer reference.
     */
    private FriendHandler friendHandler = new FriendHandler(this);
    public ImageLoader imageLoader = ImageLoader.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_friend_new);
        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
        actionBar.setTitle(getString(R.string.chat_friend_new));
        actionBar.addAction(new AddAction());
        friend = new Friend(this);
        chatmessage = new ChatMessage(this);
        request = new ERequest();
        request.UserID = app.getUserID();
        // Friend request messages (types 1101-1103), one per sender
        request.CustomCondition = "MsgType IN(1101,1102,1103) Group By FromUserID";
        list = chatmessage.getItems(request);
        
        adapter = new ListAdapter(this, list);
        adapter.setButtonListener(new OnItemListener() {
            @Override
            public void onClick(View v, EChatMessage model, int position) {
                // `doAdd` and `doReject` clicks also arrive here but reach `default` and do
                // nothing.
                switch (v.getId()) {
                    case R.id.doAccept:
                        doAccept(model);
                        break;
                    
                    default:
                        break;
                }
            }
        });
        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Intent intent = new Intent(ChatFriendNewActivity.this, LawyerDetailsActivity.class);
                intent.putExtra("UserID", ((EChatMessage) parent.getItemAtPosition(position)).FromUserID);
                // Request code 1 makes `onActivityResult` reload the list when the details screen
                // returns.
                startActivityForResult(intent, 1);
            }
        });
        
        // Registered under `HANDLER_FRIEND` with key `10306L`; `onDestroy` removes it with the
        // same pair.
        app.setHandler(Define.HANDLER_FRIEND, 10306L, friendHandler);
        app.setHashData("NewFriend", true);
    }
    
    @Override
    protected void onDestroy() {
        app.removeHandler(Define.HANDLER_FRIEND, 10306L);
        if (null != acceptTask) {
            // Cancelling with interrupt means `onPostExecute` is not called for that task, so no
            // toast or insert happens after the screen is gone.
            acceptTask.cancel(true);
        }
        app.HashData.remove("NewFriend");
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // `resultCode` and `data` are ignored; any return from request 1 reloads.
        switch (requestCode) {
            case 1:
                Reload();
                break;
            
            default:
                break;
        }
    }
    
    private class ListAdapter extends BaseAdapter {
        private List<EChatMessage> list;
        private LayoutInflater inflater;
        private Context context;
        private boolean isLoadFace;
        /**
         * Every listener in this array receives every button click in every row.
         */
        private OnItemListener[] ButtonListeners;
        
        public void setData(List<EChatMessage> data) {
            list = data;
        }
        
        public void setButtonListener(OnItemListener... ItemListener) {
            ButtonListeners = ItemListener;
        }
        
        public ListAdapter(Context context, List<EChatMessage> list) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.list = list;
        }
                
        @Override
        public int getCount() {
            return list.size();
        }
        
        @Override
        public EChatMessage getItem(int position) {
            return list.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on every call and the passed-in view is not reused, so each
            // row always gets fresh buttons and a fresh listener.
            final View itemView = inflater.inflate(R.layout.chat_friend_new_item, null);
            ViewHolder holder = new ViewHolder();
            holder.NickName = (TextView) itemView.findViewById(R.id.tv_nickName);
            holder.Intro = (TextView) itemView.findViewById(R.id.tv_Intro);
            holder.doAdd = (Button) itemView.findViewById(R.id.doAdd);
            holder.doReject = (Button) itemView.findViewById(R.id.doReject);
            holder.doAccept = (Button) itemView.findViewById(R.id.doAccept);
            holder.doStatus = (TextView) itemView.findViewById(R.id.doStatus);
            holder.ivHead = (ImageView) itemView.findViewById(R.id.iv_userhead);
            holder.tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            itemView.setTag(holder);
            EChatMessage item = getItem(position);
            // Holds the position, and the message is read again through `getItem` when the click
            // happens.
            ItemListener listener = new ItemListener(position);
            holder.doAccept.setOnClickListener(listener);
            holder.doAdd.setOnClickListener(listener);
            holder.doReject.setOnClickListener(listener);
            imageLoader.displayImage(Config.getUserFaceUrl(item.FromUserID),holder.ivHead, HeadOptions);
            holder.NickName.setText(item.FromUserName);
            holder.Intro.setText(item.Body);
            holder.tvTime.setText(TimeHelper.toString(item.Created, "hh:mm"));
            // All four controls are hidden first, so exactly the ones chosen below end up visible.
            holder.doAccept.setVisibility(View.GONE);
            holder.doStatus.setVisibility(View.GONE);
            holder.doAdd.setVisibility(View.GONE);
            holder.doReject.setVisibility(View.GONE);
            // A local friend record for this sender, when there is one, overrides what the message
            // type alone would show.
            EFriend friendItem = friend.getItem(app.getUserID(), item.FromUserID);
            if (null == friendItem) {
                // With no friend record the type decides: 1101 shows accept, 1102 shows the added
                // text, 1103 shows the rejected text, and any other type shows nothing.
                switch (item.MsgType) {
                    case 1101:
                        holder.doAccept.setVisibility(View.VISIBLE);
                        break;
                    
                    case 1102:
                        holder.doStatus.setVisibility(View.VISIBLE);
                        holder.doStatus.setText(getString(R.string.chat_friend_isadd));
                        break;
                    case 1103:
                        holder.doStatus.setVisibility(View.VISIBLE);
                        holder.doStatus.setText(getString(R.string.chat_friend_isreject));
                        break;
                    
                    default:
                        break;
                }
            } else {
                holder.doStatus.setVisibility(View.VISIBLE);
                // With a record, Status 2 reads as added and 3 as rejected. Any other status shows
                // the waiting text; for example, Status 1 on a 1101 message shows both that text
                // and the accept button.
                if (friendItem.Status == 2) {
                    holder.doStatus.setText(getString(R.string.chat_friend_isadd));
                } else if (friendItem.Status == 3) {
                    holder.doStatus.setText(getString(R.string.chat_friend_isreject));
                } else {
                    holder.doStatus.setText(getString(R.string.chat_friend_wait_verify));
                    if (item.MsgType == 1101) {
                        holder.doAccept.setVisibility(View.VISIBLE);
                    }
                }
            }
            
            return itemView;
        }
        
        class ViewHolder {
            TextView NickName, Intro, doStatus, tvTime;
            Button doAccept, doReject, doAdd;
            ImageView ivHead;
        }
        
        class ItemListener implements View.OnClickListener {
            private int m_position;
            
            public ItemListener(int pos) {
                m_position = pos;
            }
            
            @Override
            public void onClick(View v) {
                // With no listeners set, button clicks are ignored.
                if (null != ButtonListeners) {
                    EChatMessage model = getItem(m_position);
                    for (OnItemListener item : ButtonListeners) {
                        item.onClick(v, model, m_position);
                    }
                }
            }
        }
        
    }
    
    public interface OnItemListener {
        public void onClick(View v, EChatMessage model, int position);
    }
    
    /**
     * Non-null while an accept is in flight; `doAccept` drops further taps until `onPostExecute`
     * clears it, so only one accept runs at a time.
     */
    private AcceptTask acceptTask = null;
    
    private void doAccept(EChatMessage model) {
        if (null == acceptTask) {
            acceptTask = new AcceptTask();
            acceptTask.execute(model);
        }
    }
    
    public class AcceptTask extends AsyncTask<EChatMessage, Void, Boolean> {
        EMessage msg = null;
        int FromUserID = 0;
        
        @Override
        protected Boolean doInBackground(EChatMessage... params) {
            msg = friend.doAccept(app.getUserID(), params[0].FromUserID);
            // Saved for `onPostExecute`, which no longer has the message passed to `execute`.
            FromUserID = params[0].FromUserID;
            // A null response gives false, and then nothing is shown or stored.
            return null != msg ? true : false;
        }
        
        protected void onPostExecute(Boolean result) {
            // Cleared before the result is checked, so a failed accept still allows another try.
            acceptTask = null;
            if (result) {
                // The server's message is shown for any response, whether or not the code is 200.
                showMessage(msg.Message);
                if (msg.Code == 200) {
                    EFriend item = new EFriend();
                    item.UserID = app.getUserID();
                    item.PeerUserID = FromUserID;
                    // Status 2 is the value `getView` maps to the added text, and `FriendID` comes
                    // from the response's `ItemID`.
                    item.Status = 2;
                    item.FriendID = msg.ItemID;
                    item.Created = TimeHelper.getDate();
                    item.Updated = item.Created;
                    friend.Insert(item);
                    
                    // Redrawing makes `getView` find this new record for the sender, so the row
                    // switches from the accept button to the added status.
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }
    
    private void Reload() {
        Fetch.Debug(TAG, "重新加载");
        // Runs the stored request again and gives the adapter the new list, since `setData`
        // replaces its reference.
        list = chatmessage.getItems(request);
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }
    
    static class FriendHandler extends Handler {
        WeakReference<Context> context;
        
        FriendHandler(Context context) {
            this.context = new WeakReference<Context>(context);
        }
        
        @Override
        public void handleMessage(Message msg) {
            Fetch.Debug(TAG, "收到消息");
            ChatFriendNewActivity act = (ChatFriendNewActivity) context.get();
            Bundle bun = msg.getData();
            // Every key in the message bundle is only logged.
            Set<String> keySet = bun.keySet();
            for (String key : keySet) {
                Fetch.Debug(TAG, key);
            }
            // `getInt` returns 0 when `Method` is missing; only `DATA_CHANGE` leads to a reload.
            int Method = bun.getInt("Method");
            Fetch.Debug("Friend", "方法" + Method);
            switch (Method) {
            
                case Define.DATA_CHANGE:
                    act.Reload();
                    break;
                
                default:
                    break;
            }
        }
        
    }
    
    /**
     * Action-bar button that opens `ChatFriendAddActivity`, the keyword search screen.
     */
    public class AddAction extends ActionBar.AbstractAction {
        
        public AddAction() {
            super(R.drawable.icon_add_friend);
        }
        
        @Override
        public void performAction(View view) {
            Intent intent = new Intent(ChatFriendNewActivity.this, ChatFriendAddActivity.class);
            startActivity(intent);
        }
        
    }
    
}
