package com.mellatra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.adapter.RegionListAdapter;
import com.mellatra.bll.Region;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ERegion;
import com.mellatra.utils.Fetch;
import com.mellatra.widget.MyLetterListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picks a region from res/raw/region: a province, then one of its cities. With a "TableName" extra
 * only that table's regions are listed, and "addunlimited" puts "不限" (RegionID 0) on top. The
 * choice goes back with RESULT_OK as "RegionID" and "Name" ("Province City" for a city).
 */
public class SelectCityListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private static final String PROVINCE_TABLE = "vIFO_Province";
	private static final String CITY_TABLE = "vIFO_City";
	private ActionBar actionBar;
	private ListView listView;
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private String tableName;
	private boolean addUnlimited;
	/** The province whose cities are listed, or null while the provinces are listed. */
	private ERegion province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myletter_listview1);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		tableName = getIntent().getStringExtra("TableName");
		addUnlimited = getIntent().getBooleanExtra("addunlimited", false);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		MyLetterListView letterListView = (MyLetterListView) findViewById(R.id.myLetterListView1);
		letterListView.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				Integer position = alphaIndexer.get(s);
				if (position != null)
					listView.setSelection(position);
			}
		});
		showRegions(null, new Region(this, TextUtils.isEmpty(tableName) ? PROVINCE_TABLE : tableName).getItems());
	}

	private void showRegions(ERegion parent, List<ERegion> items) {
		province = parent;
		actionBar.setTitle(parent != null ? parent.Name : getString(R.string.select_city_title));
		alphaIndexer.clear();
		RegionListAdapter adapter = new RegionListAdapter(this, alphaIndexer, items, null);
		if (parent == null && addUnlimited) {
			ERegion region = new ERegion();
			region.RegionID = 0;
			region.Name = "不限";
			region.Alif = "☆";
			region.ShortAlif = "☆";
			region.kind = 1;
			adapter.addTopItem(region, true);
		}
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ERegion item = (ERegion) parent.getItemAtPosition(position);
		if (item.kind == 4)
			return;
		// Without a TableName the choice goes on from a province to its cities.
		if (province == null && TextUtils.isEmpty(tableName) && item.RegionID > 0) {
			List<ERegion> cities = new ArrayList<ERegion>();
			try {
				cities = new Region(this, CITY_TABLE).getItems(item.RegionID);
			} catch (Exception e) {
				Fetch.Debug(TAG, "no cities for " + item.RegionID);
			}
			if (!cities.isEmpty()) {
				showRegions(item, cities);
				return;
			}
		}
		Intent data = new Intent();
		data.putExtra("RegionID", item.RegionID);
		data.putExtra("Name", province == null ? item.Name : province.Name + " " + item.Name);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		if (province != null)
			showRegions(null, new Region(this, PROVINCE_TABLE).getItems());
		else
			super.onBackPressed();
	}
}
