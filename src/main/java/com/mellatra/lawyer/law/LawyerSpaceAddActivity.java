/*
 * Lets the user compose a space post from text plus up to nine album pictures and submit it. The
 * grid shows the chosen pictures followed by a plus placeholder, and tapping any cell opens the
 * picture picker with the current list. The action-bar action runs doAdd, which starts a
 * background request. When the server answers with code 200, the post is stored locally, each
 * picture is queued for upload under the returned article ID, and the screen finishes with result
 * 10701 and that ID.
 */
package com.mellatra.lawyer.law;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.bll.Article;
import com.mellatra.bll.UploadItem;
import com.mellatra.model.EAlbumItem;
import com.mellatra.model.EArticle;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUploadItem;
import com.mellatra.utils.AlbumHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 律师空间发表页面
 * **/
public class LawyerSpaceAddActivity extends BaseActivity {
	private ActionBar actionBar;
	private ViewHolder holder;
	private AlbumHelper helper;
	/**
	 * Shared with the adapter, so it also holds the plus placeholder whenever fewer than nine
	 * pictures are present.
	 */
	private List<EAlbumItem> list = new ArrayList<EAlbumItem>();
	private AddAdapter adapter;
	private Article article;
	private Context context;
    private EArticle model;
    /**
     * Set after a successful post so the action bar cannot submit the same post twice.
     */
    private boolean IsSuccess = false;
    public LoadingDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lawyer_space_add);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.chat_lawyer_space));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
		actionBar.addAction(new doAddAction());
		context = this;
		article = new Article(this);
		model = new EArticle();
		model.UserID = app.getUserID();
		model.BUserID = userinfo.getUserID(app.getUserID());
        holder = new ViewHolder(this);
		helper = AlbumHelper.getHelper(getApplicationContext());
		adapter = new AddAdapter(this, list);
		holder.gridView1.setAdapter(adapter);
		holder.gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(LawyerSpaceAddActivity.this.getApplicationContext(), AlbumPicturesActivity.class);
				// Sends the whole shared list, placeholder included, so the picker starts from the
				// current selection.
				intent.putExtra("Items", (Serializable) list);
				startActivityForResult(intent, 0);
			}
		});
		setPageName("空间发表内容");
	}

	
	@Override
	public void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();

	}
    
	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageName());
        MobclickAgent.onResume(this);
    }
	
	private class ViewHolder {
		private TextView tv_content;
		private GridView gridView1;

		public ViewHolder(Activity activity) {
			tv_content = (TextView)activity.findViewById(R.id.tv_content);
			gridView1 = (GridView)activity.findViewById(R.id.gridView1);
		}
		public String getIntro() {
			return tv_content.getText().toString();
		}


	}
	

	/**
	 * Grid adapter over the caller's own list: it adds the placeholder to that same list instead
	 * of to a copy.
	 */
	private class AddAdapter extends BaseAdapter {

		private List<EAlbumItem> data = new ArrayList<EAlbumItem>();
		private Context context;
		private Resources resources;
		private EAlbumItem plusItem;

		public AddAdapter(Context context, List<EAlbumItem> items) {
			this.context = context;
			this.data = items;
			resources = this.context.getResources();
			plusItem = new EAlbumItem();
			plusItem.DrawableID = R.drawable.space_plus;
			setPlus();
		}

		// Appends the "add picture" placeholder while fewer than 9 items are shown
		private void setPlus() {
			if (this.data.size() < 9) {
				this.data.add(plusItem);
			}
			notifyDataSetChanged();
		}

		/**
		 * Replaces the backing list with the picker's result and adds the placeholder again when
		 * there is room.
		 */
		public void setData(List<EAlbumItem> Items) {
			this.data = Items;
			setPlus();
		}

		public int getCount() {
			return this.data.size();
		}

		public EAlbumItem getItem(int i) {
			return this.data.get(i);
		}

		public long getItemId(int i) {
			return 0;

		}

		/**
		 * Reuses a recycled cell's ImageView from its tag. Cells with a DrawableID above zero show
		 * that resource, and the rest show the item's bitmap.
		 */
		public View getView(int i, View v, ViewGroup vg) {
			ImageView iv;
			EAlbumItem item = getItem(i);
			if (v == null) {
				v = LayoutInflater.from(this.context).inflate(R.layout.image_item, null);
				iv = (ImageView) v.findViewById(R.id.imageView1);
				v.setTag(iv);
			} else {
				iv = (ImageView) v.getTag();
			}
			// Reset on every bind because a recycled cell may still carry the placeholder's
			// CENTER_INSIDE.
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (item.DrawableID > 0) {
				iv.setImageDrawable(this.resources.getDrawable(item.DrawableID));
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				iv.setImageBitmap(item.getBitmap(helper));
			}
			return v;
		}

	}

    List<byte[]> up_images;
	private void doAdd() {
	    model.Intro = holder.getIntro();
	    model.Details = model.Intro;
	    // The list holds the placeholder, so a size of 1 means no pictures. For example, an empty
	    // text with only the placeholder is rejected, while one picture plus the placeholder (size
	    // 2) passes.
	    if (list.size() < 2 && TextUtils.isEmpty(model.Intro)) {
	    	showMessage("请说两句吧，或是上传图片！");
	    	return;
	    }
        // A running task blocks another submit; the field is cleared in onPostExecute and
        // onCancelled.
        if (addAsyncTask == null) {
        	dialog = new LoadingDialog(this, getString(R.string.sending));
        	dialog.show();
        	addAsyncTask = new AddAsyncTask();
        	addAsyncTask.execute();
        }
	}
	
	
	private AddAsyncTask addAsyncTask;

	/**
	 * Sends the post off the UI thread. The result and message are then handled on the UI thread,
	 * which dismisses the loading dialog in every path.
	 */
	public class AddAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		EMessage msg = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				msg = article.doAddItem(model, up_images,"");
				// Any non-zero code counts as true here, but onPostExecute still requires exactly
				// 200 for success.
				return msg != null && msg.Code != 0;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			addAsyncTask = null;
			if (result && msg.Code == 200) {
				IsSuccess = true;
				showTips(R.drawable.tips_success, "发布成功");

	            model.UserID = app.getUserID();
	            model.UserName = userinfo.getNickName(app.getUserID());
	            model.ArticleID = msg.ItemID;
	            model.Created = TimeHelper.getDate();
	            model.Updated = model.Created;
	            article.Insert(model, "");
	            doUpimage(msg.ItemID);
			} else {
				// After an exception msg may be null, so no tip is shown and only the dialog
				// closes.
				if (msg != null) {
					showTips(R.drawable.tips_error, msg.Message);
				}
			}
			dialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			addAsyncTask = null;
			dialog.dismiss();
		}
	}

	/**
	 * Runs only after the server has assigned ArticleID, because each queued upload carries that
	 * ID in its Args and ItemID.
	 */
	private void doUpimage(int ArticleID) {
		up_images = new ArrayList<byte[]>();
		UploadItem ui = new UploadItem(this);
		int i = 0;
		for (EAlbumItem item : list) {
			// Entries without an image path are skipped.
			if (item.ImagePath == null || TextUtils.isEmpty(item.ImagePath)) {
				continue;
			}
			EUploadItem upitem = new EUploadItem();
			upitem.ActionName = "Article";
			upitem.Method = "upimage";
			upitem.Args = "ArticleID=" + ArticleID + "&UserID=" + app.getUserID();
			upitem.ItemID = ArticleID;
			upitem.Created = TimeHelper.getDate();
			upitem.ID = TimeHelper.getDate().getTime();
			upitem.Status = 0;
			upitem.FilePath = item.ImagePath;
			upitem.ThumbnailPath = item.ThumbnailPath;
			// FileIndex counts only the queued pictures, so it stays contiguous from 0 even when
			// entries are skipped.
			upitem.FileIndex = i;
			upitem.Kind = 1;
			ui.Add(upitem);
			i ++;
		}
		// The upload items are only queued above; the app-level upload is started here, and this
		// screen finishes without waiting for it.
		app.doUpload();
		Intent intent = new Intent();
		intent.putExtra("ItemID", ArticleID);
		// Hands the new article ID back to the caller with result code 10701.
		setResult(10701, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnIntent);
		// Matches on the result code rather than the request code: the picker's 10701 is the only
		// case handled.
		switch (resultCode) {
		case 10701:
			if (imageReturnIntent != null) {
				Serializable s = imageReturnIntent.getSerializableExtra("Items");
				list = (List<EAlbumItem>) s;
				if (s != null) {
					adapter.setData(list);
				}
			}
			break;
		}
	}
	
	public class doAddAction extends ActionBar.AbstractAction {

		public doAddAction() {
			super(0, R.string.space_doAdd);
		}

		@Override
		public void performAction(View view) {
			// Ignored once IsSuccess is set.
			if (!IsSuccess)
			    doAdd();
		}

	}

}
