package com.mellatra.widget.time;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fills the given view (a ViewGroup) with number pickers: initDateTimePicker(Date, Date) picks a
 * begin and an end time of day (hour, minute each), initDateTimePicker(Date, int) picks one date
 * whose fields are chosen by the bits of flag: 4 year, 2 month, 1 day, 8 hour, 16 minute (6 picks
 * year and month). Fields without a picker keep the value of the date given.
 */
public class WheelMain {
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE };
	private static final int[] BITS = { 4, 2, 1, 8, 16 };
	public int screenheight;
	private View view;
	private LinearLayout row;
	private Calendar time, beginTime, endTime;
	private List<Calendar> owners = new ArrayList<Calendar>();
	private List<Integer> fields = new ArrayList<Integer>();
	private List<NumberPicker> pickers = new ArrayList<NumberPicker>();

	public WheelMain(View view) {
		this.view = view;
	}

	public void initDateTimePicker(Date begin, Date end) {
		reset();
		beginTime = calendar(begin);
		endTime = calendar(end);
		addPicker(beginTime, Calendar.HOUR_OF_DAY);
		addPicker(beginTime, Calendar.MINUTE);
		TextView to = new TextView(view.getContext());
		to.setText(" - ");
		row.addView(to);
		addPicker(endTime, Calendar.HOUR_OF_DAY);
		addPicker(endTime, Calendar.MINUTE);
	}

	public void initDateTimePicker(Date date, int flag) {
		reset();
		time = calendar(date);
		for (int i = 0; i < FIELDS.length; i++) {
			if ((flag & BITS[i]) != 0)
				addPicker(time, FIELDS[i]);
		}
	}

	public Date getTime() {
		return read(time);
	}

	public Date getBeginTime() {
		return read(beginTime);
	}

	public Date getEndTime() {
		return read(endTime);
	}

	private void reset() {
		ViewGroup group = (ViewGroup) view;
		group.removeAllViews();
		row = new LinearLayout(view.getContext());
		row.setGravity(Gravity.CENTER);
		group.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		owners.clear();
		fields.clear();
		pickers.clear();
	}

	private static Calendar calendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	private void addPicker(Calendar c, int field) {
		// months are shown 1-12; years from 1900 to 2100
		int offset = field == Calendar.MONTH ? 1 : 0;
		NumberPicker picker = new NumberPicker(view.getContext());
		picker.setMinValue(field == Calendar.YEAR ? 1900 : c.getMinimum(field) + offset);
		picker.setMaxValue(field == Calendar.YEAR ? 2100 : c.getMaximum(field) + offset);
		picker.setValue(c.get(field) + offset);
		row.addView(picker);
		owners.add(c);
		fields.add(field);
		pickers.add(picker);
	}

	/**
	 * The picked values over the given date; a day beyond the picked month's last is cut to it.
	 */
	private Date read(Calendar base) {
		Calendar c = (Calendar) base.clone();
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		for (int i = 0; i < pickers.size(); i++) {
			if (owners.get(i) != base)
				continue;
			int field = fields.get(i), value = pickers.get(i).getValue();
			if (field == Calendar.DAY_OF_MONTH)
				day = value;
			else
				c.set(field, field == Calendar.MONTH ? value - 1 : value);
		}
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return c.getTime();
	}
}
