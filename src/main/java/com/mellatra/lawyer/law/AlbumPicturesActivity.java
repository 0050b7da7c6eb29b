/*
 * Lets the user pick photos from every device album and returns the picks to the caller. All album
 * items are flattened into one grid, and its adapter toggles a selection on each tap while keeping
 * the chosen image paths in map. After every tap the adapter updates the confirm button label, and
 * through PicCallback it updates the bottom thumbnail strip held by BottomImageAdapter. Picks
 * passed in under the Items extra start out selected. The confirm button sends the strip's list
 * back under the same key with result code 10701.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.model.EAlbum;
import com.mellatra.model.EAlbumItem;
import com.mellatra.utils.AlbumHelper;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Fetch;
import com.mellatra.widget.MyGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlbumPicturesActivity extends BaseActivity {
	private List<EAlbumItem> list = new ArrayList<EAlbumItem>();
	private AlbumAdapter adapter;
	private AlbumHelper helper;
	private ImageLoader loader = ImageLoader.getInstance();
	private Button btn_sure;
	private BottomImageAdapter biadapter;
	private MyGridView gl_bottom;
	/**
	 * Key and value are both the ImagePath, so a path can be selected only once and only key
	 * presence is checked.
	 */
	Map<String,String> map=new HashMap<String, String>();//存储选中的图片
	/**
	 * Message what 0 is posted when a tap would pass the limit and shows the limit toast; other
	 * codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showMessage("最多选择9张图片");
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_pictures);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("相册");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		helper = AlbumHelper.getHelper(getApplicationContext());
		// If reading the albums throws, the grid keeps whatever items were added before the
		// failure.
		try {
			List<EAlbum> albums = helper.getAlbums(false);
			if(albums != null){
				for(EAlbum album : albums){
					list.addAll(album.Items);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		btn_sure = (Button) findViewById(R.id.btn_sure);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("Items", (Serializable) biadapter.getData());
				setResult(10701,data);
				finish();
			}
		});
		List<EAlbumItem> selData = new ArrayList<EAlbumItem>();
		// Incoming items with DrawableID > 0 are dropped, and the rest are marked selected through
		// map. For example, [A with DrawableID 0, B with DrawableID 3] leaves the strip holding
		// [A] and map holding only A's path.
		Serializable s = getIntent().getSerializableExtra("Items");
		if(s!=null){
		    selData = (List<EAlbumItem>) s;
		    Iterator<EAlbumItem> it = selData.iterator();
		    while(it.hasNext()){
		    	EAlbumItem item = it.next();
		    	if(item.DrawableID>0){
		    		it.remove();
		    	}else{
		    		map.put(item.ImagePath, item.ImagePath);
		    	}
		    }
		}
		adapter = new AlbumAdapter(this, list);
		// The label uses map.size() rather than the count argument, so three selected paths read
		// 确定 3; it changes only once a tap has happened.
		adapter.setTextCallback(new TextCallback() {
			public void onListen(int count) {
				btn_sure.setText(
						String.format("确定 %1$d",
								map.size()));
			}
		});
		adapter.setImageCallback(new OnImageCallback());
		GridView gridView1 = (GridView) findViewById(R.id.gridView1);
		gridView1.setAdapter(adapter);
		gl_bottom = (MyGridView) findViewById(R.id.gl_bottom);
		biadapter = new BottomImageAdapter(this, selData);
		gl_bottom.setAdapter(biadapter);
		gridView1.setOnScrollListener(mScrollListener);
	}
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					adapter.setFlagBusy(false);
					break;
				// 当用户由于之前已经停止滚动，这时开始触摸滚动屏幕
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					adapter.setFlagBusy(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					adapter.setFlagBusy(true);
					break;
			}
			// Each scroll-state change rebinds the visible cells, which re-reads their selection
			// from map.
			adapter.notifyDataSetChanged();
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	/**
	 * Grid adapter over the activity's list itself, not a copy; selection state lives in the
	 * activity's map.
	 */
	private class AlbumAdapter extends BaseAdapter {
		private Context context;
		private List<EAlbumItem> data;
		private TextCallback textCallback;
		private PicCallback imageCallback;
		public void setFlagBusy(boolean b){	}
		public AlbumAdapter(Context context, List<EAlbumItem> data) {
			this.context = context;
			this.data = data;
		}

		public void setImageCallback (PicCallback callback){
			this.imageCallback = callback;
		}

		public void setTextCallback(TextCallback callback) {
			this.textCallback = callback;
		}

		public int getCount() {
			return data.size();
		}

		public EAlbumItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.album_pictures_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final EAlbumItem item = getItem(position);
			String thumbPath=item.ThumbnailPath;
			if(thumbPath==null||TextUtils.isEmpty(thumbPath)){
				thumbPath=item.ImagePath;
			}
			loader.displayImage("file:///"+ thumbPath, holder.iv, ImageOptions);
			// Selection is recomputed from map on every bind, so a recycled cell never keeps
			// another item's check mark.
			item.IsSelected=map.containsKey(item.ImagePath);
			if (item.IsSelected) {
				holder.selected.setImageResource(R.drawable.icon_data_select);
				holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
			} else {
				holder.selected.setImageDrawable(null);
				holder.text.setBackgroundResource(R.color.white);
			}
			final ViewHolder holder1 = holder;
			holder.iv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String imagePath=data.get(position).ImagePath;
					// The limit of nine counts helper.drr and map together. With 2 in drr and 6 in
					// map the sum is 8, so a toggle is allowed. With 7 in map the sum is 9, so
					// only a picked item can be deselected, and tapping an unpicked one posts
					// message 0.
					if(helper.drr.size() + map.size() < 9){
						item.IsSelected = !item.IsSelected;
						if (item.IsSelected) {
							map.put(imagePath, imagePath);
							holder1.selected.setImageResource(R.drawable.icon_data_select);
							holder1.text.setBackgroundResource(R.drawable.bgd_relatly_line);
						} else if (!item.IsSelected){
							map.remove(imagePath);
							holder1.selected.setImageDrawable(null);
							holder1.text.setBackgroundResource(R.color.white);
						}
					} else if(helper.drr.size() + map.size() >= 9){
						if(item.IsSelected){
							// IsSelected is true on this branch, so this sets it to false.
							item.IsSelected = !item.IsSelected?true:false;
							holder1.selected.setImageDrawable(null);
							holder1.text.setBackgroundResource(R.color.white);
							map.remove(imagePath);
						}else{
							Message m=Message.obtain(mHandler, 0);
							m.sendToTarget();
						}
					}
					// Both callbacks run after every tap, including a refused one, and the item
					// passed on carries its updated IsSelected.
					if(textCallback != null) textCallback.onListen(map.size());
					if(imageCallback != null)imageCallback.onListen(item);
				}
			});
			return convertView;
		}
		private class ViewHolder {
			private ImageView iv;
			private ImageView selected;
			private TextView text;
			public ViewHolder(View view) {
				iv = (ImageView) view.findViewById(R.id.image);
				selected = (ImageView) view.findViewById(R.id.isselected);
				text = (TextView) view.findViewById(R.id.textView1);
			}
		}
	}
	/**
	 * Sets the bitmap only when params[0] equals the ImageView's tag, so a result for a view that
	 * another URL has since reused is logged rather than shown.
	 */
	DrawingHelper.ImageCallback callback = new DrawingHelper.ImageCallback() {
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "callback, bmp not match");
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};
	/**
	 * Backs the bottom thumbnail strip. Its list is the one passed in, so getData returns the same
	 * list the activity filled from the intent, as later edited by ChangeData.
	 */
	private class BottomImageAdapter extends BaseAdapter{
		private List<EAlbumItem> data=new ArrayList<EAlbumItem>();
		private Context context;
		public BottomImageAdapter(Context context,List<EAlbumItem> data) {
			this.context=context;
			this.data=data;
		}
		public List<EAlbumItem> getData(){
			return this.data;
		}
		/**
		 * Removes the first item whose ImageID equals the given ImageID. A selected item is
		 * always appended.
		 */
		public void ChangeData(EAlbumItem item){
			int index=-1;
			for(int i=0;i<data.size();i++){
				if(data.get(i).ImageID.equals(item.ImageID)){
					index=i;
					break;
				}
			}
			// A selected item is appended even when an entry with the same ImageID is already
			// present; only a deselected item that was found gets removed. With [A, B] and B
			// deselected, index is 1 and the strip becomes [A].
			if(item.IsSelected){
				data.add(item);
				
			}else if(index>=0){
				data.remove(index);
			}
			// One column per item keeps the strip in a single row, so two items give two columns.
			gl_bottom.setNumColumns(data.size());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public EAlbumItem getItem(int arg0) {
			return data.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(int i, View v, ViewGroup v1) {
			final EAlbumItem item=getItem(i);
			ImageView iv;
			if(v==null){
				v=View.inflate(context, R.layout.album_thum_item, null);
				iv=(ImageView) v.findViewById(R.id.imageView1);
				v.setTag(iv);//ViewHolder
			}else{
				iv=(ImageView) v.getTag();
			}
			String thumbPath=item.ThumbnailPath;
			if(thumbPath==null||TextUtils.isEmpty(thumbPath)){
				 thumbPath=item.ImagePath;
			}
			Fetch.Debug(TAG, "加载图片："+getCount()+";"+thumbPath);
			loader.displayImage("file:///"+ thumbPath, iv,ImageOptions);
			return v;
		}
	}
	/**
	 * Forwards every tapped grid item to the strip, which adds or removes that thumbnail.
	 */
	private class OnImageCallback implements PicCallback{
		@Override
		public void onListen(EAlbumItem item) {
			biadapter.ChangeData(item);
		}
	}
	/**
	 * Receives the selection count after each grid tap; AlbumAdapter calls it only when one is
	 * set.
	 */
	public interface TextCallback {
		public void onListen(int count);
	}
	/**
	 * Receives the tapped grid item with its updated IsSelected flag.
	 */
	public interface PicCallback {
		public void onListen(EAlbumItem item);
	}
}
