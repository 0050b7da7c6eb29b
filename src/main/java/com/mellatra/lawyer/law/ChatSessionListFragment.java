/*
 * Lists the current user's chat sessions fetched through ChatSession.getItems with the fixed
 * argument 2, and refreshes them on start, when the application delivers Method 5101 to the
 * handler registered under key 10308, and when a started activity returns result code 10602.
 * Tapping a row opens DialogActivity for that session's partner, session and group; long-pressing
 * offers a one-item menu that deletes the session from the store and from the shown list. onCreate
 * loads the list before onCreateView wraps it in the adapter, and Reload later swaps the adapter's
 * data.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellatra.Define;
import com.mellatra.adapter.ChatSessionAdapter;
import com.mellatra.bll.ChatSession;
import com.mellatra.im.DialogActivity;
import com.mellatra.model.EChatSession;
import com.mellatra.utils.Fetch;

import java.util.ArrayList;
import java.util.List;

public class ChatSessionListFragment extends BaseFragment{
	private List<EChatSession> list = new ArrayList<EChatSession>();
	private ListView mListView;
	private ChatSessionAdapter adapter;
	private ChatSession session;
	/**
	 * The index of each entry is the which value checked in the long-press dialog, so 0 means
	 * delete.
	 */
	private String[] PopMenuItems = { "删除" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy under the same key, so messages reach this
		// fragment only while it exists.
		app.setHandler(Define.HANDLER_MESSAGE,10308L,MessageHandler);

		session = new ChatSession(getActivity());
		// Loaded before onCreateView so the adapter is built with data on the first draw.
		list = session.getItems(app.getUserID(), 2);
	}

	@Override
	public void onStart() {
		super.onStart();
		Reload();
	}

	/**
	 * Needs the adapter from onCreateView; onStart always runs after onCreateView, so the first
	 * call is covered.
	 */
	public void Reload() {
		Fetch.Debug("FragmentMsgList", "重新加载数据");
		list = session.getItems(app.getUserID(), 2);

		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("HandlerLeak")
	public Handler MessageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int Method = msg.getData().getInt("Method");
			switch (Method) {
				case 5101:
					Reload();
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.message_list, container, false);
		mListView = (ListView) view.findViewById(R.id.list);

		adapter = new ChatSessionAdapter(getActivity(), list);
		adapter.setUserID(app.getUserID());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				EChatSession item = (EChatSession)parent.getItemAtPosition(position);

				Intent mIntent = new Intent(getActivity(), DialogActivity.class);
				mIntent.putExtra("DestUserID" , item.DestUserID);
				mIntent.putExtra("DestUserName" , item.DestUserName);
				mIntent.putExtra("SessionID" , item.SessionID);
				mIntent.putExtra("GroupID" , item.GroupID);
				// The reply is matched in onActivityResult by result code, not by this request
				// code.
				startActivityForResult(mIntent, 10601);
			}
		});

		mListView.setEmptyView(view.findViewById(R.id.no_message));
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final EChatSession item = (EChatSession) parent.getItemAtPosition(position);
				if (item == null) {
					// Returning false leaves the long press unconsumed when the row has no item.
					return false;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setItems(PopMenuItems, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										// position is the index from the long press; the row is
										// dropped locally by SessionID.
										DeleteItem(item.SessionID, position);
										break;
								}
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加一个按钮
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						});
				builder.show();

				// Consuming the long press stops the normal click from also opening the dialog.
				return true;
			}
		});

		return view;
	}

	private void DeleteItem(int SessionID,int position){
		session.DeleteItem(SessionID);

		// The stored row is deleted first. The in-memory list is then trimmed of the matching
		// session instead of being requeried.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).SessionID == SessionID) {
				list.remove(i);
				break;
			}
		}

		adapter.setData(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any activity started from here that returns 10602 causes a reload, whatever its request
		// code.
		switch (resultCode) {
			case 10602://返回关闭信息列表
				Reload();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		app.removeHandler(Define.HANDLER_MESSAGE,10308L);
		super.onDestroy();
	}
}
