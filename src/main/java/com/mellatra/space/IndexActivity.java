package com.mellatra.space;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.QiniuHelper;
import com.mellatra.Config;
import com.mellatra.activity.BaseActivity;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.Article;
import com.mellatra.bll.UploadItem;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EAlbumItem;
import com.mellatra.model.EArticle;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.IntentUtils;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends BaseActivity implements View.OnClickListener {
	private GetRemoteDataAsyncTask getRemoteDataAsyncTask;
	public PullToRefreshListView mPullRefreshListView;
	private ListView listView;
	private SpaceAdapter adapter;
	private View no_data;
	private UploadItem uploadItem;
	private Article article;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ERequest request;
	private ERequest remoteRequest;
	private HeadHolder headHolder;
	private List<EArticle> list = new ArrayList<EArticle>();
	private ELawyer lawyerModel;
	private String ApiUri;
	private int UserID;
	private ActionBar actionBar;
	private  Context context ;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_index);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle("\u5f8b\u4f34\u7a7a\u95f4");
		// The publish action is only added when running under this package name.
		if (getPackageName().equals("com.mellatra.lawyer.law")) {
			actionBar.addAction(new doPublishAction());
		}
	
		Intent intent = getIntent();
		ApiUri = IntentUtils.getString(intent, "ApiUri");
		UserID = intent.getIntExtra("UserID", 0);
		 context = this;
		article = Article.getInstance(context);
		uploadItem = new UploadItem(this);
		
		// Started before the list exists. DataBind later reads list.get(0) and the adapter, so
		// both must be set up by the time the response is handled.
		GetRemoteItem(UserID);
		request = new ERequest();
		request.Ascending = true;
		request.PageSize = 10;
		request.CurrentPage = 1;
		// Cloned after the paging fields are set, so both requests start at page 1 with 10 per
		// page. From here on, request tracks the local page and remoteRequest tracks the server
		// page and its counts.
		remoteRequest = (ERequest) Helper.Clone(request);
		no_data = findViewById(R.id.no_data);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView1);
		mPullRefreshListView.setShowIndicator(true);
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						Helper.Debug(TAG, "OnLastItemVisibleListener");
					}
				});
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				request.CurrentPage = 1;
				remoteRequest.CurrentPage = 1;
				getItems(1);
				GetRemoteData(1);
			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// already on the last page: just close the refresh indicator
				if (request.CurrentPage >= remoteRequest.PageCount && remoteRequest.PageCount > 0) {
					// Also reached when PageCount is 0, meaning the count is still unknown, so the
					// next page is tried anyway.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshView.onRefreshComplete();
						}
					}, 500);
				} else {
					getItems(request.CurrentPage + 1);
					GetRemoteData(remoteRequest.CurrentPage + 1);
				}
			}
		});

		listView = mPullRefreshListView.getRefreshableView();

		// The header placeholder must stay at index 0. DataBind overwrites list.get(0), and new
		// items are inserted at index 1.
		list.add(getHeadItem());
		list.addAll(article.getItems(request));
		// The adapter keeps this same list, not a copy, so removals in SpaceAdapter also change
		// the activity's list.
		adapter = new SpaceAdapter(this, list);
		listView.setAdapter(adapter);

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				GetRemoteData(1);
			}
		}, 500);
		// The extra API call is made only when app.isNewVersion() is true.
		if(app.isNewVersion()){
			InitApi();
		}
	}

	private void InitApi() {
		httpUtils.get("space", ApiUri, null, true, new ResponseHandler() {
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This switches on resultCode, not requestCode; the publish screen is started with
		// requestCode 0.
		switch (resultCode) {
		case 10701:
			if (data != null) {
				int ItemID = data.getIntExtra("ItemID", 0);
				EArticle item = article.getItem(ItemID);
				if (item != null) {
					// Index 1 puts the new article directly below the header.
					list.add(1, item);
					DataSetChanged(request, false);
				}
			}
			break;

		default:
			break;
		}
	}

	// placeholder item (ArticleID -1) rendered as the list header
	private EArticle getHeadItem() {
		EArticle item = new EArticle();
		item.ArticleID = -1;
		if (lawyerModel != null) {
			item.Title = lawyerModel.FullName;
			item.UserID = app.getUserID();
		}
		return item;
	}

	/**
	 * Only one download runs at a time. While a task is pending, further calls are dropped along
	 * with their page number. The field is cleared again in onPostExecute or onCancelled.
	 */
	private void GetRemoteData(int Page) {
		if (getRemoteDataAsyncTask == null) {
			getRemoteDataAsyncTask = new GetRemoteDataAsyncTask();
			getRemoteDataAsyncTask.execute(Page);
		}
	}

	private void getItems(int page) {
		request.CurrentPage = page;
		List<EArticle> tmp = article.getItems(request);
		if (page == 1) {
			list.clear();
			list.add(getHeadItem());
		}
		for (EArticle tmpItem : tmp) {
			if (!containsArticle(tmpItem))
				list.add(tmpItem);
		}
		DataSetChanged(request, false);
	}

	private boolean containsArticle(EArticle item) {
		for (EArticle e : list) {
			if (e.ArticleID == item.ArticleID)
				return true;
		}
		return false;
	}

	/**
	 * When setButton is true this only reloads the current page. Otherwise it refreshes the
	 * adapter and toggles the empty view.
	 */
	private void DataSetChanged(ERequest model, boolean setButton) {
		if (setButton) {
			getItems(model.CurrentPage);
		} else {
			adapter.notifyDataSetChanged();
			// The header item counts here, so while it is in the list the count is at least 1.
			if (adapter.getCount() < 1) {
				no_data.setVisibility(View.VISIBLE);
				mPullRefreshListView.setVisibility(View.GONE);
			} else {
				no_data.setVisibility(View.GONE);
				mPullRefreshListView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		if (getRemoteDataAsyncTask != null) {
			getRemoteDataAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	public void GetRemoteItem(int uid) {
		RequestParams params = new RequestParams();
		params.put("userid", uid);
		HttpHelper.invoke("lawyer", "getinfo", true, "", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String res = new String(responseBody);
				JSONObject json;
				try {
					json = new JSONObject(res);
					if (json != null) {
						if (!json.isNull("Lawyer")) {
							ELawyer model = new ELawyer(json.getJSONObject("Lawyer"));
							DataBind(model);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void DataBind(ELawyer model) {
		if (model != null) {
			lawyerModel = model;
			// Relies on index 0 being the header item added in onCreate.
			EArticle item = list.get(0);
			item.Title = model.FullName;
			adapter.notifyDataSetChanged();
		}

	}

	public class GetRemoteDataAsyncTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				remoteRequest.CurrentPage = params[0];
				article.getRemoteItems(remoteRequest);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared before anything else so the next GetRemoteData call can start a new task.
			getRemoteDataAsyncTask = null;
			mPullRefreshListView.onRefreshComplete();
			Helper.Debug(TAG, String.format("取到数据%1$d", remoteRequest.RecordCount));
			// RecordCount is read from remoteRequest after getRemoteItems has run on it. If it is
			// 0, the list is left as it is.
			if (remoteRequest.RecordCount > 0)
				DataSetChanged(remoteRequest, true);
		}

		@Override
		protected void onCancelled() {
			getRemoteDataAsyncTask = null;
		}
	}

	class HeadHolder {

		private ProgressBar progressBar1;
		private ImageView iv_face;
		private TextView tv_nickname;

		public HeadHolder(View v) {
			iv_face = (ImageView) v.findViewById(R.id.iv_face);
			progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
			tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);

			imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()), iv_face, HeadOptions,
					imageLoadingListener);
			iv_face.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ListActivity.class);
					intent.putExtra("UserID", app.getUserID());
					startActivity(intent);
				}
			});
		}
	}

	class SpaceAdapter extends BaseAdapter {
		private List<EArticle> data = new ArrayList<EArticle>();
		private Context context;

		public SpaceAdapter(Context context, List<EArticle> data) {
			this.data = data;
			this.context = context;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public EArticle getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Only the first holder bound is kept in headHolder; later header bindings do not replace
		 * it.
		 */
		private void HeadHandler(final HeadHolder holder, EArticle item, final int position) {
			holder.progressBar1.setVisibility(View.GONE);
			holder.tv_nickname.setText(item.Title);
			if (headHolder == null)
				headHolder = holder;
		}

		private void ItemHandler(final ViewHolder holder, EArticle item, final int position) {
			if (TextUtils.isEmpty(item.Title)) {
				holder.tv_title.setVisibility(View.GONE);
			} else {
				holder.tv_title.setVisibility(View.VISIBLE);
				holder.setTitle(item.Title);
			}

			if (TextUtils.isEmpty(item.Intro)) {
				holder.tv_intro.setVisibility(View.GONE);
			} else {
				holder.setIntro(item.Intro);
				holder.tv_intro.setVisibility(View.VISIBLE);
			}
			if (item.Updated != null)
				holder.setTime(TimeHelper.twoDateDistance(item.Updated));
			// BUserID wins when it is positive. For example, UserName "abc", BUserID 0 and UserID
			// 42 give "abc(42)".
			holder.setNickname(String.format("%1$s(%2$s)", item.UserName, item.BUserID > 0 ? item.BUserID : item.UserID));
			if (item.UserID == app.getUserID()) {
				holder.tv_del.setVisibility(View.VISIBLE);
				// Tags are reset on every bind because views are recycled. The delete click reads
				// this position back.
				holder.tv_del.setTag(position);
			} else {
				holder.tv_del.setVisibility(View.GONE);
			}
			// The avatar click reads this user id to open that user's list.
			holder.iv_userhead.setTag(item.UserID);
			imageLoader.displayImage(Config.getUserFaceUrl(item.UserID), holder.iv_userhead, HeadOptions);

			holder.adapter = new ImageAdapter(context, item);
			holder.gv_pics.setAdapter(holder.adapter);
			int imgSize = uploadItem.getImages(context.getResources(), item.UserID, item.ArticleID, 1, item.PicUrls).size();
			holder.gv_pics.setColumnWidth(Helper.dip2px(context, 90));
			// The sizes follow a 90dp cell. One image uses wrap_content with column width 0, four
			// images use 2 columns in 180dp, and any other count uses 3 columns in 270dp.
			switch (imgSize) {
			case 1:
				holder.gv_pics.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.gv_pics.setColumnWidth(0);
				break;
			case 4:
				holder.gv_pics.setLayoutParams(new LinearLayout.LayoutParams(Helper.dip2px(context, 180),
						LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.gv_pics.setNumColumns(2);
				break;
			default:
				holder.gv_pics.setLayoutParams(new LinearLayout.LayoutParams(Helper.dip2px(context, 270),
						LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.gv_pics.setNumColumns(3);
				break;
			}

		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {

			final EArticle item = getItem(position);
			// Headers and items use different layouts. The adapter reports a single view type, so
			// a recycled view may carry the other holder type and is checked by its tag.
			if (v == null) {
				if (item.ArticleID == -1) {
					v = LayoutInflater.from(context).inflate(R.layout.space_head, null);
					HeadHolder head = new HeadHolder(v);
					v.setTag(head);
					HeadHandler(head, item, position);
				} else {
					v = LayoutInflater.from(context).inflate(R.layout.space_item, null);
					ViewHolder holder = new ViewHolder(v);
					v.setTag(holder);
					ItemHandler(holder, item, position);
				}
			} else {
				// A recycled view whose tag is the wrong holder type is discarded and a new one is
				// inflated.
				if (item.ArticleID == -1) {
					if (v.getTag() instanceof HeadHolder) {
						HeadHolder head = (HeadHolder) v.getTag();
						HeadHandler(head, item, position);

					} else {
						v = LayoutInflater.from(context).inflate(R.layout.space_head, null);
						HeadHolder head = new HeadHolder(v);
						v.setTag(head);
						HeadHandler(head, item, position);
					}
				} else {
					if (v.getTag() instanceof ViewHolder) {
						ViewHolder holder = (ViewHolder) v.getTag();
						ItemHandler(holder, item, position);
					} else {
						v = LayoutInflater.from(context).inflate(R.layout.space_item, null);
						ViewHolder holder = new ViewHolder(v);
						v.setTag(holder);
						ItemHandler(holder, item, position);
					}
				}
			}
			return v;
		}

		private class ViewHolder {
			private TextView tv_intro;
			private TextView tv_title;

			private View ll_link;
			private GridView gv_pics;
			private ImageAdapter adapter;
			private TextView tv_nickname;
			private ImageView iv_userhead;
			private TextView tv_time;
			private TextView tv_del;

			public void setNickname(String value) {
				tv_nickname.setText(value);
			}

			public void setTitle(String value) {
				tv_title.setText(value);
			}

			public void setIntro(String value) {
				tv_intro.setText(value);
			}

			public void setTime(String value) {
				tv_time.setText(value);
			}

			public ViewHolder(View v) {
				tv_intro = (TextView) v.findViewById(R.id.tv_intro);
				tv_title = (TextView) v.findViewById(R.id.tv_title);
				tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
				tv_time = (TextView) v.findViewById(R.id.tv_time);
				gv_pics = (GridView) v.findViewById(R.id.gv_pics);
				iv_userhead = (ImageView) v.findViewById(R.id.iv_userhead);
				ll_link = v.findViewById(R.id.ll_link);
				ll_link.setVisibility(View.GONE);

				tv_del = (TextView) v.findViewById(R.id.tv_del);
				tv_del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The position comes from the tag set in ItemHandler.
						int position = (Integer) v.getTag();
						EArticle item = getItem(position);
						if (item != null) {
							article.DeleteItem(item.ArticleID, app.getUserID());
							// This removes from the shared list, so the activity's list shrinks
							// too.
							data.remove(position);
							notifyDataSetChanged();
						}

					}
				});

				iv_userhead.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						 int UserID = (Integer) v.getTag();
						Intent intent = new Intent(context, ListActivity.class);
						intent.putExtra("UserID", UserID);
						startActivity(intent);
					}
				});

			}
		}
	}

	/**
	 * Builds its image list from the same getImages call and arguments that ItemHandler uses to
	 * size the grid.
	 */
	class ImageAdapter extends BaseAdapter {
		private List<EAlbumItem> data = new ArrayList<EAlbumItem>();
		private Context context;

		public ImageAdapter(Context context, EArticle model) {
			this.context = context;

			data = uploadItem.getImages(this.context.getResources(), model.UserID, model.ArticleID, 1, model.PicUrls);

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public EAlbumItem getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Full-size paths for the picture viewer: Qiniu URLs are requested at 1080x1920 and server
		 * URLs use the plain file name.
		 */
		private List<String> getImages() {
			List<String> result = new ArrayList<String>();
			for (EAlbumItem item : data) {
				String path;
				// Precedence is local thumbnail, then local image, then remote. "".contains(ext)
				// is true only when ext is empty.
				if (!TextUtils.isEmpty(item.ThumbnailPath)) {
					path = "file:///" + item.ThumbnailPath;
				} else if (!TextUtils.isEmpty(item.ImagePath)) {
					path = "file:///" + item.ImagePath;
				} else if ("".contains(FileHelper.getFileExtName(item.Url))) {
					// no file extension: the image is stored on Qiniu
					path = QiniuHelper.getUrl("lvban365-space", item.Url, 1080, 1920);
				} else {
					path = Config.StaticUrl + "Uploads/UserFiles/" + item.UserID + "/" + item.Url;
				}
				result.add(path);
			}
			return result;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ImageView iv;
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.space_item_image_item, null);
				iv = (ImageView) v.findViewById(R.id.imageView1);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, ShowPicturesActivity.class);
						intent.putExtra("items", (Serializable) getImages());
						intent.putExtra("Index", (Integer) arg0.getTag(R.id.imageView1));
						startActivity(intent);

					}
				});
				v.setTag(iv);
			} else {
				iv = (ImageView) v.getTag();
			}
			iv.setTag(R.id.imageView1, position);

			// A single image asks Qiniu for 960x640 and keeps its own layout. Otherwise each cell
			// is a 90dp square, center-cropped, and requests 200x200.
			int width = 200;
			int height = 200;
			if (data.size() < 2) {
				width = 960;
				height = 640;
			} else {
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int w = Helper.dip2px(context, 90);
				iv.setLayoutParams(new RelativeLayout.LayoutParams(w, w));
			}
			EAlbumItem item = getItem(position);
			String path;
			if (!TextUtils.isEmpty(item.ThumbnailPath)) {
				path = "file:///" + item.ThumbnailPath;
			} else if (!TextUtils.isEmpty(item.ImagePath)) {
				path = "file:///" + item.ImagePath;
			} else if ("".contains(FileHelper.getFileExtName(item.Url))) {
				path = QiniuHelper.getUrl("lvban365-space", item.Url, width, height);
			} else {

				// Server thumbnails use the file name tagged with "_thumb" instead of the full
				// file.
				path = Config.StaticUrl + "Uploads/UserFiles/" + item.UserID + "/"
						+ RegExp.getTagFileName(item.Url, "_thumb");
			}
			Helper.Debug(TAG, path);
			imageLoader.displayImage(path, iv, ImageOptions);
			return v;
		}
	}

	public class doPublishAction extends ActionBar.AbstractAction {

		public doPublishAction() {
			super(0, R.string.space_publish);
		}

		@Override
		public void performAction(View view) {
			// For example, Status 5 passes because 5|4 is 5, while Status 3 fails because 3|4 is
			// 7.
			ELawyer model = app.getLawyerInfo();
			// status bit 4 marks an audited account
			if (model != null && (model.Status | 4) == model.Status) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				// Started by class name, since the activity is looked up in this app's own
				// package.
				intent.setClassName(getPackageName(), "com.mellatra.lawyer.law.LawyerSpaceAddActivity");
				startActivityForResult(intent, 0);
			} else {
				showMessage(getString(R.string.account_unaudited_unavailable));
			}
		}
	}
}
