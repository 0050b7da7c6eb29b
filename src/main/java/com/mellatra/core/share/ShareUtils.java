/*
 * Shows a popup grid of share targets at the bottom of the screen and dispatches the chosen one.
 * Construction picks app keys by package name and stores them in static fields. It hands those
 * keys to the Weichat and QQ helpers and builds an adapter over three fixed items. show stores the
 * content in a Share model, inflates the popup once per instance and displays it. A tap on an item
 * reaches onItemClick, which picks the Weichat or QQ call by item id and then dismisses the popup.
 * show must run before any item click, because onItemClick reads the model it sets.
 */
package com.mellatra.core.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class ShareUtils implements AdapterView.OnItemClickListener {
	/**
	 * These statics are rewritten by every construction, so all code reads the values set most
	 * recently.
	 */
	public static String QQAppID;
	public static String QQAppSecret;
	public static String WxAppID;
	public static String WxAppSecret;
	public static String WxUrl;
	private static ShareUtils m_instance;
	private Context context;
	private PopupWindow popupWindow;
	private String pk;
	private QQ qq;
	private Weichat weichat;
	private Adapter adapter;
	private Share model;
	private Activity activity;
	private ViewHolder holder;

	/**
	 * The context must be an Activity. A call from a different activity builds a new instance
	 * bound to that activity.
	 */
	public static ShareUtils getInstance(Context context) {
		// The activity is compared by reference; a call from another activity builds a new
		// instance with its own popup.
		if (m_instance == null || m_instance.activity != context) {
			synchronized (ShareUtils.class) {
				m_instance = new ShareUtils(context);
			}
		}

		return m_instance;
	}

	public ShareUtils(Context context) {
		// The application context is used for inflation and resources. The activity is kept for
		// QQ, whose share casts its context to Activity.
		this.activity = (Activity) context;
		this.context = context.getApplicationContext();
		this.pk = this.context.getPackageName();
		init();
		// 添加数据
		List<ShareItem> list = new ArrayList<ShareItem>();

		// Ids 1 to 3 must match the cases in onItemClick.
		list.add(new ShareItem(1, "微信", R.drawable.logo_wechat));
		list.add(new ShareItem(2, "朋友圈", R.drawable.logo_wechatmoments));
		list.add(new ShareItem(3, "QQ", R.drawable.logo_qq));
		
		adapter = new Adapter(list);
	}

	private void init() {
		// The download link carries this app's package name.
		WxUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=" + pk;
		// The first named package gets the first key set; every other package gets the second set,
		// since both inner branches assign it.
		if (pk.contentEquals("com.mellatra.lawyer.law")) {
			WxAppID = "YOUR_WX_APP_ID_1";
			WxAppSecret = "YOUR_WX_APP_SECRET_1";
			QQAppID = "YOUR_QQ_APP_ID_1";
			QQAppSecret = "YOUR_QQ_APP_SECRET_1";
		} else {
			if (pk.contentEquals("com.mellatra.lawyer.law")) {
				WxAppID = "YOUR_WX_APP_ID_2";
				WxAppSecret = "YOUR_WX_APP_SECRET_2";
				QQAppID = "YOUR_QQ_APP_ID_2";
				QQAppSecret = "YOUR_QQ_APP_SECRET_2";
			} else {
				WxAppID = "YOUR_WX_APP_ID_2";
				WxAppSecret = "YOUR_WX_APP_SECRET_2";
				QQAppID = "YOUR_QQ_APP_ID_2";
				QQAppSecret = "YOUR_QQ_APP_SECRET_2";
			}
		}
		weichat = Weichat.getInstance(context);
		weichat.setAppId(WxAppID);
		weichat.setAppSecret(WxAppSecret);
		qq = QQ.getInstance(activity);
		qq.setAppId(QQAppID);
		qq.setAppSecret(QQAppSecret);
	}

	/**
	 * 配置分享内容
	 * @param view
	 * @param title
	 * @param description
	 * @param url
	 * @param picUrl
	 */
	public void show(View view, String title, String description, String url,
			String picUrl) {
		// A new model is built on each call while the popup is reused, so later calls only change
		// what gets shared.
		this.model = new Share();
		model.setTitle(title);
		model.setDescription(description);
		model.setUrl(url);
		model.setPicUrl(picUrl);
		// The first show inflates the layout; ViewHolder then attaches the adapter and this object
		// as the grid's click listener.
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupWindowView = inflater.inflate(R.layout.share_dialog, null);

			holder = new ViewHolder(popupWindowView);
			popupWindow = new PopupWindow(popupWindowView,
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT, true);
			// A tap on the popup's root view, outside any grid item, closes the popup.
			popupWindowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The popup is anchored to the bottom of the window that holds view, with no offset.
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		// 监听菜单退出
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		// 监听菜单以外点击
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets every touch reach the popup's own handling.
				return false;
			}
		});
	}

	class ViewHolder {
		private MyGridView myGridView1;

		public ViewHolder(View convertView) {
			myGridView1 = (MyGridView) ViewUtils
					.findViewById(convertView, R.id.myGridView1);
			myGridView1.setAdapter(adapter);
			myGridView1.setOnItemClickListener(ShareUtils.this);
		}
	}

	class Adapter extends BaseAdapter {
		private List<ShareItem> list = new ArrayList<ShareItem>();
		private float density;

		public Adapter(List<ShareItem> list) {
			this.list = list;
			DisplayMetrics dm = new DisplayMetrics();
			this.density = context.getResources().getDisplayMetrics().density;
		}

		/**
		 * The list is cleared before copying, so passing the same list object the adapter already
		 * holds would leave it empty.
		 */
		public void setData(List<ShareItem> list) {
			this.list.clear();
			this.list.addAll(list);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ShareItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; onItemClick reads the ShareItem itself and not this id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShareItem item = getItem(position);
			// A fresh row inflates the layout and its ItemHolder stores itself as the view's tag;
			// a recycled row gets the holder back from that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.share_item1, null);
				ItemHolder holder = new ItemHolder(convertView);
				holder.DataBind(item);
			} else {
				ItemHolder holder = (ItemHolder) convertView.getTag();
				holder.DataBind(item);
			}
			return convertView;
		}

		class ItemHolder {
			private ImageView iv_icon;
			private TextView tv_title;

			public ItemHolder(View convertView) {
				iv_icon = (ImageView) ViewUtils.findViewById(convertView,
						R.id.iv_icon);
				tv_title = (TextView) ViewUtils.findViewById(convertView,
						R.id.tv_title);
				convertView.setTag(this);
			}

			public void DataBind(ShareItem bean) {
				this.tv_title.setText(bean.getTitle());
				this.iv_icon.setImageResource(bean.getIconResid());
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dispatch by item id: the third entry has id 3 and calls qq.doShare. An unknown id shares
		// nothing, but the popup is still dismissed.
		ShareItem item = (ShareItem) parent.getItemAtPosition(position);
		switch (item.getId()) {
		case 1:
			weichat.doShare(model);
			break;
		case 2:
			weichat.doShareCircle(model);
			break;
		case 3:
			qq.doShare(model);
			break;
		default:
			break;
		}
		popupWindow.dismiss();
	}
}
