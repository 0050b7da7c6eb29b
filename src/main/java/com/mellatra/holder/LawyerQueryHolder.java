/*
 * Builds the find-lawyer query form from find_lawyer_step1 and keeps one ERequest that the form
 * edits in place, starting at page 1 with 20 rows per page. Taps on the form rows come to onClick.
 * The work-age row opens a single-choice Alert over the workages table and writes the chosen key
 * into request.IntKeyword1 and into the row label. The area row shows the RegionHolder's view in a
 * PopupWindow below region_location, so setRegion must be called first, and onDestroy dismisses
 * any open popup.
 */
package com.mellatra.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ERequest;
import com.mellatra.widget.Alert;

import java.util.ArrayList;
import java.util.List;

public class LawyerQueryHolder implements View.OnClickListener {

	private Context context;
	private ERequest request;
	private View view;
	private ViewHolder holder;
	/**
	 * Work-age choices keyed 0 to 3; SparseArray keeps its keys sorted, so position i holds key i
	 * here and a dialog index maps straight back to the stored key.
	 */
	private SparseArray<String> workages = new SparseArray<String>();
	private PopupWindow popupWindow;
	private RegionHolder region;

	public void setRegion(RegionHolder region) {
		this.region = region;
	}

	public LawyerQueryHolder(Context context, View event) {

		this.context = context;
		request = new ERequest();
		request.PageSize = 20;
		request.CurrentPage = 1;

		view = LayoutInflater.from(context).inflate(
				R.layout.find_lawyer_step1, null, false);
		
		holder = new ViewHolder(view);
		setDefaultValue();

	}

	public void onDestroy() {
		closePopupWindow();
	}

	public void closePopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public String getString(int resId) {
		return context.getString(resId);
	}

	private void setDefaultValue() {
		workages.put(0, "不限");
		workages.put(1, "5年以下");
		workages.put(2, "5-10年");
		workages.put(3, "10年以上");
	}

	private void setWorkAge() {

		List<String> names = new ArrayList<String>();

		for (int i = 0; i < workages.size(); i++) {
			names.add(workages.get(workages.keyAt(i)));
		}
		final Alert d = Alert.create(context,
				getString(R.string.law_user_workage),
				"请选择要查询的执业年限", false);
		// Preselects the row of the current IntKeyword1; a value that is not one of the keys makes
		// indexOfKey return a negative number.
		d.setIndex(workages.indexOfKey(request.IntKeyword1));
		d.setSingleChoiceItems(workages.indexOfKey(request.IntKeyword1),
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						d.setIndex(checkedId);
					}

				}, names.toArray(new String[names.size()]));

		d.setRightButtonText("确定");
		d.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns the dialog's index back into a key: index 2 gives key 2, so the label
				// becomes 5-10年 and IntKeyword1 becomes 2.
				int key = workages.keyAt(d.getIndex());
				holder.tv_workage.setText(workages.get(key));
				request.IntKeyword1 = key;
				d.dismiss();
			}
		});
		d.show();

	}

	private void showArea() {
		// Reuses the single view owned by RegionHolder, so region must already be set; each call
		// wraps that view in a new PopupWindow.
		View view = region.getView();
		popupWindow = new PopupWindow(view);
		popupWindow.setWidth(LayoutParams.FILL_PARENT);
		popupWindow.setHeight(LayoutParams.FILL_PARENT);
		view.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				closePopupWindow();
				return false;
			}
		});
		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						closePopupWindow();
					}
				}
				return false;
			}
		});
		// Focusable lets the popup receive the Back key handled above; update applies these
		// settings before the window is shown.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		popupWindow.showAsDropDown(holder.region_location);

	}

	@Override
	public void onClick(View v) {
		// rl_law_type, rl_column and button1 are also wired to this listener but match neither
		// branch, so taps on them change nothing here.
		int id = v.getId();
		if (id == R.id.rl_workage) {
			setWorkAge();
		} else if (id == R.id.rl_area) {
			showArea();
		}
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public class ViewHolder {

		 private View rl_column,rl_law_type, rl_workage, rl_area;
		 private TextView tv_column,tv_law_type, tv_workage, tv_area;
		 private ActionBar actionBar1;
		 private Button button1;
		 private View region_location;

		public ViewHolder(View view) {
			region_location = view.findViewById(R.id.region_location);
			actionBar1 = (ActionBar) view.findViewById(R.id.actionBar1);
			actionBar1.setVisibility(View.GONE);
			button1 = (Button) view.findViewById(R.id.button1);
			rl_area = view.findViewById(R.id.rl_area);
			rl_column = view.findViewById(R.id.rl_column);
			rl_law_type = view.findViewById(R.id.rl_law_type);
			rl_workage = view.findViewById(R.id.rl_workage);

			tv_area = (TextView) view.findViewById(R.id.tv_area);
			tv_column = (TextView) view.findViewById(R.id.tv_column);
			tv_law_type = (TextView) view.findViewById(R.id.tv_law_type);
			tv_workage = (TextView) view.findViewById(R.id.tv_workage);
			rl_workage.setOnClickListener(LawyerQueryHolder.this);
			rl_law_type.setOnClickListener(LawyerQueryHolder.this);
			button1.setOnClickListener(LawyerQueryHolder.this);
			rl_area.setOnClickListener(LawyerQueryHolder.this);
			rl_column.setOnClickListener(LawyerQueryHolder.this);
			view.setTag(this);
		}
	}

	public void setTitle(CharSequence title) {
		holder.actionBar1.setTitle(title);

	}

	/**
	 * Returns the live request object, so choices made later in the dialog show up in it without
	 * calling this again.
	 */
	public ERequest getRequest() {
		return request;
	}

}
