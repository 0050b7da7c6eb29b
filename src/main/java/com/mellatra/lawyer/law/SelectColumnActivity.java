package com.mellatra.lawyer.law;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.adapter.ColumnAdapter;
import com.mellatra.bll.LawColumn;
import com.mellatra.model.EColumn;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Picks one column and returns ColumnID and ColumnName, or with "showcb" picks several and returns
 * a SelectValue map. Both use result code 4007.
 */
public class SelectColumnActivity extends BaseActivity {

	private ListView mListView;
	private ColumnAdapter adapter;
	protected String TAG = "SelColumn";
	private LawColumn column;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_column);
		Init();
	}

	protected void Init() {
		column = LawColumn.getInstance(this);
		List<EColumn> list = column.getItems();
		if(getIntent().getBooleanExtra("showunlimited", false)) {
			EColumn unlimited = new EColumn();
			unlimited.Title = "不限";
			// The "unlimited" entry goes first and keeps EColumn's default ColumnID.
			list.add(0, unlimited);
		}
		Intent intent = this.getIntent();
		adapter = new ColumnAdapter(this, list);
		boolean showcb = intent.getBooleanExtra("showcb", false);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("专业方向");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		adapter.setShowCb(showcb);
		// At most 5 selections by default. A value of 0 or less removes the limit, per the check
		// in the click handler.
		adapter.setMaxSelect(intent.getIntExtra("MaxSelect", 5));
		mListView = (ListView)findViewById(R.id.list);
		if(!showcb){
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					com.mellatra.model.EColumn item = (com.mellatra.model.EColumn) parent.getItemAtPosition(position);
					Intent intent = new Intent();
					intent.putExtra("ColumnID", item.ColumnID);
					intent.putExtra("ColumnName", item.Title);
					setResult(Define.SelColumn, intent);
					finish();
				}
			});
		} else {
			actionBar.addAction(new doSelAction());
			// Preselection from the caller, applied as a Map keyed by ColumnID.
			Serializable tmp = intent.getSerializableExtra("SelectValue");
			if(tmp != null) {
				adapter.setSelectValue((Map)tmp);
			}
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					EColumn item = (com.mellatra.model.EColumn) parent.getItemAtPosition(position);
					ColumnAdapter.ViewHolder holder = (ColumnAdapter.ViewHolder) view.getTag();
					// A checked box can always be unchecked. Checking another is refused once the
					// map holds MaxSelect entries.
					if(!holder.item_cb.isChecked() && adapter.getMaxSelect() > 0 && adapter.selectValue.size() >= adapter.getMaxSelect()) {
						showMessage(String.format("最多选择%1$s个", adapter.getMaxSelect()));
					} else {
						holder.item_cb.toggle();
						if(holder.item_cb.isChecked()) {
							// A column already in the map keeps its stored title.
							if(!adapter.selectValue.containsKey(item.ColumnID))
								adapter.selectValue.put(item.ColumnID, item.Title);
						} else {
							adapter.selectValue.remove(item.ColumnID);
						}
					}
				}
			});
		}
		mListView.setAdapter(adapter);
	}
	
	public class doSelAction extends ActionBar.AbstractAction {
		public doSelAction() {
			super(0, R.string.btn_ok);
		}
		@Override
		public void performAction(View view) {
			Intent intent = new Intent();
			intent.putExtra("SelectValue", (Serializable)adapter.getSelectValue());
			setResult(Define.SelColumn, intent);
			finish();
		}
	}
}
