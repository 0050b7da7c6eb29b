/*
 * Shows the organizations the signed-in user has joined as a grouped, lettered list with a side
 * index bar. onCreate first fills the list from two local stores: links from userOrgUser and
 * details from userOrg. About 300 ms later it fetches the remote list, saves its rows into both
 * stores and replaces the shown items. The inner Adapter regroups each new batch by its alif key,
 * adds a header row per key and a fixed invitation-code row on top, and fills the alphaIndexer map
 * the letter bar uses to jump. Reloads also come from the app-wide handler registered here and
 * from returning from JoinActivity.
 */
package com.mellatra.org;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.activity.BaseActivity;
import com.mellatra.bll.UserOrg;
import com.mellatra.bll.UserOrgUser;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EContacts;
import com.mellatra.model.ERequest;
import com.mellatra.model.EUserOrg;
import com.mellatra.model.EUserOrgUser;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.BaseAdapter;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.MyLetterListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrgActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ViewHolder holder;
	private LoadingDialog loading;

	private Context context;
	/**
	 * Registered with the app under HANDLER_FRIEND slot 1 in onCreate and removed in onDestroy, so
	 * other screens can post DATA_CHANGE to it while this screen exists.
	 */
	private MyHandler myHandler = new MyHandler(this);
	/**
	 * Working list handed to the adapter; LoadLocal and DataBind clear and refill it, and the
	 * adapter copies its element references into its own list rather than keeping this list.
	 */
	private List<EContacts> data = new ArrayList<EContacts>();
	/**
	 * The same map instance is passed to the Adapter, which refills it on every InitData; the
	 * letter listener reads it to find the row position of a touched letter.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private OverlayThread overlayThread;
	/**
	 * Main-thread handler for the delayed remote fetch and the overlay-hiding runnable; onDestroy
	 * drops everything still pending on it.
	 */
	private Handler handler;
	private Adapter adapter;

	private TextView overlay;// 对话框首字母textview

	private UserOrg userOrg;
	private UserOrgUser userOrgUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_myorg);

		holder = new ViewHolder();
		context = this;
		app.setHandler(Define.HANDLER_FRIEND, 1, myHandler);

		userOrg = UserOrg.getInstance(context);
		userOrgUser = UserOrgUser.getInstance(context);
		
		loading = new LoadingDialog(this);
		loading.setlayoutId(R.layout.tips_loading_small);

		alphaIndexer = new HashMap<String, Integer>();
		overlayThread = new OverlayThread();
		handler = new Handler();

		// Must exist before LoadLocal, which calls adapter.clear and setData; data is still empty
		// here, so the list starts with only the invitation-code row.
		adapter = new Adapter(this, app.getUserID(), data, alphaIndexer);
		holder.listView1.setAdapter(adapter);

		initOverlay();
		
		LoadLocal();
		// The remote fetch is deferred so the local list appears first; if the screen closes
		// before it fires, onDestroy cancels it.
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				getRemoteItems();
			}
			
		}, 300);
	}

	@Override
	public void onDestroy() {
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// The overlay was added directly to the window manager in initOverlay rather than to this
		// layout, so it has to be removed explicitly here.
		windowManager.removeView(overlay);
		handler.removeCallbacksAndMessages(null);
		app.removeHandler(Define.HANDLER_FRIEND, 1);
		super.onDestroy();
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			handler.postDelayed(overlayThread, 1500);
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				holder.listView1.setSelection(position);
			}
		}
	}

	class ViewHolder {
		private ListView listView1 = (ListView) findViewById(R.id.listView1);
		private MyLetterListView myLetterListView1 = (MyLetterListView) findViewById(R.id.myLetterListView1);
		private ActionBar actionBar;

		public ViewHolder() {
			myLetterListView1
					.setOnTouchingLetterChangedListener(new LetterListViewListener());
			
			actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle("我的VIP专区");
			
			listView1.setOnItemClickListener(MyOrgActivity.this);

		}
	}
	
	/**
	 * Shows stored data at once, then replaces it with the server's list if the fetch succeeds.
	 */
	private void Reload(){
		LoadLocal();
		getRemoteItems();
	}
	
	/**
	 * Links whose organization is missing from userOrg are skipped; an empty alif becomes ☆ so
	 * those rows group under the ☆ index.
	 */
	private void LoadLocal(){
		data.clear();
		for(EUserOrgUser model : userOrgUser.getItems(Long.valueOf(app.getUserID()))){
			EUserOrg item = userOrg.getItem(model.orgid);
			if(item != null){
				EContacts c = item.toContacts();
				c.alif = TextUtils.isEmpty(item.alif) ? "☆" : item.alif;
				data.add(c);
			}
		}
		// Clearing first drops the previous top and header rows before setData appends and
		// regroups.
		adapter.clear();
		adapter.setData(data);
	}

	/**
	 * A reply without rows (missing or JSON null) changes nothing, so the list loaded from local
	 * storage stays on screen.
	 */
	private void DataBind(JSONObject json) throws JSONException {
		if (!json.isNull("rows")) {
			JSONArray arr = json.getJSONArray("rows");
			data.clear();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject j = arr.getJSONObject(i);
				EUserOrg model = new EUserOrg(j);
				
				// Each row is stored as an organization and as a link from the current user to it;
				// the link id is the current time in milliseconds, and orgid takes the
				// organization's userid field.
				userOrg.Insert(model);
				//加入本地机构
				EUserOrgUser u = new EUserOrgUser();
				u.id = System.currentTimeMillis();
				u.userid = Long.valueOf(app.getUserID());
				u.orgid = model.userid;
				u.joinTime = model.joinTime;
				userOrgUser.Insert(u);
				
				EContacts item = model.toContacts();
				item.alif = TextUtils.isEmpty(model.alif) ? "☆" : model.alif;
				data.add(item);
			}
			adapter.clear();
			adapter.setData(data);
		}
	}

	/**
	 * Holds the activity weakly so the app-wide registration does not keep a destroyed screen in
	 * memory; only a DATA_CHANGE Method in the message bundle triggers Reload, and any other value
	 * is ignored.
	 */
	static class MyHandler extends android.os.Handler {
		WeakReference<MyOrgActivity> mActivity;

		MyHandler(MyOrgActivity activity) {
			mActivity = new WeakReference<MyOrgActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData() != null) {
				int Method = msg.getData().getInt("Method");
				switch (Method) {
				case Define.DATA_CHANGE:
					MyOrgActivity activity = mActivity.get();
					if (activity != null)
						activity.Reload();
					break;
				default:
					break;
				}
			}
		}
	}
	

	private void getRemoteItems() {
		RequestParams params = new RequestParams();
		ERequest request = new ERequest();
		request.UserID = app.getUserID();
		request.PageSize = 0;
		request.CurrentPage = 1;
		request.Status = 4;
		request.IntKeyword4 = 4;

		// If building the params throws, params keeps the empty RequestParams created above and
		// the call still goes out without the request fields.
		try {
			params = HttpHelper.toRequestParams(request, "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		HttpHelper.doInvoke(Config.getApiUrl()+ "UserOrg",
				"getitems", true, "", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						// The dialog is shown only if it is not already up, so a fetch started
						// while another is running does not show it twice; both failure and
						// success close it.
						if (!loading.isShowing())
							loading.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						loading.dismiss();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						loading.dismiss();
						String res = new String(responseBody);
						Helper.Debug(TAG, res);
						// A body that is not valid JSON is only logged, which leaves the current
						// list unchanged.
						try {
							DataBind(new JSONObject(res));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}

	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(context);
		overlay = (TextView) inflater.inflate(R.layout.text_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The letter overlay is a separate non-touchable, non-focusable window sized to its text,
		// so it floats over the list without taking input; it stays invisible until a letter is
		// touched.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	/**
	 * Flattens contacts into one list of mixed row kinds: kind 3 is the top invitation row, kind 4
	 * is a letter header, and the other kinds select one of the contact layouts in getView.
	 */
	class Adapter extends BaseAdapter {
		private List<EContacts> list = new ArrayList<EContacts>();
		public String[] sections;
		public HashMap<String, Integer> alphaIndexer;

		private LayoutInflater inflater;

		public Adapter(Context context, int UserID, List<EContacts> data,
				HashMap<String, Integer> alphaIndexer) {
			list.addAll(data);
			inflater = LayoutInflater.from(context);
			this.alphaIndexer = alphaIndexer;
			InitData();
		}

		private void InstTop() {
			EContacts item = new EContacts();
			item.alif = "↑";
			item.name = "特权邀请码";
			item.kind = 3;
			item.id = 1l;
			item.icon = R.drawable.user_icon_nav_vip;
			list.add(0, item);
		}

		/**
		 * Groups rows by alif in a TreeMap, so keys come out in String order. It then rebuilds the
		 * list as the top row followed, for each key, by a header and that key's rows, recording
		 * each header's position. Example: A1 and A2 with alif A plus S1 with ☆ give [top, A
		 * header, A1, A2, ☆ header, S1], with ↑→0, A→1 and ☆→4. When there are no ☆ rows, ☆ stays
		 * mapped to 0. The last row of each group is set to kind 1, which changes the shared
		 * EContacts objects as well.
		 */
		private void InitData() {
			// 排序
			Map<String, List<EContacts>> items = new TreeMap<String, List<EContacts>>();
			for (int i = 0; i < list.size(); i++) {
				String key = list.get(i).alif;
				if (items.containsKey(key)) {
					items.get(key).add(list.get(i));
				} else {
					List<EContacts> tmp = new ArrayList<EContacts>();
					tmp.add(list.get(i));
					items.put(key, tmp);
				}
			}
			list.clear();
			alphaIndexer.clear();
			alphaIndexer.put("↑", 0);
			alphaIndexer.put("☆", list.size());
			InstTop();
			for (String key : items.keySet()) {
				alphaIndexer.put(key, list.size());
				EContacts item = new EContacts();
				item.kind = 4;
				item.alif = key;
				list.add(item);
				List<EContacts> tmp = items.get(key);
				if(tmp.size()>0){
					tmp.get(tmp.size()-1).kind = 1;
				}
				list.addAll(tmp);

			}
			items.clear();
		}

		public void clear() {
			list.clear();
		}

		/**
		 * InitData regroups whatever is in the list, so whether earlier rows survive depends on
		 * the caller having called clear first.
		 */
		public void setData(List<EContacts> data) {
			list.addAll(data);
			InitData();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so onItemClick tells rows apart by the item's own id and
			// kind.
			return 0;
		}

		class ItemHolder {
			public ItemHolder(View v) {
				tv_name = (TextView) v.findViewById(R.id.tv_name);
				iv_face = (ImageView) v.findViewById(R.id.iv_face);
			}

			ImageView iv_face;
			TextView tv_name;
			int kind;
		}

		class SplitHolder {
			public SplitHolder(View v) {
				tv_alpha = (TextView) v.findViewById(R.id.tv_alpha);
			}

			TextView tv_alpha;
		}
		
		/**
		 * A row with a drawable icon, such as the top invitation row, uses that icon directly;
		 * other rows load the face image for item.userid through the image loader.
		 */
		private void setItem(ItemHolder holder, EContacts item, int position) {
			holder.tv_name.setText(item.name);
			if (item.icon > 0) {
				holder.iv_face.setImageResource(item.icon);
			} else {
				imageLoader.displayImage(Config.getUserFaceUrl(item.userid), holder.iv_face,
						HeadOptions);
			}
		}

		private void setSplit(SplitHolder holder, EContacts item, int position) {
			// 当前拼音首字母
			if (item.alif.contentEquals("#")) {
				holder.tv_alpha.setVisibility(View.GONE);
			} else {
				holder.tv_alpha.setVisibility(View.VISIBLE);
			}
			holder.tv_alpha.setText(item.alif);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when its tag matches the row: a SplitHolder for kind
			// 4, or an ItemHolder with the same kind for kinds 0–3, since each kind has its own
			// layout. Otherwise a fresh view is inflated and tagged with its holder.
			final EContacts item = list.get(position);
			if (convertView == null) {
				if (item.kind == 0) {
					convertView = inflater
							.inflate(R.layout.contacts_item_circle, null);
					ItemHolder holder = new ItemHolder(convertView);
					holder.kind = item.kind;
					setItem(holder, item, position);
					convertView.setTag(holder);
				} else if (item.kind == 1) {
					convertView = inflater.inflate(R.layout.contacts_item_circle2,
							null);
					ItemHolder holder = new ItemHolder(convertView);
					holder.kind = item.kind;
					setItem(holder, item, position);
					convertView.setTag(holder);
				} else if (item.kind == 2) {
					convertView = inflater.inflate(R.layout.contacts_item, null);
					ItemHolder holder = new ItemHolder(convertView);
					holder.kind = item.kind;
					setItem(holder, item, position);
					convertView.setTag(holder);
				} else if (item.kind == 3) {
					convertView = inflater.inflate(R.layout.contacts_item2, null);
					ItemHolder holder = new ItemHolder(convertView);
					holder.kind = item.kind;
					setItem(holder, item, position);
					convertView.setTag(holder);
				} else if (item.kind == 4) {
					convertView = inflater.inflate(R.layout.letter_split_item, null);
					SplitHolder split = new SplitHolder(convertView);
					setSplit(split, item, position);
					convertView.setTag(split);
				}
			} else {
				if (item.kind == 0) {
					if (convertView.getTag() instanceof ItemHolder) {
						ItemHolder holder = (ItemHolder) convertView.getTag();
						if (holder.kind == item.kind) {
							setItem(holder, item, position);
						} else {
							convertView = inflater.inflate(
									R.layout.contacts_item_circle, null);
							holder = new ItemHolder(convertView);
							holder.kind = item.kind;
							setItem(holder, item, position);
							convertView.setTag(holder);
						}
					} else {
						convertView = inflater.inflate(R.layout.contacts_item_circle,
								null);
						ItemHolder split = new ItemHolder(convertView);
						split.kind = item.kind;
						setItem(split, item, position);
						convertView.setTag(split);
					}
				} else if (item.kind == 1) {
					if (convertView.getTag() instanceof ItemHolder) {
						ItemHolder holder = (ItemHolder) convertView.getTag();
						if (holder.kind == item.kind) {
							setItem(holder, item, position);
						} else {
							convertView = inflater.inflate(
									R.layout.contacts_item_circle2, null);
							holder = new ItemHolder(convertView);
							holder.kind = item.kind;
							setItem(holder, item, position);
							convertView.setTag(holder);
						}
					} else {
						convertView = inflater.inflate(R.layout.contacts_item_circle2,
								null);
						ItemHolder split = new ItemHolder(convertView);
						split.kind = item.kind;
						setItem(split, item, position);
						convertView.setTag(split);
					}
				} else if (item.kind == 2) {
					if (convertView.getTag() instanceof ItemHolder) {
						ItemHolder holder = (ItemHolder) convertView.getTag();
						if (holder.kind == item.kind) {
							setItem(holder, item, position);
						} else {
							convertView = inflater.inflate(R.layout.contacts_item,
									null);
							holder = new ItemHolder(convertView);
							holder.kind = item.kind;
							setItem(holder, item, position);
							convertView.setTag(holder);
						}
					} else {
						convertView = inflater.inflate(R.layout.contacts_item, null);
						ItemHolder split = new ItemHolder(convertView);
						split.kind = item.kind;
						setItem(split, item, position);
						convertView.setTag(split);
					}
				} else if (item.kind == 3) {
					if (convertView.getTag() instanceof ItemHolder) {
						ItemHolder holder = (ItemHolder) convertView.getTag();
						if (holder.kind == item.kind) {
							setItem(holder, item, position);
						} else {
							convertView = inflater.inflate(R.layout.contacts_item2,
									null);
							holder = new ItemHolder(convertView);
							holder.kind = item.kind;
							setItem(holder, item, position);
							convertView.setTag(holder);
						}
					} else {
						convertView = inflater.inflate(R.layout.contacts_item2, null);
						ItemHolder split = new ItemHolder(convertView);
						split.kind = item.kind;
						setItem(split, item, position);
						convertView.setTag(split);
					}
				} else if (item.kind == 4) {
					if (convertView.getTag() instanceof SplitHolder) {
						SplitHolder split = (SplitHolder) convertView.getTag();
						setSplit(split, item, position);
					} else {
						convertView = inflater.inflate(R.layout.letter_split_item,
								null);
						SplitHolder split = new SplitHolder(convertView);
						setSplit(split, item, position);
						convertView.setTag(split);
					}
				}
			}
			// Only kind 0 and 1 rows are made clickable; a clickable row view handles the touch
			// itself, so in a ListView those rows do not reach onItemClick.
			convertView.setClickable(item.kind == 0 || item.kind == 1);
			return convertView;
		}
	}

	/**
	 * Hides the letter overlay; posted 1.5 s after each letter touch.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refetches whatever the request or result code, for example after JoinActivity returns
		// from the invitation row.
		getRemoteItems();
	}

	/**
	 * Opens JoinActivity with plain startActivity, so finishing there does not trigger
	 * onActivityResult here.
	 */
	public class JoinAction extends ActionBar.AbstractAction {
		public JoinAction() {
			super(0, R.string.org_join);
		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(MyOrgActivity.this, JoinActivity.class);
			startActivity(intent);
		}

	}

	@Override
	public void onClick(View v) {
		// Every click routed here falls through to default and does nothing.
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		EContacts item = (EContacts) parent.getItemAtPosition(position);
		if (item != null) {
			// Matches the top invitation row built by InstTop (kind 3, id 1) and any kind 2 row
			// whose id is 1; it opens JoinActivity for a result so onActivityResult can refetch
			// the list.
			if (item.kind == 2 || item.kind == 3){
				if (item.id == 1){
					Intent intent = new Intent(MyOrgActivity.this, JoinActivity.class);
					startActivityForResult(intent, 1);
				}
			}
		}
	}
}
