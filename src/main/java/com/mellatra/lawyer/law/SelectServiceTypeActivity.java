/*
 * Lists the service types for the group and tag given in the intent extras and returns the tapped
 * one to the caller. Init asks the ServiceType instance for the items, and the inner Adapter
 * renders each as one name row. A tap packs the item's TypeID and Name into a result intent with
 * result code 4007 and finishes the activity.
 */
package com.mellatra.lawyer.law;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.bll.ServiceType;
import com.mellatra.model.EServiceType;

import java.util.List;

/**
 * 选择服务类型
 */
public class SelectServiceTypeActivity extends BaseActivity {

	private ListView mListView;
	private Adapter adapter;
	private ServiceType st;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_column);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("服务类别");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());

		// st must be set before Init, which reads the items from it.
		st = ServiceType.getInstance(this);
		Init();
	}

	protected void Init() {
		Intent intent = getIntent();
		// Missing GroupID or Tag extras default to 0.
		List<EServiceType> list = st.getItems(intent.getIntExtra("GroupID", 0),
				intent.getIntExtra("Tag", 0));
		adapter = new Adapter(this, list);
		mListView = (ListView) findViewById(R.id.list);

		mListView.setAdapter(adapter);
		mListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// getItemAtPosition goes through Adapter.getItem, so this is the
						// EServiceType at the tapped row.
						EServiceType item = (EServiceType) parent
								.getItemAtPosition(position);
						Intent intent = new Intent();
						intent.putExtra("TypeID", item.TypeID);
						intent.putExtra("TypeName", item.Name);
						setResult(4007, intent);
						finish();
					}
				});
	}

	class Adapter extends BaseAdapter {
		private List<EServiceType> items;
		private Activity context;

		public Adapter(Activity context, List<EServiceType> items) {
			this.context = context;
			this.items = items;
		}

		public Adapter(Activity context, List<EServiceType> items, int layout,
				int Height) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handler ignores the id argument and relies on
			// the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater mInflater = context.getLayoutInflater();
			ViewHolder holder = null;
			// A row is inflated, and its TextView cached in a ViewHolder tag, only when
			// convertView is null; otherwise the recycled row and its cached holder are reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.column_item, null);
				holder = new ViewHolder();
				holder.vName = (TextView) convertView
						.findViewById(R.id.column_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			EServiceType item = this.items.get(position);
			// A null entry leaves the reused row showing its previous name.
			if (item != null) {
				holder.vName.setText(item.Name);
			}
			return convertView;
		}

		public void setData(List<EServiceType> data) {
			this.items = data;
		}

		public class ViewHolder {
			public ImageView vIcon;
			public TextView vName;
		}
	}

}
