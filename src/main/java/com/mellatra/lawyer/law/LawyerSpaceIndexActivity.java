/*
 * Shows a pull-to-refresh list of articles (a "space" feed) filtered by the current lawyer's firm
 * and its related organisations, with a top action for publishing new posts. Each load first reads
 * a page from the local Article store into the shared `list`, then starts a background remote
 * fetch for the same page. When that fetch reports records, pages 1 through the current page are
 * read again from the local store. Two adapters render the feed: one row per article, and inside
 * each row a grid of that article's pictures. The `request` and `remoteRequest` objects carry the
 * page state between these steps.
 */
package com.mellatra.lawyer.law;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.QiniuHelper;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Config;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.bll.Article;
import com.mellatra.bll.Lawfirm;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UploadItem;
import com.mellatra.model.EAlbumItem;
import com.mellatra.model.EArticle;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LawyerSpaceIndexActivity extends BaseActivity {
    private ActionBar actionBar;
    /**
     * Handler on the UI thread, used to delay the first load and to close the pull-up indicator
     * when no further page exists.
     */
    private Handler mHandler = new Handler();
    private ERequest request;
    /**
     * Paging state for the background fetch. It moves independently of `request`, so the local and
     * remote page numbers can differ until a remote result triggers a reload.
     */
    private ERequest remoteRequest;
    public PullToRefreshListView mPullRefreshListView;
    private ListView listView;
    private View no_data;
    /**
     * Backing list shared with SpaceAdapter, which keeps this same reference as its data.
     * Clearing, adding or removing here changes what the adapter shows once it is notified.
     */
    private final List<EArticle> list = new ArrayList<EArticle>();
    private SpaceAdapter adapter;
    private UploadItem uploadItem;
    private LoadingDialog loading;
    private Article article;
    private ImageLoader imageLoader =ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lawyer_space_index);

        actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setTitle(getString(R.string.chat_lawyer_space));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
        actionBar.addAction(new doPublishAction());

        uploadItem=new UploadItem(this);
        article=new Article(this);
        // 初始化请求
        request = new ERequest();
        // Local query settings: ascending order, ten items per page, starting on page 1, for the
        // user id passed in the intent (0 if the extra is absent).
        request.Ascending = true;
        request.PageSize = 10;
        request.CurrentPage = 1;
        request.UserID = getIntent().getIntExtra("UserID",0);

        // Caches the logged-in lawyer's record on the application object if it is not set yet. The
        // firm lookup below and the publish action both read it.
        if (app.getLawyerInfo() == null)
            app.setLawyerInfo(Lawyer.getInstance(this).getItem(app.getUserID()));
            

        // Without lawyer info or a matching firm, OrgIds stays unset and no organisation filter is
        // added.
        ELawfirm lawf = app.getLawyerInfo() == null ? null : Lawfirm.getInstance(this).getItem(app.getLawyerInfo().LawFirmID);
        if (lawf != null) {
            // OrgIds is a comma list: the firm's UserID, then its Parents string if not empty,
            // then UnionID if positive. For example, UserID 12, Parents "3,5" and UnionID 7 give
            // "12,3,5,7".
            request.OrgIds = String.valueOf(lawf.UserID);
            if (!TextUtils.isEmpty(lawf.Parents))
                request.OrgIds += "," + lawf.Parents;
            if (lawf.UnionID > 0)
                request.OrgIds += "," + lawf.UnionID;
        }

        // The remote request is taken from `request` after OrgIds is filled, so it starts with the
        // same filters and page size.
        remoteRequest = (ERequest) Fetch.Clone(request);
        // 加载对话
        loading = new LoadingDialog(this, getString(R.string.loading));

        // 显示对话
        loading.show();

        no_data = findViewById(R.id.no_data);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Mode BOTH turns on both pull-down (reload page 1) and pull-up (next page) gestures.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
                        // 刷新第一页的数据
                        request.CurrentPage = 1;
                        // Both page counters are reset so the local reload and the remote fetch
                        // start again from the top; getItems(1) also clears the list.
                        remoteRequest.CurrentPage=1;
                        getItems(1);
                        GetRemoteData(1);
                    }

                    @Override
                    public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                        // 加载更多数据
                        if (request.CurrentPage >= request.PageCount) {
                            // If the last page has been reached, nothing is loaded. The refresh
                            // indicator is still closed after 500 ms, so the gesture does not stay
                            // spinning.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshView.onRefreshComplete();
                                }
                            }, 500);
                        } else {
                            // 刷新下一页的数据
                            int nextPage = request.CurrentPage + 1;
                            // The next page is appended locally right away, and a remote fetch for
                            // that page is requested.
                            getItems(nextPage);
                            GetRemoteData(nextPage);
                        }
                    }
                });

        listView = mPullRefreshListView.getRefreshableView();

        adapter = new SpaceAdapter(this, list);
        listView.setAdapter(adapter);

        setPageName("空间首页");
        // The first load runs 500 ms after onCreate, while the loading dialog shown above is
        // visible.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Init();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getPageName());
        MobclickAgent.onResume(this);
    }
	
	@Override
	protected void onDestroy() {
        // Dismisses the dialog if it is still showing when the activity is destroyed, so it does
        // not outlive its window.
        if(loading!=null&&loading.isShowing()){
            loading.dismiss();
        }
		super.onDestroy();
	}

    /**
     * acitivity回调方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code rather than the request code; the publish screen is started
        // with request code 0.
        switch (resultCode) {
            case 10701:// 发表
                if (data != null){
                    int ItemID = data.getIntExtra("ItemID", 0);
                    EArticle item = article.getItem(ItemID);
                    if (item != null) {
                        // The new article is read back from the local store by its ItemID and
                        // placed at the top of the list. An id of 0 or an unknown id adds nothing.
                        list.add(0, item);
                        DataSetChanged(request, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads page 1 from the local store and starts the matching remote fetch.
     */
    private void Init() {
        getItems(1);
        GetRemoteData(1);
    }

    /**
     * With setButton true, this first re-reads pages 1 through the later of model.CurrentPage and
     * request.CurrentPage into `list`, each calling back here with false. Every call also
     * dismisses the loading dialog and switches between
     * the empty view and the list.
     */
    private void DataSetChanged(ERequest model, boolean setButton) {
        if (setButton) {
            // `last` covers whichever page is further along. For example, if the remote fetch was
            // for page 3 while the local request sits on page 2, pages 1 to 3 are re-read. Page 1
            // clears the list first, so there are no duplicates, and request.CurrentPage ends at
            // 3.
            int last = Math.max(model.CurrentPage, request.CurrentPage);
            for (int page = 1; page <= last; page++)
                getItems(page);
        }
        adapter.notifyDataSetChanged();
        loading.dismiss();
        // An empty adapter hides the pull-to-refresh list entirely and shows the no-data view
        // instead.
        if (adapter.getCount() < 1) {
            no_data.setVisibility(View.VISIBLE);
            mPullRefreshListView.setVisibility(View.GONE);
        } else {
            no_data.setVisibility(View.GONE);
            mPullRefreshListView.setVisibility(View.VISIBLE);
        }
    }

    private void getItems(int page) {
        // Moves the local request to the given page before querying. Page 1 replaces the list
        // contents; any other page appends to them.
        request.CurrentPage = page;
        List<EArticle> tmp = this.article.getItems(request);
        if (request.CurrentPage == 1)
            list.clear();
        list.addAll(tmp);

        DataSetChanged(request, false);
    }

    // 获取远程数据
    private GetRemoteDataAsyncTask getRemoteDataAsyncTask;

    private void GetRemoteData(int Page) {
        // Only one remote fetch runs at a time. A call made while a task is still pending is
        // dropped, along with its page number.
        if (getRemoteDataAsyncTask == null) {
            getRemoteDataAsyncTask = new GetRemoteDataAsyncTask();
            getRemoteDataAsyncTask.execute(Page);
        }
    }

    /**
     * Runs the remote fetch off the UI thread and returns false if it throws. On completion, the
     * list is refreshed only when RecordCount is positive.
     */
    public class GetRemoteDataAsyncTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // Sets the page on remoteRequest inside the worker, then lets the Article store
                // fetch remotely. The result count is read from remoteRequest.RecordCount
                // afterwards.
                remoteRequest.CurrentPage=params[0];
                article.getRemoteItems(remoteRequest);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clearing the field lets the next GetRemoteData call start a new task. onCancelled
            // does the same if the task is cancelled.
            getRemoteDataAsyncTask = null;
            mPullRefreshListView.onRefreshComplete();

            // Closes the pull indicator whether or not the fetch succeeded. A failed fetch or a
            // zero count leaves the list as the local load left it.
            Fetch.Debug(TAG, String.format("取到数据%1$d", remoteRequest.RecordCount));

            //刷新列表数据
            if (remoteRequest.RecordCount > 0)
                DataSetChanged(remoteRequest,true);
        }

        @Override
        protected void onCancelled() {
            getRemoteDataAsyncTask = null;
        }
    }

    /**
     * 动态适配器
     */
    private class SpaceAdapter extends BaseAdapter {
        private List<EArticle> data = new ArrayList<EArticle>();
        private Context context;

        public SpaceAdapter(Context context, List<EArticle> data) {
            // Keeps the caller's list reference rather than the initial empty list, so it shows
            // the activity's `list`.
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

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            final EArticle item = getItem(position);
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.space_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Title and intro views are hidden when their text is empty, because recycled rows may
            // still hold text from an earlier article.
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

            // An article with no Updated value shows an empty time, which also clears any time
            // left in a recycled row.
            if (item.Updated != null)
                holder.setTime(TimeHelper.twoDateDistance(item.Updated));
            else
                holder.setTime("");

            // The nickname shows the name followed by an id in brackets: BUserID when positive,
            // otherwise UserID. For example, UserName "abc", BUserID 0 and UserID 42 give
            // "abc(42)".
            holder.setNickname(String.format("%1$s(%2$s)", item.UserName,item.BUserID>0?  item.BUserID:item.UserID));

            // The delete label appears only on the current user's own articles. Its tag holds the
            // row position, which the click handler reads.
            if(item.UserID==app.getUserID()){
                holder.tv_del.setVisibility(View.VISIBLE);
                holder.tv_del.setTag(position);
            }else{
                holder.tv_del.setVisibility(View.GONE);
            }
            // The avatar's tag holds the author id, which the avatar click uses to open that
            // lawyer's details.
            holder.iv_userhead.setTag(item.UserID);

            imageLoader.displayImage(Config.getUserFaceUrl(item.UserID), holder.iv_userhead, HeadOptions);
            // A fresh picture adapter is built for each bind, so the grid always reflects the
            // article shown in this row.
            holder.adapter = new ImageAdapter(context,item);
            holder.gv_pics.setAdapter(holder.adapter);
            return convertView;
        }

        private class ViewHolder {
            private TextView tv_intro;
            private TextView tv_title;
            private TextView tv_nickname;
            private TextView tv_time;
            private TextView tv_del;
            private GridView gv_pics;
            private ImageView iv_userhead;
            private ImageAdapter adapter;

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

            /**
             * Click listeners are attached once per inflated row. They read the position and user
             * id from view tags that getView refreshes on every bind.
             */
            public ViewHolder(View view) {
                tv_intro = (TextView) view.findViewById(R.id.tv_intro);
                tv_title = (TextView) view.findViewById(R.id.tv_title);
                tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
                tv_time = (TextView) view.findViewById(R.id.tv_time);
                gv_pics = (GridView) view.findViewById(R.id.gv_pics);
                iv_userhead = (ImageView) view.findViewById(R.id.iv_userhead);
                tv_del = (TextView) view.findViewById(R.id.tv_del);
                tv_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes the article in the store for the current user, then removes it
                        // from the shared list by position and redraws.
                        int position = (Integer) view.getTag();
                        EArticle item = getItem(position);
                        if (item != null) {
                            article.DeleteItem(item.ArticleID,app.getUserID());
                            data.remove(position);
                            notifyDataSetChanged();
                        }
                    }
                });

                iv_userhead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the details screen for the author whose id was stored in the
                        // avatar's tag.
                        int UserID = (Integer) view.getTag();
                        Intent intent = new Intent(getApplicationContext(),
                                LawyerDetailsActivity.class);
                        intent.putExtra("UserID", UserID);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Grid adapter for one article's pictures. It builds its items from the UploadItem helper
     * using the article's user id, article id and PicUrls string.
     */
    private class ImageAdapter extends BaseAdapter{
        private List<EAlbumItem> data = new ArrayList<EAlbumItem>();
        private Context context;
        public ImageAdapter(Context context,EArticle model){
            this.context=context;
            data = uploadItem.getImages(this.context.getResources(),model.UserID,model.ArticleID,1,model.PicUrls);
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
         * Builds the full picture list for the viewer using the same source order as getView. It
         * prefers the local thumbnail path, then the local image path, then a remote address.
         * Remote images here are requested at 1080x1920, and static uploads use the full file
         * rather than the "_thumb" name.
         */
        private List<String> getImages() {
            List<String> result = new ArrayList<String>();
            for (EAlbumItem m : data) {
                String image;
                if(!TextUtils.isEmpty(m.ThumbnailPath)){
                    image="file:///"+m.ThumbnailPath;
                }else if(!TextUtils.isEmpty(m.ImagePath)){
                    image="file:///"+m.ImagePath;
                }else if("".contains(FileHelper.getFileExtName(m.Url))){
                    image = QiniuHelper.getUrl("lvban365-space",m.Url,1080,1920);
                }else{
                    image = Config.StaticUrl+ "Uploads/UserFiles/"+m.UserID+"/"+m.Url;
                }
                result.add(image);
            }
            return result;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView iv=null;
            // Only a newly inflated cell gets a click listener. The position it opens comes from a
            // keyed tag that is reset on every bind, so recycled cells open the correct picture.
            if(convertView==null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.space_item_image_item, null);
                iv = (ImageView)convertView.findViewById(R.id.imageView1);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context,com.mellatra.activity.ShowPicturesActivity.class);
                        intent.putExtra("items",(Serializable)getImages());
                        intent.putExtra("Index",(Integer)view.getTag(R.id.imageView1));
                        startActivity(intent);
                    }
                });
                convertView.setTag(iv);
            }else{
                iv=(ImageView)convertView.getTag();
            }
            // Stores the position under the image view's id key, because the cell's plain tag
            // already holds the ImageView itself.
            iv.setTag(R.id.imageView1,position);

            // A single picture is requested at 512x512. With two or more pictures, cells become
            // 90dp squares with centre crop and images are requested at 200x200.
            int width=200,height=200;
            if(data.size()<2){
                width=512;
                height=512;
            }else{
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int w=Fetch.dip2px(context,90f);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(w,w));
            }

            EAlbumItem model = getItem(position);
            String image;
            // Picks the image source in order: local thumbnail, local image, then a remote
            // address. For remote images, a check on the file extension chooses between a resized
            // URL and the static-upload thumbnail name.
            if(!TextUtils.isEmpty(model.ThumbnailPath)){
                image="file:///"+model.ThumbnailPath;
            }else if(!TextUtils.isEmpty(model.ImagePath)){
                image="file:///"+model.ImagePath;
            }else if("".contains(FileHelper.getFileExtName(model.Url))){
                image = QiniuHelper.getUrl("lvban365-space",model.Url,width,height);
            }else{
                image = Config.StaticUrl+ "Uploads/UserFiles/"+model.UserID+"/"+ RegExp.getTagFileName(model.Url,"_thumb");
            }
            Fetch.Debug(TAG,image);
            imageLoader.displayImage(image,iv, ImageOptions);
            return convertView;
        }
    }

    /**
     * Action-bar button for publishing an article. A successful publish returns to
     * onActivityResult with result code 10701.
     */
    public class doPublishAction extends ActionBar.AbstractAction {
        public doPublishAction() {
            super(0, R.string.space_publish);
        }

        @Override
        public void performAction(View view) {
            ELawyer model=app.getLawyerInfo();
            // Publishing is allowed only when the lawyer record exists and bit 4 of Status is set,
            // since OR-ing in 4 leaves Status unchanged. Otherwise a warning tip is shown.
            if(model!=null&&(model.Status|4)==model.Status) {
                Intent intent = new Intent(getApplicationContext(), LawyerSpaceAddActivity.class);
                startActivityForResult(intent, 0);
            }else{
                showTips(R.drawable.tips_warning, getString(R.string.account_unaudited_unavailable));
            }
        }
    }
}
