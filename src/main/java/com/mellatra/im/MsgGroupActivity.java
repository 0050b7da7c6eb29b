package com.mellatra.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.activity.BaseActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.ChatSession;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EChatSession;
import com.mellatra.model.ERequest;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MsgGroupActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {
    
	private SessionAdapter adapter;
    private Context context;
    private ChatSession session;
    private PopupMenu popup;
    private View rl_nodata;
    
    protected ListView lv;
    private List<EChatSession> data = new ArrayList<EChatSession>();
    private SessionHandler sessionHandler = new SessionHandler(this);
    private int DataType;
    private ERequest request;
    
    static class SessionHandler extends Handler {
        WeakReference<MsgGroupActivity> context;
        
        SessionHandler(MsgGroupActivity context) {
            this.context = new WeakReference<MsgGroupActivity>(context);
        }
        
        @Override
        public void handleMessage(Message msg) {
            MsgGroupActivity activity = this.context.get();
            activity.Reload();
        }
    }
    
   public ImageLoader imageLoader = ImageLoader.getInstance();
    
    private String getDialogActivityName(){
    	String result=DialogActivity.class.getName();
    	switch(DataType){
    	case 5://咨询
    		result="com.mellatra.lawshop.ConsultDialogActivity";
    		break;
    	}
    	 return result;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_session_list);
        context = this;
		
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.addAction(new RightMenuAction());
        
        session = ChatSession.getInstance(context);
        
        Intent intent = getIntent();
		DataType = intent.getIntExtra("DataType", 0);
		String title =intent.getStringExtra("Title");
		switch(DataType){
		case 5:
			title="咨询消息";
			break;
		}
		actionBar.setTitle(title);
        request = new ERequest();
        request.UserID = app.getUserID();
        request.CustomCondition = "DataType IN(" + DataType + ")";
        
        lv = (ListView) findViewById(R.id.listView1);
        rl_nodata=findViewById(R.id.rl_nodata);
        adapter = new SessionAdapter(this, data);
        lv.setAdapter(adapter);
       
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EChatSession item = (EChatSession) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), getDialogActivityName());
                intent.putExtra("DestUserID", item.DestUserID);
                intent.putExtra("DestUserName", item.DestUserName);
                intent.putExtra("SessionID", item.SessionID);
                intent.putExtra("GroupID", item.GroupID);
                intent.putExtra("ItemID", item.ItemID);
                intent.putExtra("DataType", item.DataType);
                startActivityForResult(intent, Define.CHAT_OPEN_DIALOG);
            }
        });
        Reload();
        app.setHandler(Define.HANDLER_MESSAGE, Define.PAGE_CHAT_SESSION, sessionHandler);
    }
    
    
    
    private void notifyDataSetChanged(){
    	adapter.notifyDataSetChanged();
    	if(data.size()<1){
    		lv.setVisibility(View.GONE);
    		rl_nodata.setVisibility(View.VISIBLE);
    	}else{
    		lv.setVisibility(View.VISIBLE);
    		rl_nodata.setVisibility(View.GONE);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	app.removeHandler(Define.HANDLER_MESSAGE, Define.PAGE_CHAT_SESSION);
    	super.onDestroy();
        
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case Define.CHAT_OPEN_DIALOG:
    		Reload();
    		break;
    	}
    }
    
    private void Reload() {
        data.clear();
        data.addAll(session.getItems(request));
        notifyDataSetChanged();
    }
    
    public class RightMenuAction extends ActionBar.AbstractAction {
        
        public RightMenuAction() {
            super(R.drawable.icon_menu_more);
        }
        
        @Override
        public void performAction(View view) {
            if (popup == null) {
                popup = new PopupMenu(context, view);
                popup.getMenuInflater().inflate(R.menu.im_session_list, popup.getMenu());
                popup.setOnMenuItemClickListener(MsgGroupActivity.this);
            }
            popup.show();
        }
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear) {
            final Alert d = Alert.create(context, "温馨提示", "删除全部联系人，是否同时清除消息记录？", true);
            d.setSingleChoiceItems(0, new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					d.setIndex(checkedId);
				}
			}, "清除", "不清除");
            d.setOnClickListener(new Alert.OnClickListener() {
                @Override
                public void onLeftClick(Alert sender, View v) {
                    if (sender.getIndex() == 0) {
                        ChatMessage.getInstance(context).ClearItems(app.getUserID(), DataType);
                    }
                    session.ClearItems(DataType);
                    data.clear();
                    
                    notifyDataSetChanged();
                    sender.dismiss();
                }
                
                @Override
                public void onRightClick(Alert sender, View v) {
                    sender.dismiss();
                }
            });
            d.show();
        }
        return false;
    }
    
    class SessionAdapter extends BaseAdapter {
        
        private Context context;
        private List<EChatSession> list = new ArrayList<EChatSession>();
        private LayoutInflater inflater;
        
        public SessionAdapter(Context context, List<EChatSession> list) {
            this.setContext(context);
            inflater = LayoutInflater.from(context);
            this.list = list;
        }
        
        @Override
        public int getCount() {
            return list.size();
        }
        
        @Override
        public EChatSession getItem(int position) {
            return list.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.im_session_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            EChatSession item = getItem(position);
            
            holder.tv_title.setText(item.Title);
            holder.tv_intro.setText(item.Intro);
            holder.tv_time.setText(TimeHelper.toString(item.Updated, "HH:mm"));
            if (item.NewMsg > 0) {
                holder.tv_new_msg.setText(String.valueOf(item.NewMsg));
                holder.tv_new_msg.setVisibility(View.VISIBLE);
            } else {
                holder.tv_new_msg.setVisibility(View.GONE);
            }
            imageLoader.displayImage(Config.getUserFaceUrl(item.DestUserID), holder.iv_face, HeadOptions, imageLoadingListener);
            return convertView;
        }
        
        public Context getContext() {
            return context;
        }
        
        public void setContext(Context context) {
            this.context = context;
        }
        
        class ViewHolder {
            private ImageView iv_face;
            private TextView tv_new_msg, tv_title, tv_intro, tv_time;
            
            public ViewHolder(View v) {
                iv_face = (ImageView) v.findViewById(R.id.iv_face);
                tv_new_msg = (TextView) v.findViewById(R.id.tv_new_msg);
                tv_title = (TextView) v.findViewById(R.id.tv_title);
                tv_intro = (TextView) v.findViewById(R.id.tv_intro);
                tv_time = (TextView) v.findViewById(R.id.tv_time);
            }
        }
    }
}
