/*
 * Lets the user pick a product column from a list and returns its id and name to the caller as the
 * activity result. The columns come from ProductColumn and are regrouped by the adapter so that
 * each group is shared by a top-level column and its children. They are drawn with two row
 * layouts: a title row for top-level columns and an item row with an optional icon for children. A
 * tap returns a result only for a column that passes the selectability check; other taps do
 * nothing.
 */
package com.mellatra.lawshop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.bll.ProductColumn;
import com.mellatra.core.R;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.model.EProductColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SelectColumnActivity extends BaseActivity {

	private ProductColumn pc;
	private Adapter adapter;
	private ListView mListView;

	public SelectColumnActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_column);
		ActionBar actionBar = (ActionBar) findViewById(com.mellatra.lawyer.law.R.id.actionBar1);
		actionBar.setTitle("产品类别");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
		pc = ProductColumn.getInstance(this);
		Init();
	}

	protected void Init() {
		// The adapter regroups this list in place when it is constructed.
		List<EProductColumn> list = pc.getItems();
		adapter = new Adapter(this, list);
		mListView = (ListView) findViewById(com.mellatra.lawyer.law.R.id.list);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EProductColumn item = (EProductColumn) parent
						.getItemAtPosition(position);
				// Child columns are always selectable; top-level ones only with tag bit 1024
				if (item.parentID.longValue() != 0 || (item.tag.intValue() | 1024) == item.tag.intValue()) {
					Intent intent = new Intent();
					intent.putExtra("ID", item.getColumnId());
					intent.putExtra("Name", item.getName());
					// Returns result code Define.SelColumn with extras ID and Name, then closes
					// the activity.
					setResult(Define.SelColumn, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Adapter over the regrouped column list; it picks a title or item row layout for each entry.
	 */
	class Adapter extends BaseAdapter {
		private List<EProductColumn> items = new ArrayList<EProductColumn>();
		private Activity context;
		/**
		 * Icon edge length used for the drawable bounds in getIcon.
		 */
		private int iconSize = 52;
		Resources resources;

		public Adapter(Activity context, List<EProductColumn> items) {
			this.context = context;
			this.items = items;
			InitData();
		}

		public Adapter(Activity context, List<EProductColumn> items, int layout,
				int Height) {
			this.context = context;
			this.items = items;
			InitData();
		}

		public void setData(List<EProductColumn> data) {
			this.items = data;
			InitData();
		}

		/**
		 * Groups columns by key: a top-level column (parentID 0) uses its own columnId, and a
		 * child uses its parentID, so a parent and its children share one key. The TreeMap yields
		 * groups in ascending key order, and each group keeps input order. Example: A(id 5, top),
		 * B(parent 5), C(id 2, top), D(parent 2) becomes C, D, A, B.
		 */
		private void InitData() {

			resources = context.getResources();
			Map<Long, List<EProductColumn>> tmp = new TreeMap<Long, List<EProductColumn>>();
			for (EProductColumn item : items) {
				long key = item.parentID==0?item.columnId:item.parentID;
				if (tmp.containsKey(key)) {
					tmp.get(key).add(item);
				} else {
					List<EProductColumn> l = new ArrayList<EProductColumn>();
					l.add(item);
					tmp.put(key, l);
				}
			}
			// Clears the caller's list object itself, since items refers to it; the groups in tmp
			// are separate lists, so refilling from them still works.
			items.clear();
			for (long key : tmp.keySet()) {
				items.addAll(tmp.get(key));
			}
			tmp.clear();
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public EProductColumn getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private Drawable getIcon(EProductColumn item) {
			// Looks up a drawable named icon_st_ plus the column id. getIdentifier returns 0 when
			// there is none, which leaves the row without an icon.
			int resId = resources.getIdentifier("icon_st_"
					+ item.getColumnId(), "drawable", context.getPackageName());
			Drawable drawable = null;
			if (resId > 0) {
				drawable = resources.getDrawable(resId);
				// Compound drawables need explicit bounds; here they span (1,1) to (52,52), a
				// 51-pixel square.
				drawable.setBounds(1, 1, iconSize, iconSize);
			}
			return drawable;
		}

		private void setTitle(TitleHolder holder, EProductColumn item,
				int position) {
			holder.tv_title.setText(item.name);
		}

		private void setItem(ViewHolder holder, EProductColumn item,
				int position) {
			holder.tv_title.setText(item.getName());
			holder.tv_title.setCompoundDrawables(getIcon(item), null, null,
					null);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			EProductColumn item = getItem(position);
			LayoutInflater mInflater = context.getLayoutInflater();
			// With no recycled view, a new one is inflated in the layout that matches the entry's
			// level.
			if (view == null) {
				if (item.parentID==0) {
					view = mInflater.inflate(com.mellatra.libs.doc.R.layout.column_title, null);
					TitleHolder titleHolder = new TitleHolder(view);
					setTitle(titleHolder, item, position);
					view.setTag(titleHolder);
				} else {
					view = mInflater.inflate(com.mellatra.libs.doc.R.layout.column_item3, null);
					ViewHolder holder = new ViewHolder(view);
					setItem(holder, item, position);
					view.setTag(holder);
				}
			} else {
				// A recycled view may be of the other row kind, so the holder type in its tag
				// decides whether it can be reused or a fresh view must be inflated.
				if (item.parentID==0) {
					if (view.getTag() instanceof TitleHolder) {
						setTitle((TitleHolder) view.getTag(), item, position);
					} else {
						view = mInflater.inflate(com.mellatra.libs.doc.R.layout.column_title, null);
						TitleHolder titleHolder = new TitleHolder(view);
						setTitle(titleHolder, item, position);
						view.setTag(titleHolder);
					}
				} else {
					if (view.getTag() instanceof ViewHolder) {
						setItem((ViewHolder) view.getTag(), item, position);
					} else {
						view = mInflater.inflate(com.mellatra.libs.doc.R.layout.column_item3, null);
						ViewHolder holder = new ViewHolder(view);
						setItem(holder, item, position);
						view.setTag(holder);
					}
				}
			}

			return view;
		}

		class ViewHolder {
			private TextView tv_title;

			public ViewHolder(View v) {
				tv_title = (TextView) v.findViewById(com.mellatra.lawyer.law.R.id.tv_title);
			}
		}

		class TitleHolder {
			private TextView tv_title;

			public TitleHolder(View v) {
				tv_title = (TextView) v.findViewById(com.mellatra.lawyer.law.R.id.tv_title);
			}
		}
	}
}
