/*
 * Shows one user's space as a pull-to-refresh list of dated groups, where each group nests its own
 * list of articles drawn as text rows or image rows. onCreate reads the owner id, renders any
 * cached first page at once, and schedules a network load of page 1 for 500 ms later.
 * GetRemoteItem parses each response into Items: page 1 replaces the adapter contents and is
 * cached, and later pages are appended. The currentPage and pagecount fields it sets decide what a
 * pull-up does. GroupAdapter works directly on the activity's list and always puts a synthetic
 * head row first, titled with the name given to setRealName beforehand. The publish action is
 * added only when the logged-in user is viewing their own space.
 */
package com.mellatra.space;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.QiniuHelper;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.bll.UploadItem;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.CacheService;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EAlbumItem;
import com.mellatra.model.EArticle;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.MyListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListActivity extends BaseActivity {

	private String tag = ListActivity.class.getSimpleName();
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Owner of the space being shown; it is used as the request parameter, in the cache key, for
	 * the head avatar and in the check that decides whether the publish action is offered.
	 */
	private long UserID;
	private MyApplication app;
	private CacheService cache;
	private ViewHolder holder;
	private GroupAdapter adapter;
	/**
	 * The adapter keeps this same list object and mutates it, so after any setData call index 0
	 * holds the head row.
	 */
	private List<Group> list = new ArrayList<ListActivity.Group>();

	private Handler mHandler = new Handler();

	private HeadHolder headHolder;

	/**
	 * Must stay equal to the 10.0 divisor in Items.getPageCount, or the page count will not match
	 * what the server returns per page.
	 */
	private final int PageSize = 10;
	/**
	 * Both stay 0 until the first response is parsed, so a pull-up before then sees 0 >= 0 and
	 * only ends the spinner.
	 */
	private int currentPage;
	private int pagecount;
	private UploadItem uploadItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_list);
		app = (MyApplication) getApplication();
		// 链接参数
		Intent intent = getIntent();
		// The extra may have been stored as an int or a long; getIntExtra returns the default 0
		// for a long extra, so a caller passing the long 42 falls through to getLongExtra and gets
		// 42.
		UserID = intent.getIntExtra("UserID", 0);
		if (UserID < 1) {
			UserID = intent.getLongExtra("UserID", 0);
		}
		cache = CacheServiceImpl.getInstance(this);
		uploadItem = new UploadItem(this);
		// The adapter has to exist before ViewHolder is built, because that constructor attaches
		// it to the list; ViewHolder also reads app and UserID, which are set above.
		adapter = new GroupAdapter(this, list);
		// 视图
		holder = new ViewHolder(getWindow().getDecorView());
		// 加载
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				GetRemoteItem(UserID, 1);
			}
		}, 500);
		// 读取缓存
		String tmp = cache.getData("space_" + UserID);
		if (!TextUtils.isEmpty(tmp)) {
			Items items;
			try {
				items = JsonUtils.fromJson(tmp, Items.class);
				// The name must be set before setData, because setData copies it into the head
				// row's Title at that moment.
				adapter.setRealName(items.Lawyer.FullName);
				if (items.Items.size() < 1) {
					adapter.setData(null);
				} else {
					adapter.setData(items.Items);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Page 1 rebuilds the list with its head row, while any other page is appended after the
	 * existing rows without a head.
	 */
	public void GetRemoteItem(final long uid, final int page) {
		// The page is recorded when its response is parsed, not when the request is sent. The
		// pull-up handler uses it to pick the next page.
		RequestParams data = new RequestParams();
		data.put("userid", uid);
		data.put("pagesize", PageSize);
		data.put("page", page);
		data.put("method", "getdayitems");
		GoTo(new Api("get", Config.getApi("article")), data, new ResponseHandler() {

			@Override
			public void onSuccess(Response response, String responseBody) {
				// Errors during parsing or binding, such as a missing Lawyer object, are logged
				// and the pull spinner is still dismissed.
				try {
					Items items;
					items = JsonUtils.fromJson(responseBody, Items.class);
					adapter.setRealName(items.Lawyer.FullName);
					if (page == 1) {
						if (items.Items.size() < 1) {
							adapter.setData(null);
						} else {
							// An empty first page is never cached, so an older non-empty cache
							// entry keeps being shown on the next open until the network result
							// replaces it.
							cache.insert("space_" + uid, responseBody);
							adapter.setData(items.Items);
						}
					} else {
						adapter.put(items.Items);
					}
					currentPage = page;
					// Example: RecordCount 25 gives 3 pages; after page 2 the indicator stays
					// visible, and after page 3 it is hidden and pull-up stops requesting.
					pagecount = items.getPageCount();
					if (currentPage < pagecount) {
						holder.pullToRefreshListView1.setShowIndicator(true);
					} else {
						holder.pullToRefreshListView1.setShowIndicator(false);
					}
					// Ends the pull animation started by either pull direction or by the initial
					// load.
					holder.pullToRefreshListView1.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
					holder.pullToRefreshListView1.onRefreshComplete();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shape of the JSON parsed both from the cached string and from each network response.
	 */
	class Items {
		private int RecordCount;
		private ELawyer Lawyer;
		private List<Group> Items;

		public int getPageCount() {
			// Rounds up, so 21 records give ceil(2.1) = 3 pages; a count of 0 or less still
			// reports 1 page, which makes pull-up stop after the first page.
			return RecordCount > 0 ? (int) Math.ceil(RecordCount / 10.0) : 1;
		}
	}

	/**
	 * Builds full-size viewer paths, preferring a local thumbnail, then a local image, then a
	 * remote file. Remote names without an extension (where "".contains is true only for an empty
	 * extension) go through QiniuHelper at 1080x1920; other names go to the static server under
	 * the user's folder.
	 */
	private List<String> toImages(List<EAlbumItem> data) {
		List<String> result = new ArrayList<String>();
		for (EAlbumItem item : data) {
			String path;
			if (!TextUtils.isEmpty(item.ThumbnailPath)) {
				path = "file:///" + item.ThumbnailPath;
			} else if (!TextUtils.isEmpty(item.ImagePath)) {
				path = "file:///" + item.ImagePath;
			} else {
				if ("".contains(FileHelper.getFileExtName(item.Url))) {// 七牛
					path = QiniuHelper.getUrl("lvban365-space", item.Url, 1080, 1920);
				} else {
					path = Config.StaticUrl + "Uploads/UserFiles/" + item.UserID + "/" + item.Url;
				}
			}
			result.add(path);
		}
		return result;
	}

	/**
	 * One dated row of articles, or a synthetic head or no-data row marked by the flags that
	 * getView checks first.
	 */
	class Group {
		private String Title;
		private Date Time;
		private List<EArticle> items = new ArrayList<EArticle>();
		private boolean isHead;
		private boolean isNoData;
	}

	/**
	 * Title is left empty here; GroupAdapter.setData fills it with the current real name.
	 */
	private Group getHeadItem() {
		Group group = new Group();
		group.isHead = true;
		return group;
	}

	public Group getNoData() {
		Group group = new Group();
		group.Title = "没有内容";
		group.isNoData = true;
		return group;
	}

	/**
	 * Binds the activity's action bar and outer list; inside GroupAdapter this name is shadowed by
	 * the adapter's own row holder.
	 */
	class ViewHolder {
		private PullToRefreshListView pullToRefreshListView1;
		private ActionBar actionBar;

		public ViewHolder(View v) {
			actionBar = ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			String title = IntentUtils.getString(getIntent(), "title");
			actionBar.setTitle(TextUtils.isEmpty(title) ? "律伴空间" : title);
			// A logged-out user (id 0 or less) never gets the publish button, even if UserID is
			// also 0.
			if (app.getUserid() > 0 && UserID == app.getUserid()) {
				actionBar.addAction(new doPublishAction());
			}
			pullToRefreshListView1 = ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
			// Pull-down reloads page 1 and pull-up asks for the next page.
			pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
					GetRemoteItem(UserID, 1);
				}

				@Override
				public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
					// With no pages left, no request is sent and the spinner is dismissed after
					// 500 ms.
					if (currentPage >= pagecount) {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								refreshView.onRefreshComplete();
							}
						}, 500);
					} else {
						GetRemoteItem(UserID, currentPage + 1);
					}
				}
			});
			// Shown only while the adapter is empty, which after any setData can no longer happen
			// because the head row is always present.
			pullToRefreshListView1.setEmptyView(v.findViewById(R.id.no_data));
			pullToRefreshListView1.setAdapter(adapter);
		}

	}

	/**
	 * Holds the head row views; each new instance starts loading the owner's avatar and installs
	 * the avatar click handler.
	 */
	class HeadHolder {
		private ImageView iv_face;
		private ProgressBar progressBar1;
		private TextView tv_nickname;

		public HeadHolder(View v) {
			iv_face = (ImageView) v.findViewById(R.id.iv_face);
			progressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
			tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
			imageLoader.displayImage(Config.getUserFaceUrl(UserID), iv_face, HeadOption, imageLoadingListener);
			iv_face.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Which screen opens depends on the host package; the plugin branch starts its
					// screen itself and leaves intent null, and any other package does nothing on
					// click.
					Intent intent = null;
					String packageName = getPackageName();
					if (packageName.equals("com.mellatra.lawyer.law")) {
						intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName(packageName, "com.mellatra.account.LawyerDetailsActivity");
						intent.putExtra("UserID", UserID);
					} else if (packageName.equals("com.mellatra.lawyer")) {
						Bundle data = new Bundle();
						data.putString("PrimaryKey", String.valueOf(UserID));
						app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity", data);
					} else if (packageName.equals("com.mellatra.org")) {
						intent = new Intent(Intent.ACTION_MAIN);
						intent.setClassName(packageName, "com.mellatra.org.userinfo.DetailActivity");
						intent.putExtra("UserID", Long.valueOf(UserID));
					}
					if (intent != null)
						startActivity(intent);
				}
			});
		}
	}

	/**
	 * Outer list adapter whose rows are the head row, the no-data row and one row per dated group.
	 */
	class GroupAdapter extends BaseAdapter {

		private List<Group> data = new ArrayList<ListActivity.Group>();
		private Context context;

		public GroupAdapter(Context context, List<Group> list) {
			// The field's initial list is replaced by the activity's list, so changes made here
			// are visible through ListActivity.list.
			this.data = list;
			this.context = context;
		}

		private String realName;

		/**
		 * Example: setData(null) leaves [head, no-data] with getCount 2; a list of three groups
		 * leaves four rows with the head first.
		 */
		public void setData(List<Group> data) {
			this.data.clear();
			this.data.add(0, getHeadItem());
			this.data.get(0).Title = realName;
			if (data == null) {
				this.data.add(getNoData());
			} else {
				this.data.addAll(data);
			}
			this.notifyDataSetChanged();
		}

		/**
		 * Appends page rows after the existing ones; no head row is added, so it relies on an
		 * earlier setData having placed one.
		 */
		public void put(List<Group> data) {
			this.data.addAll(data);
			this.notifyDataSetChanged();
		}

		public void put(Group data) {
			this.data.add(data);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Group getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Hides the avatar progress bar and shows the name that setData copied into the head row's
		 * Title.
		 */
		private void HeadHandler(HeadHolder holder, Group item, int position) {
			holder.progressBar1.setVisibility(View.GONE);
			holder.tv_nickname.setText(item.Title);
			if (headHolder == null) {
				headHolder = holder;
			}
		}

		/**
		 * When Time is null the day and month texts are left unchanged, so a recycled view can
		 * keep the previous group's date.
		 */
		private void ItemHandler(ViewHolder holder, Group item, int position) {
			if (item.Time != null) {
				holder.tv_day.setText(TimeHelper.toString(item.Time, "dd"));
				holder.tv_month.setText(TimeHelper.toString(item.Time, "MM") + "月");
			}
			// 加载ListView
			holder.listView1.setAdapter(new ItemAdapter(context, item.items));
		}

		/**
		 * With a single view type (the BaseAdapter default), the list may pass back any row kind
		 * for reuse, so the holder type stored in the tag is checked and a new view is inflated on
		 * a mismatch.
		 */
		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			Group item = getItem(position);
			if (view == null) {
				if (item.isHead) {
					view = LayoutInflater.from(context).inflate(R.layout.space_head, null);
					HeadHolder t = new HeadHolder(view);
					view.setTag(t);
					HeadHandler(t, item, position);
				} else if (item.isNoData) {
					view = LayoutInflater.from(context).inflate(R.layout.space_time_nodata, null);
					// The holder stores itself as the view's tag in its constructor, which lets a
					// recycled no-data view be recognised on reuse.
					new NoDataHolder(view, item);
				} else {
					view = LayoutInflater.from(context).inflate(R.layout.space_time_item, null);
					ViewHolder t = new ViewHolder(view);
					view.setTag(t);
					ItemHandler(t, item, position);
				}
			} else {
				if (item.isHead) {
					boolean tag = view.getTag() instanceof HeadHolder;
					if (tag) {
						HeadHolder t = (HeadHolder) view.getTag();
						HeadHandler(t, item, position);
					} else {
						view = LayoutInflater.from(context).inflate(R.layout.space_head, null);
						HeadHolder t = new HeadHolder(view);
						view.setTag(t);
						HeadHandler(t, item, position);
					}
				} else if (item.isNoData) {
					boolean tag = view.getTag() instanceof NoDataHolder;
					if (tag) {
						NoDataHolder t = (NoDataHolder) view.getTag();
						t.DataBind(item);
					} else {
						view = LayoutInflater.from(context).inflate(R.layout.space_time_nodata, null);
						new NoDataHolder(view, item);
					}
				} else {
					boolean tag = view.getTag() instanceof ViewHolder;
					if (tag) {
						ViewHolder t = (ViewHolder) view.getTag();
						ItemHandler(t, item, position);
					} else {
						view = LayoutInflater.from(context).inflate(R.layout.space_time_item, null);
						ViewHolder t = new ViewHolder(view);
						view.setTag(t);
						ItemHandler(t, item, position);
					}
				}
			}
			return view;
		}

		/**
		 * Row holder for a dated group: day and month labels plus the nested article list.
		 */
		private class ViewHolder {
			private TextView tv_day;
			private TextView tv_month;

			private MyListView listView1;

			public ViewHolder(View view) {
				tv_day = (TextView) view.findViewById(R.id.tv_day);
				tv_month = (TextView) view.findViewById(R.id.tv_month);
				listView1 = (MyListView) view.findViewById(R.id.listView1);
			}
		}

		public String getRealName() {
			return realName;
		}

		public void setRealName(String realName) {
			this.realName = realName;
		}

	}

	/**
	 * Carries no views; it exists so that a no-data row can be told apart by its tag type.
	 */
	class NoDataHolder {
		public NoDataHolder(View v, Group item) {
			DataBind(item);
			v.setTag(this);
		}

		public void DataBind(Group item) {

		}
	}

	/**
	 * Adapter for the articles of one group; a row uses the image layout when uploadItem returns
	 * at least one image for the article, and the text layout otherwise.
	 */
	class ItemAdapter extends BaseAdapter {

		private List<EArticle> data = new ArrayList<EArticle>();
		private Context context;

		public ItemAdapter(Context context, List<EArticle> list) {
			this.data = list;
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

		class TextHolder {
			private TextView tv_intro;

			public TextHolder(View v) {
				tv_intro = (TextView) v.findViewById(R.id.tv_intro);
			}
		}

		class ImageHolder {
			private TextView tv_link_description;
			private ImageView iv_link_icon;

			public ImageHolder(View v) {
				tv_link_description = (TextView) v.findViewById(R.id.tv_link_description);
				iv_link_icon = (ImageView) v.findViewById(R.id.iv_link_icon);
			}
		}

		private void TextHandler(TextHolder holder, EArticle item, int position) {
			holder.tv_intro.setText(item.Intro);
		}

		/**
		 * Only reached when getView found at least one image, which is why the first image can be
		 * used for the icon.
		 */
		private void ImageHandler(ImageHolder holder, EArticle item, final int position) {
			holder.tv_link_description.setText(item.Intro);
			final List<EAlbumItem> data = uploadItem.getImages(context.getResources(), item.UserID, item.ArticleID, 1, item.PicUrls);
			EAlbumItem album = data.get(0);
			// The icon is 40dp square, so the Qiniu request asks for a crop of that many pixels on
			// each side.
			int width = Helper.dip2px(context, 40);
			String path;
			if (!TextUtils.isEmpty(album.ThumbnailPath)) {
				path = "file:///" + album.ThumbnailPath;
			} else if (!TextUtils.isEmpty(album.ImagePath)) {
				path = "file:///" + album.ImagePath;
			} else {
				if ("".contains(FileHelper.getFileExtName(album.Url))) {// 七牛
					path = QiniuHelper.getUrl("lvban365-space", album.Url, "imageView2/1/w/" + width + "/h/" + width);
				} else {
					// Non-Qiniu files load a thumbnail name derived from the stored file name with
					// the "_thumb" tag.
					path = Config.StaticUrl + "Uploads/UserFiles/" + item.UserID + "/" + RegExp.getTagFileName(album.Url, "_thumb");
				}
			}
			Helper.Debug(tag, path);
			imageLoader.displayImage(path, holder.iv_link_icon, ImageOption);
			// Tapping the description opens the viewer at the first image, with every image of the
			// article converted by toImages.
			holder.tv_link_description.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ShowPicturesActivity.class);
					intent.putExtra("items", (Serializable) toImages(data));
					intent.putExtra("Index", 0);
					startActivity(intent);
				}
			});
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			EArticle item = getItem(position);
			// Image lookup happens on every bind because it decides which of the two layouts the
			// row needs.
			int imgSize = uploadItem.getImages(context.getResources(), item.UserID, item.ArticleID, 1, item.PicUrls).size();
			if (view == null) {
				if (imgSize > 0) {
					view = LayoutInflater.from(context).inflate(R.layout.space_time_image_item, null);
					ImageHolder imageHolder = new ImageHolder(view);
					ImageHandler(imageHolder, item, position);
					view.setTag(imageHolder);
				} else {
					view = LayoutInflater.from(context).inflate(R.layout.space_time_text_item, null);
					TextHolder textHolder = new TextHolder(view);
					view.setTag(textHolder);
					TextHandler(textHolder, item, position);
				}
			} else {
				if (imgSize > 0) {
					ImageHolder imageHolder;
					if (view.getTag() instanceof ImageHolder) {
						imageHolder = (ImageHolder) view.getTag();
					} else {
						view = LayoutInflater.from(context).inflate(R.layout.space_time_image_item, null);
						imageHolder = new ImageHolder(view);
						view.setTag(imageHolder);
					}
					ImageHandler(imageHolder, item, position);
				} else {
					TextHolder textHolder;
					if (view.getTag() instanceof TextHolder) {
						textHolder = (TextHolder) view.getTag();
					} else {
						view = LayoutInflater.from(context).inflate(R.layout.space_time_text_item, null);
						textHolder = new TextHolder(view);
						view.setTag(textHolder);
					}
					TextHandler(textHolder, item, position);
				}
			}
			return view;
		}

	}

	/**
	 * Adapter over one article's images, loaded once from uploadItem in the constructor.
	 */
	class ImageAdapter extends BaseAdapter {

		private List<EAlbumItem> data = new ArrayList<EAlbumItem>();
		private Context context;

		public ImageAdapter(Context context, EArticle model) {
			this.context = context;
			this.data = uploadItem.getImages(context.getResources(), model.UserID, model.ArticleID, 1, model.PicUrls);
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
		 * Gives the same full-size path selection as toImages, applied to this adapter's images.
		 */
		private List<String> getImages(){
			List<String> result = new ArrayList<String>();
			for (EAlbumItem item : data) {
				String path;
				if (!TextUtils.isEmpty(item.ThumbnailPath)) {
					path = "file:///" + item.ThumbnailPath;
				} else if (!TextUtils.isEmpty(item.ImagePath)) {
					path = "file:///" + item.ImagePath;
				} else {
					if ("".contains(FileHelper.getFileExtName(item.Url))) {// 七牛
						path = QiniuHelper.getUrl("lvban365-space", item.Url, 1080, 1920);
					} else {
						path = Config.StaticUrl + "Uploads/UserFiles/" + item.UserID + "/" + item.Url;
					}
				}
				result.add(path);
			}
			return result;
		}
		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			ImageView iv;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.space_item_image_item, null);
				iv = (ImageView) view.findViewById(R.id.imageView1);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ShowPicturesActivity.class);
						intent.putExtra("items", (Serializable) getImages());
						intent.putExtra("Index", position);
						startActivity(intent);
					}
				});
				view.setTag(iv);
			} else {
				iv = (ImageView) view.getTag();
			}
			// Example: a single image requests 960x640 at its own size, while two or more request
			// 200x200 and are shown as center-cropped 90dp squares.
			int width = 200, height = 200;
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
			} else {
				if ("".contains(FileHelper.getFileExtName(item.Url))) {// 七牛
					path = QiniuHelper.getUrl("lvban365-space", item.Url, width, height);
				} else {
					// Non-Qiniu files load the "_thumb" variant of the stored file name.
					path = Config.StaticUrl + "Uploads/UserFiles/" + item.UserID + "/" + RegExp.getTagFileName(item.Url, "_thumb");
				}
			}
			Helper.Debug(tag, path);
			imageLoader.displayImage(path, iv, ImageOption);
			return view;
		}

	}

	/**
	 * Action bar button that opens the publish screen for the logged-in lawyer.
	 */
	public class doPublishAction extends ActionBar.AbstractAction {
		public doPublishAction() {
			super(0, R.string.space_publish);
		}

		@Override
		public void performAction(View view) {
			ELawyer model = app.getLawyerInfo();
			// The test passes when bit value 4 is set in Status: Status 5 gives 5|4 = 5 and
			// passes, while Status 3 gives 7 and the unaudited message is shown instead.
			if (model != null && (model.Status | 4) == model.Status) {
				Intent publishIntent = new Intent(Intent.ACTION_MAIN);
				publishIntent.setClassName(getPackageName(), "com.mellatra.lawyer.law.LawyerSpaceAddActivity");
				startActivityForResult(publishIntent, 0);
			} else {
				showMessage(getString(R.string.account_unaudited_unavailable));
			}
		}
	}
}
