/*
 * Lets the user look up another user by a typed keyword and open that user's details screen. A tap
 * on the search button runs a local lookup through `userinfo`. If that finds nothing, a background
 * task asks the server with the current user's id and the keyword. A match from either path starts
 * `LawyerDetailsActivity` with the match's `UserID`; otherwise a message is shown. `ViewHolder`
 * binds the views and also wires two extra rows that open the phone-contact and find-lawyer
 * screens.
 */
package com.mellatra.lawyer.law;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;

import org.json.JSONObject;

public class ChatFriendAddActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Built in `onCreate` after `setContentView`, because its constructor looks views up in the
     * inflated layout.
     */
    private ViewHolder holder;
    private UserInfo userinfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.chat_friend_add);
        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
        actionBar.setTitle(getString(R.string.chat_friend_add));
        
        userinfo = new UserInfo(this);
        
        // Must follow `setContentView`; the `ViewHolder` constructor calls `findViewById` and then
        // sets click listeners on what it finds.
        holder = new ViewHolder();
        holder.Button1.setOnClickListener(this);
    }
    
    private void doSearch() {
        
        // An empty keyword only shows a prompt; no lookup of either kind runs.
        if (TextUtils.isEmpty(holder.getKeyword())) {
            showMessage("请输入要搜索的内容");
        } else {
            // Try the local lookup first, then fall back to the remote search
            EUserInfo model = userinfo.Search(holder.getKeyword());
            if (model != null) {
                Intent intent = new Intent(this, LawyerDetailsActivity.class);
                intent.putExtra("UserID", model.UserID);
                startActivity(intent);
            }
            else
            {
                // Shown on the UI thread before the task starts and cancelled in `onPostExecute`,
                // so it covers the whole remote search.
                final Dialog dialog = ProgressDialog.show(this, null, getString(R.string.loading));
                new AsyncTask<Void, Void, Boolean>() {
                    // These two fields carry the background results over to `onPostExecute`, which
                    // runs on the UI thread.
                    JSONObject json = null;
                    EUserInfo model = null;
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // The keyword is read again here, when the task runs, not when the
                            // button was pressed.
                            json = userinfo.SearchRemote(app.getUserID(), holder.getKeyword());
                            model = new EUserInfo(json);
                            // Reports true only when a response came back; any exception from the
                            // call or from building the model is swallowed and falls through to
                            // false.
                            return json != null;
                        } catch (Exception e) {
                            
                        }
                        return false;
                    }
                    
                    @Override
                    protected void onPostExecute(Boolean result) {
                        
                        try {
                            // Wrapped in try so that a failure while dismissing the dialog does
                            // not stop the result from being handled.
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        EMessage msg = new EMessage(json);
                        // Success needs all four checks. For example, Code 0 with an empty Message
                        // opens the details screen, while Code 1 with a message shows that message
                        // instead.
                        if (result && null!=json && msg.Code <= 0 && TextUtils.isEmpty(msg.Message)) {
                            Intent intent = new Intent(ChatFriendAddActivity.this,LawyerDetailsActivity.class);
                            intent.putExtra("UserID", model.UserID);
                            startActivity(intent);
                        } else {
                            // The server's own message is preferred; the generic not-found text is
                            // used only when the server sent none.
                            if (!TextUtils.isEmpty(msg.Message)) {
                                showMessage(msg.Message);
                            } else {
                                showMessage(getString(R.string.chat_user_not_find));
                            }
                        }
                    }
                }.execute(null, null, null);
            }
        }
    }
    
    /**
     * Declared as an inner class so its constructor can use the activity's `findViewById` and
     * `startActivity` directly.
     */
    final class ViewHolder {
        private View Button1;
        private TextView Keyword;
        private View phone_contact;
        private View find_lawyer;
        
        public ViewHolder() {
            Button1 = findViewById(R.id.button1);
            Keyword = (TextView) findViewById(R.id.keyword);
            phone_contact = findViewById(R.id.phone_contact);
            find_lawyer = findViewById(R.id.find_lawyer);
            phone_contact.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatFriendAddActivity.this, PhoneContactActivity.class);
                    startActivity(intent);
                }
            });
            find_lawyer.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatFriendAddActivity.this, FindLawyerActivity.class);
                    startActivity(intent);
                }
            });
        }
        
        public String getKeyword() {
            return Keyword.getText().toString();
        }
    }
    
    @Override
    public void onClick(View v) {
        // Only `button1` starts a search; the other rows have their own listeners set in
        // `ViewHolder`.
        switch (v.getId()) {
            case R.id.button1:
                doSearch();
                break;
            
            default:
                break;
        }
    }
}
