/*
 * Edits one accepting-hours period per weekday and returns the result as JSON. Seven day entries
 * with ids 1 to 7 are built, filled from the AttrItems array of the JsonData extra, and today's
 * entry is marked. Tapping a day opens a time-range dialog that either stores a new begin and end
 * or clears them, and the list redraws from the same entries. The home action, SaveAction,
 * serialises each day that has both times and finishes with result code 4008.
 */
package com.mellatra.lawshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.utils.HtmlHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.DateTimeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetFreeTimeActivity extends BaseActivity{

	private Adapter adapter;
	private ListView mListView;
	/**
	 * Seven entries in weekday order, shared with the adapter and read by SaveAction; an entry's
	 * index is its id minus 1.
	 */
	private List<ItemModel> list;
	public SetFreeTimeActivity() {
		list = new ArrayList<SetFreeTimeActivity.ItemModel>();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setfreetime);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("设置受理时间段");
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The home arrow is SaveAction, so leaving through it returns the current periods to the
		// caller.
		actionBar.setHomeAction(new SaveAction());
		Init();
	}

	private void Init() {
		list.add(new ItemModel(1, "周一"));
		list.add(new ItemModel(2, "周二"));
		list.add(new ItemModel(3, "周三"));
		list.add(new ItemModel(4, "周四"));
		list.add(new ItemModel(5, "周五"));
		list.add(new ItemModel(6, "周六"));
		list.add(new ItemModel(7, "周日"));
		// Expects an object whose AttrItems array holds id, begin and end entries, with times as
		// HH:mm. A parse error is caught, and the days stay without times.
		String  tmp  = HtmlHelper.HtmlDecode(getIntent().getStringExtra("JsonData"));
		try {
			JSONObject json = new JSONObject(tmp);
			if (!json.isNull("AttrItems")) {
				JSONArray arr = json.getJSONArray("AttrItems");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject t = arr.getJSONObject(i);
					int id = t.getInt("id");
					// Ids outside 1 to 7 are ignored; id 3 fills list index 2.
					if (id>=1 && id<=7) {
						list.get(id-1).setBeginTime(TimeHelper.strToDate("HH:mm", t.getString("begin")));
						list.get(id-1).setEndTime(TimeHelper.strToDate("HH:mm", t.getString("end")));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Calendar  calendar   =  Calendar.getInstance(); 
		calendar.setTimeInMillis(System.currentTimeMillis());
		// DAY_OF_WEEK counts Sunday as 1 and Monday as 2. Subtracting 2 gives Monday 0 through
		// Saturday 5, and Sunday -1, which is mapped to index 6.
		int   current_week   =   calendar.get(Calendar.DAY_OF_WEEK)-2;
		list.get(current_week<0?6:current_week).setToDay(true);
		
		adapter = new Adapter(this, list);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final ItemModel item = (ItemModel) parent
						.getItemAtPosition(position);
				if (item != null) {
					Date sTime = item.getBeginTime();
					Date eTime = item.getEndTime();
					// A day with no saved times opens the dialog preset to 09:00 to 17:00.
					if (sTime == null) {
						sTime = TimeHelper.strToDate("1970-01-01 09:00:00");
					}
					if (eTime == null) {
						eTime = TimeHelper.strToDate("1970-01-01 17:00:00");
					}
					final DateTimeDialog dialog = new DateTimeDialog(SetFreeTimeActivity.this, com.mellatra.core.R.style.AlertDialog,R.layout.dialog_periods_time);
					dialog.setDate(sTime, eTime);
					dialog.setTitile("设置预约时间段");
					dialog.setLeftButtonText("确定");
					dialog.setRightButtonText("刪除");
					dialog.setLeftButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The position indexes list directly because the adapter serves that
							// same list.
							list.get(position).setBeginTime(dialog.getBeginTime());
							list.get(position).setEndTime(dialog.getEndTime());
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
					dialog.setRightButtonOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing both times drops this day from the saved JSON, since
							// SaveAction skips entries missing either time.
							item.setBeginTime(null);
							item.setEndTime(null);
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
	}

	public class SaveAction extends ActionBar.AbstractAction {
		public SaveAction() {
			super(com.mellatra.libs.doc.R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			// Builds an array of objects with id, begin and end from the days that have both
			// times; a JSONException for one day is printed and that day is left out.
			Intent data= new  Intent();
			JSONArray array = new JSONArray();
			for (ItemModel item : list) {
				if (item.getBeginTime() != null && item.getEndTime() != null) {
					try {
						JSONObject t = new JSONObject();
						t.put("id", item.getId());
						t.put("begin", TimeHelper.toString(item.getBeginTime(), "HH:mm"));
						t.put("end", TimeHelper.toString(item.getEndTime(), "HH:mm"));
						array.put(t);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			data.putExtra("JsonData", array.toString());
			// Returns result code 4008 with the array string under JsonData.
			setResult(4008, data);
			finish();
		}
	}

	class Adapter extends BaseAdapter {

		private List<ItemModel> items = new ArrayList<ItemModel>();
		private Activity context;

		public Adapter(Activity context, List<ItemModel> items) {
			this.context = context;
			this.items = items;
		}

		public Adapter(Activity context, List<ItemModel> items, int layout,
				int Height) {
			this.context = context;
			this.items = items;
		}

		public void setData(List<ItemModel> data) {
			this.items = data;
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public ItemModel getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			LayoutInflater mInflater = context.getLayoutInflater();
			ItemModel item;
			ViewHolder holder;
			// Rows are recycled, with the holder kept in the view's tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.set_free_time_item, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			item = getItem(position);
			if (item != null) {
				holder.tv_title.setText(item.getName());
				// The value text and today marker are set on every bind, so a recycled row never
				// keeps another day's time or marker.
				if (item.beginTime!=null && item.endTime!=null) {
					holder.tv_value.setText(String.format("%1$s - %2$s",
							TimeHelper.toString(item.beginTime, "HH:mm"),
							TimeHelper.toString(item.endTime, "HH:mm")));
				}else {
					holder.tv_value.setText("");
				}
				if (item.isToDay()) {
					holder.tv_today.setVisibility(View.VISIBLE);
				}else {
					holder.tv_today.setVisibility(View.GONE);
				}
			}
			return view;
		}

		public class ViewHolder {
			public TextView tv_title;
			public TextView tv_value;
			public TextView tv_today;

			public ViewHolder(View v) {
				tv_title = (TextView) v.findViewById(R.id.tv_title);
				tv_value = (TextView) v.findViewById(R.id.tv_value);
				tv_today = (TextView) v.findViewById(R.id.tv_today);
			}
		}
	}

	/**
	 * One weekday: an id from 1 for Monday to 7 for Sunday, a display name, optional begin and end
	 * times shown as HH:mm, and the today flag.
	 */
	class ItemModel {
		private String name;
		private int id;
		private Date beginTime;
		private Date endTime;
		private boolean toDay;
		public ItemModel() {
		}

		public ItemModel(int id, String name) {
			setId(id);
			setName(name);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public Date getBeginTime() {
			return beginTime;
		}

		public void setBeginTime(Date beginTime) {
			this.beginTime = beginTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		public void setEndTime(Date endTime) {
			this.endTime = endTime;
		}

        public boolean isToDay() {
   	 		return toDay;
   	 	}

        public void setToDay(boolean toDay) {
   	 		this.toDay = toDay;
   	 	}
	}
}
