package com.mellatra.lawyer.law;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.PhoneContactAdapter;
import com.mellatra.bll.Friend;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.EPhoneContact;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.RegExp;
import com.mellatra.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists device contacts that have a valid mobile number. Each entry gets Status 3 if the number
 * belongs to a registered user who is already a friend, 1 if the user is registered but not a
 * friend, and 2 if no user was found.
 */
public class PhoneContactActivity extends BaseActivity {
	
	private List<EPhoneContact> list = new ArrayList<EPhoneContact>();
	private PhoneContactAdapter adapter;
	private Handler mHandler = new Handler();
	private CustomProgressDialog dialog;
	/**
	 * Keyed by cell phone, so a number stored on several contacts appears once. The first contact
	 * read keeps the entry.
	 */
	private Map<String, EPhoneContact> _data = new HashMap<String, EPhoneContact>();
	/**
	 * Numbers with Status 2, sent as one batch to the server check in GetItemTask.
	 */
	private List<String> _list = new ArrayList<String>();
	private UserInfo userinfo = new UserInfo(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_contact);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.chat_phone_contact_list));
		adapter = new PhoneContactAdapter(this, list);
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				EPhoneContact item = (EPhoneContact)parent.getItemAtPosition(position);
				Intent intent = new Intent(PhoneContactActivity.this, ChatUserDetailsActivity.class);
				intent.putExtra("UserID", item.UserID);
				intent.putExtra("CellPhone", item.CellPhone);
				intent.putExtra("Name", item.Name);
				PhoneContactActivity.this.startActivity(intent);
			}
		});
		dialog = CustomProgressDialog.show(this, "", false);	
		// Contacts are read after 500 ms so the progress dialog is on screen first. The reading
		// itself still runs on the main thread.
		mHandler.postDelayed(new Runnable(){
			public void run() {
				ReLoad();
		} }, 500);			
	}
	
	private void ReLoad() {
		// A pending task means a load is under way. Calls are ignored until onPostExecute or
		// onCancelled clears the field.
		if (getItemTask != null)
			return;
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, "display_name COLLATE LOCALIZED ASC");
        Friend friend = new Friend(this);
        if(c != null){
	        while (c.moveToNext()){
	            //获取_ID字段的索引值
	            int id_index = c.getColumnIndex(ContactsContract.Contacts._ID);
	            String contactId = c.getString(id_index);
	            int has_phone_number = c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	            if (has_phone_number >= 1) {
	                Cursor c2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
	                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	                while (c2.moveToNext()) {
	                	int phoneType = c2.getInt(c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	                	if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
	                		EPhoneContact model = new EPhoneContact();
	                		model.CellPhone = c2.getString(c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("", "");
	                		if(RegExp.isMobileNO(model.CellPhone)) {
	                			model.Name = name;
	                			model.UserID = userinfo.getUserIDByCellPhone(model.CellPhone);
	                			// A user ID above zero means the number is registered.
	                			if(model.UserID > 0) {
	                				if(friend.Exists(app.getUserID(), model.UserID)) {
	                					model.Status = 3;
	                				} else {
	                					model.Status = 1;
	                				}
	                			} else {
	                				model.Status = 2;
	                			}
	                			// Only the first model for a number is stored, but a repeated
	                			// Status 2 number is still added to _list again.
	                			if(!_data.containsKey(model.CellPhone))
	                				_data.put(model.CellPhone, model);
	                			if(model.Status == 2)
	                				_list.add(model.CellPhone);
	                		}
	                	}
	                    
	                }
	                c2.close();
	            }
	        }
	        c.close();
        }
        getItemTask = new GetItemTask();
        getItemTask.execute();		
    }
	
	GetItemTask getItemTask = null;
	class GetItemTask extends AsyncTask<Void, Void, Boolean> {
		List<EPhoneContact> data = null;
		@Override
		protected Boolean doInBackground(Void... params) {			
			boolean b;
			try {
				// Numbers A and B are sent as "A,B". Any exception becomes false and leaves data
				// null, so only the local statuses are shown.
				data = userinfo.CheckCellPhone(app.getUserID(), TextUtils.join(",", _list.toArray()));
				b = true;
			} catch (Exception e) {
				b = false;
			}
			return b;
		}
		@Override
		protected void onPostExecute(final Boolean success) {		
			getItemTask = null;
			dialog.dismiss();
			if(data != null){
				for(EPhoneContact item : data) {
					Fetch.Debug("PhoneContact", item.CellPhone);
					// The server result overwrites the status and user ID of the entry with the
					// same number.
					_data.get(item.CellPhone).Status = item.Status;
					_data.get(item.CellPhone).UserID = item.UserID;
				}
			}
			list.clear();
			Object[] _array = _data.values().toArray();
			// Sorting uses EPhoneContact's natural ordering, because HashMap values come out in no
			// fixed order. The sort order from the contacts query is not kept.
			Arrays.sort(_array);
			list.clear();
			for(Object _item : _array) {
				list.add((EPhoneContact)_item);
			}
			adapter.notifyDataSetChanged();
		}
		@Override
		protected void onCancelled() {
			// Reached when onDestroy cancels the task.
			getItemTask = null;
			showMessage(getString(R.string.network_connection_failure));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling means onPostExecute never runs, so the dialog and adapter are not touched
		// once the activity is destroyed.
		if(getItemTask != null)
			getItemTask.cancel(true);
		super.onDestroy();
	}	
}
