package com.mellatra.lawyer.law;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.core.domain.Link;
import com.mellatra.core.util.AssetUtils;
import com.mellatra.core.util.IntegerUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.widget.BaseAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the entries from the ranklist.json asset. Each one opens as an activity, through a plugin,
 * or as a URL.
 */
public class RankListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private Adapter adapter;
	private ViewHolder holder;
	/**
	 * Shared values handed to every Link through setValues just before it is opened.
	 */
	private Map<String, Object> defValues = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_list_activity);
		defValues.put("homeUrl", Config.getHomeUrl());
		defValues.put("apiUrl", Config.getApiUrl());
		defValues.put("apiUri", Config.getApi(""));
		defValues.put("userid", app.getUserid());
		defValues.put("appVersion", app.getAppVersion());
		defValues.put("avatarUri", com.mellatra.Config.getAvatarUri());
		adapter = new Adapter(this);
		// Must be created after the adapter, because the ViewHolder constructor attaches the
		// adapter to the list.
		holder = new ViewHolder();
		List<Link> linkitems = new ArrayList<Link>();
		AssetUtils asset = AssetUtils.getInstance(this);
		Type t = new TypeToken<List<Link>>() {
		}.getType();
		try {
			List<Link> list = JsonUtils.fromJson(asset.getString("ranklist.json"), t);
			adapter.setData(list);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Link item = (Link) parent.getItemAtPosition(position);
		int Id = item.getId();
		doLink(item);
	}
	
	
	/**
	 * An activity name takes precedence over a URL. With a plugin name the activity is started
	 * through the plugin instead of an Intent. A link with neither does nothing.
	 */
	private void doLink(Link item) {
		item.setValues(defValues);
		if (!TextUtils.isEmpty(item.getActivityName())) {
			if (TextUtils.isEmpty(item.getPlugin())) {
				Intent intent = new Intent();
				intent.setClassName(this, item.getActivityName());
				if (item.getBundle() != null) {
					intent.putExtras(item.getBundle());
				}
				// The link's ID doubles as the request code for the result.
				startActivityForResult(intent, item.getId());
			} else {
				app.RunPlugins(item.getPlugin(), item.getActivityName(),
						item.getBundle());
			}
		} else if (!TextUtils.isEmpty(item.getUrl())) {
			doOpenUrl(item.getUrl(), item.isUseCache());
		}
	}
	class Adapter extends BaseAdapter {
		private List<Link> list = new ArrayList<Link>();
		private Context context;
		private LayoutInflater inflater;
		private Resources res;
		private int iconSize;
		public Adapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			res = context.getResources();
			// A 37 dp icon, for example 74 px at density 2.0.
			iconSize = IntegerUtils
					.dip2px(context, 37);
		}
		public void setData(List<Link> list) {
			this.list.clear();
			this.list.addAll(list);
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Link getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Link item = getItem(position);
			// A new row's ItemHolder stores itself as the view tag, which the recycled branch
			// reads back.
			if (view == null) {
				view = inflater.inflate(R.layout.link_item9, null);				 
				ItemHolder holder = new ItemHolder(view);
				holder.DataBind(item);
			} else {
				ItemHolder holder = (ItemHolder) view.getTag();
				holder.DataBind(item);
			}
			return view;
		}
		class ItemHolder {
			private TextView tv_title;
			public ItemHolder(View v) {
				tv_title = (TextView) ViewUtils.findViewById(v, R.id.tv_title);
				v.setTag(this);
			}
			public void DataBind(Link item) {
				tv_title.setText(item.getTitle());
				// The icon is looked up by drawable name, and the resolved ID is written back into
				// the link.
				item.setIconResid(res.getIdentifier(item.getIcon(), "drawable",
						context.getPackageName()));
				Drawable drawable = res.getDrawable(item.getIconResid());
				// Bounds run from 1 to iconSize, so a 74 px size draws a 73 px square.
				drawable.setBounds(1, 1, iconSize, iconSize);
				tv_title.setCompoundDrawables(drawable, null, null, null);
			}
		}
	}
	/**
	 * Sets up the action bar and list in its constructor, so it needs the content view and adapter
	 * already in place.
	 */
	class ViewHolder {
		private ActionBar actionBar;
		private ListView listView1;
		public ViewHolder() {
			actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setTitle("排行榜");
			actionBar.setHomeAction(new BackAction());
			listView1 = (ListView) findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
			listView1.setOnItemClickListener(RankListActivity.this);
		}
	}
}
