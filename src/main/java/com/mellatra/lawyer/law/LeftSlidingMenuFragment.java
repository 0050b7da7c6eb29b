package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mellatra.Define;

/**
 * MainActivity's left menu. Each item switches the content area to the slot of the same id (see
 * MainActivity.initSlidingMenu) through method 2001, which also closes the menu. The item of the
 * slot shown now stays marked, also when another sender switched the slot.
 */
public class LeftSlidingMenuFragment extends BaseFragment {
	/** Slot ids in MainActivity's order: home, guide, service terms, contact us, settings, about. */
	private static final int[] IDS = { 1, 2, 3, 4, 5, Define.PAGE_ABOUT };
	private static final int[] TITLES = { R.string.left_menu_home, R.string.left_menu_guide,
			R.string.left_menu_serviceterms, R.string.left_menu_contactus, R.string.left_menu_setting,
			R.string.left_menu_about };
	private ListView listView;
	private int currentId = IDS[0];

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bun = msg.getData();
			if (bun.getInt("Method") == Define.METHOD_SWITCH_FRAGMENT) {
				int id = bun.getInt("id"), index = bun.getInt("index");
				if (id > 0)
					currentId = id;
				else if (index >= 0 && index < IDS.length)
					currentId = IDS[index];
				ResumeMenuPlace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.setHandler(Define.HANDLER_TASK, getId(), handler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.left_sliding_menu, container, false);
		listView = (ListView) view.findViewById(R.id.lv_left_menu);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				currentId = IDS[position];
				ResumeMenuPlace();
				Bundle data = new Bundle();
				data.putInt("Method", Define.METHOD_SWITCH_FRAGMENT);
				data.putInt("id", IDS[position]);
				SendMessage(Define.HANDLER_TASK, data);
			}
		});
		ResumeMenuPlace();
		return view;
	}

	@Override
	public void onDestroy() {
		app.removeHandler(Define.HANDLER_TASK, getId());
		super.onDestroy();
	}

	/** Marks the item of the slot shown now. */
	public void ResumeMenuPlace() {
		if (listView == null)
			return;
		for (int i = 0; i < IDS.length; i++) {
			if (IDS[i] == currentId)
				listView.setItemChecked(i, true);
		}
	}
}
