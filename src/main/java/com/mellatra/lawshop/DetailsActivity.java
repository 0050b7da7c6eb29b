/*
 * Shows one user's shop page: a profile header, a list of products and up to five recent comments,
 * with owner-only controls when the viewed UserID equals the signed-in user. onCreate reads UserID
 * from the intent, builds the ViewHolder, then after a 200 ms delay takes one of two loading
 * paths. InitApi fetches the "menu_shop" response, keeps it for later getApis lookups and binds
 * products and lawyer data from it. Init binds first from the local UserInfo, Lawyer and Product
 * stores and then fetches over HttpHelper. Both paths put products into the Product store and show
 * them through ProductBind; a weak-referenced handler registered with the app rebinds them on
 * certain messages.
 */
package com.mellatra.lawshop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.adapter.CommentAdapter;
import com.mellatra.adapter.ProductAdapter;
import com.mellatra.bll.ChatSession;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.im.MsgGroupActivity;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.libs.doc.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.IntentUtils;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.GuideDialog;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.MyListView;
import com.mellatra.widget.TipsToast;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsActivity extends BaseActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener{
	/**
	 * The shop being viewed, from the "UserID" extra, defaulting to 0; it is compared with
	 * app.getUserID() throughout to choose owner or visitor behavior.
	 */
	private int UserID;
	private String ApiUri;
	/**
	 * 1=价格公开 2=价格保密
	 */
	private int PriceTag;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private PopupMenu popup;
	private ActionBar actionBar;
	private ChatSession chatSession;
	private UserInfo userinfo;
	private Lawyer lawyer;
	private Product product;
	private Friend friend;
	private LoadingDialog loading;
	private void doClose() {
		finish();
	}

	public void onAdd(View v) {
		doAdd();
	}

	/**
	 * Action bar button with the add icon that goes through the same bit-4 check as every other
	 * add entry point.
	 */
	public class AddAction extends ActionBar.AbstractAction {

		public AddAction() {
			super(com.mellatra.lawyer.law.R.drawable.arrow_add);

		}

		@Override
		public void performAction(View view) {
			doAdd();
		}
	}

	/**
	 * Home action that finishes the activity.
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			doClose();
		}
	}

	/**
	 * Checks the signed-in user's own lawyer record, not the viewed one; status stays 0 when the
	 * Lawyer store or the record is missing, so adding is refused. The AddActivity URI comes from
	 * rawResponse, which only InitApi fills.
	 */
	private void doAdd() {
		int status=0;
		if(lawyer!=null){
			 ELawyer law = lawyer.getItem(app.getUserID());
			 if(law==null){
				 status=0;
			 }else{
				 status=law.Status;
			 }
		}
		// (status | 4) == status holds only when bit 4 is set: status 5 (binary 101) passes, while
		// status 3 (011) ORs to 7 and is refused with the message.
		if ((status | 4) == status) {
			Intent intent = new Intent(this, AddActivity.class);
			intent.putExtra("ApiUri", getApis("lawyer_product_add"));
			startActivity(intent);
		}else{
			showMessage("您的账号未认证，暂不能添加产品");
		}
	}

	/**
	 * A non-null addTask means a request is in flight, so repeated taps are ignored until
	 * onPostExecute clears it. The bit-4 check uses app.getLawyerInfo(), the signed-in user's
	 * record.
	 */
	private void doAddFriend() {
		if (addTask == null) {
			ELawyer model=app.getLawyerInfo();
			if (model != null && (model.Status | 4)==model.Status) {
				loading.setlayoutId(R.layout.tips_loading_small);
				loading.setText("正在提交请求");
				loading.show();
				addTask = new AddTask();
				addTask.execute();
			}else{
				showTips(com.mellatra.core.R.drawable.tips_warning, getString(com.mellatra.lawyer.law.R.string.account_unaudited_unavailable));
			}
		}
	}
	/**
	 * Sends the friend request off the UI thread; the result is true whenever any message came
	 * back, even one carrying a non-200 code.
	 */
	public class AddTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			msg = friend.doAdd(app.getUserID(),
					UserID);
			return msg != null ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared before anything else so a new request is allowed even when the result is
			// false.
			addTask = null;
			if (loading!=null && loading.isShowing()) {
				loading.dismiss();
			}
			if (result) {
				// Non-200 replies go to AnalyzeFailure with both user IDs before the toast; the
				// toast shows the server text with an ok or error icon chosen by Code. When no
				// message came back, nothing is shown.
				if (msg.Code != 200) {
					friend.AnalyzeFailure(msg, app.getUserID(),
							UserID);
				}
				TipsToast
						.makeText_2(DetailsActivity.this, msg.Message,
								Toast.LENGTH_SHORT)
						.setIcon(
								msg.Code == 200 ? com.mellatra.lawyer.law.R.drawable.icon_ok_white_72
										: com.mellatra.lawyer.law.R.drawable.icon_error_white_72)
						.show();

			}
		}
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the activity alive.
	 * It reads the int "Method" from the message bundle: 2008 and 2009 both trigger reload, and
	 * every other value is ignored.
	 */
	static class ItemHandler extends Handler {
		WeakReference<DetailsActivity> mActivity;

		ItemHandler(DetailsActivity activity) {
			mActivity = new WeakReference<DetailsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData() != null) {
				int Method = msg.getData().getInt("Method");
				switch (Method) {
				case 2008:
				case 2009:
					// Null once the activity has been collected; the message is then dropped.
					DetailsActivity activity = mActivity.get();
					if (activity != null)
						activity.reload();
					break;
				}
			}
		}
	}

	/**
	 * Registered in onCreate under the key pair (2009, 0) and removed in onDestroy with the same
	 * pair.
	 */
	private ItemHandler handler = new ItemHandler(this);


	private AddTask addTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.mellatra.lawyer.law.R.layout.userinfo_details);
		GuideDialog.ShowGuide(this, com.mellatra.lawyer.law.R.drawable.lawshop,com.mellatra.lawyer.law.R.drawable.lawshop,false);
        actionBar = (ActionBar) findViewById(com.mellatra.lawyer.law.R.id.actionBar1);
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
        actionBar.setTitle("法律超市");
        Intent intent=this.getIntent();
        ApiUri=IntentUtils.getString(intent, "ApiUri");
        UserID=intent.getIntExtra("UserID", 0);
        loading=new LoadingDialog(this);
        friend=new Friend(this);
        if(UserID==app.getUserID()){
        	actionBar.addAction(new RightMenuAction());
        }
		// Must follow setContentView, because the holder's field initializers call findViewById,
		// and must follow the UserID read, because its constructor branches on UserID.
		holder = new ViewHolder();
        chatSession=ChatSession.getInstance(this);
        userinfo=UserInfo.getInstance(this);
        lawyer=Lawyer.getInstance(this);
		product=Product.getInstance(this);
		// From here on, messages routed by the app to this key reach ItemHandler.
		app.setHandler(2009L, 0L, handler);
		Handler h = new Handler();
		// Loading is deferred 200 ms; app.isNewVersion() picks the server-driven InitApi path or
		// the cache-first Init path.
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (app.isNewVersion()) {
					InitApi();
				} else {
					Init();
				}
			}
		}, 200);
	}

	/**
	 * Starts as an empty Response and is replaced only by a 200 reply in InitApi, so getApis
	 * lookups made before that go to the empty instance.
	 */
	private Response rawResponse=new Response();
	public String getApis(String key){
		return rawResponse.getApiUri(key);
	}
	/**
	 * onNext receives the links of the reply, and a "comment" link starts GetComment(String). On
	 * code 200 the response is stored before binding, so getApis works for later clicks; any other
	 * code shows the server's message.
	 */
	private void InitApi() {

		RequestParams data=new RequestParams();
		GoToByKey("menu_shop", data,new ResponseHandler() {

			@Override
			public void onNext(Next next) {
				// Ref names are compared case-insensitively; every other ref is ignored.
				if(next.getRef().equalsIgnoreCase("comment")){
					GetComment(next.getUri());
				}
			}

			@Override
			public void onSuccess(Response response, String responseBody) {
				if(response.getCode()==200){
					rawResponse=response;
					try {
						// A JSON error is only printed, leaving the page partly bound.
						DataBind(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					showTips(R.drawable.tips_error, response.getMessage());
				}
			}
		});
	}


	/**
	 * Parses the result as an object. "items" feeds the Product store and list, the face image
	 * comes from the "shop_lawyer_head_pic" URI, and "lawyer" fills the header. A missing or null
	 * key skips just that step.
	 */
	private void DataBind(Response response) throws JSONException {

		JSONObject json=new JSONObject(response.getResult());
		if(!json.isNull("items")){
			DataBind(json.getJSONArray("items").toString());
		}
		imageLoader.displayImage(
				response.getApiUri("shop_lawyer_head_pic"),
				holder.iv_face, HeadOptions,
				imageLoadingListener);
		if(!json.isNull("lawyer")){
			ELawyer law =new ELawyer(json.getJSONObject("lawyer").toString());
			DataBind(response,law);
		}
	}

	/**
	 * Same header binding as DataBind(ELawyer) but also hides button4, and it leaves the progress
	 * bar alone.
	 */
	private void DataBind(Response response, ELawyer model) {
		if (model != null) {
			holder.button4.setVisibility(View.GONE);
			holder.btn_auth.setVisibility(View.VISIBLE);
			// Without bit 4 the auth button reads unverified and is disabled; with it, the
			// layout's own text and state stay.
			if ((model.Status | 4) != model.Status) {
				holder.btn_auth.setText("未认证");
				holder.btn_auth.setEnabled(false);
			}
			// Read later by ProductBind, where only the value 2 hides prices from visitors.
			PriceTag=model.PriceTag;
			actionBar.setTitle(String.format("%1$s的法律超市",model.FullName));
			holder.tv_nickName.setText(model.FullName);
			holder.tv_userid.setVisibility(View.GONE);
			holder.tv_usersign.setText("律伴号："+userinfo.getUserID(model.UserID));
		}
	}

	/**
	 * Loads page 1 with five comments from a server-given URI; the result is expected to be a JSON
	 * array.
	 */
	public void GetComment(String uri) {
		RequestParams data=new RequestParams();
		data.put("pagesize", 5);
		data.put("page", 1);
		this.httpUtils.get("", uri, data,true, new ResponseHandler(){

			@Override
			public void onSuccess(Response response, String responseBody) {
				if(response.getCode()==200){
					MyListView lv_comment=(MyListView)findViewById(com.mellatra.lawyer.law.R.id.lv_comment);
					CommentAdapter adapter=new CommentAdapter(DetailsActivity.this);
					try {
						JSONArray arr=new JSONArray(response.getResult());
						// An empty array keeps the comment section hidden. On a parse error the
						// adapter still gets the raw result, but the section stays hidden.
						if(arr.length()>0){
							holder.ll_comment.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					adapter.setData(response.getResult());
					lv_comment.setAdapter(adapter);
				}

			}
			
		});
	}

	/**
	 * Inserts each parsed product as it is, keeping whatever UserID it carries, then rebinds the
	 * whole stored list for the viewed UserID, not only the new items.
	 */
	private void DataBind(String rawJson) throws JSONException {
		JSONArray arr = new JSONArray(rawJson);
		for (int i = 0; i < arr.length(); i++) {
			EProduct pro = new EProduct(arr.getJSONObject(i).toString());
			product.Insert(pro);
		}
		ProductBind(UserID);
	}

	/**
	 * Cache-first. With a cached user it binds from the stores, then fetches remotely when no
	 * products are cached or the record is stale; the two checks are separate, so both can send a
	 * request. Without a cached user everything comes from the server.
	 */
	private void Init() {
		ReloadNewMsg();
		imageLoader.displayImage(Config.getUserFaceUrl(UserID),
				holder.iv_face, HeadOptions,
				imageLoadingListener);
		EUserInfo user = userinfo.getItem(UserID);
		if (user != null) {
			DataBind(user);
			if(product.getItems(UserID).size()<1){
				GetRemoteItem(UserID);
			}
			DataBind(lawyer.getItem(UserID));
			ProductBind(UserID);
			GetComment(UserID);
			// Stale means more than 10000 ms (10 s) old: a record updated 15 s ago is refetched,
			// one updated 5 s ago is not.
			if(TimeHelper.getDate().getTime()-user.LastUpdated.getTime()>10000){
				GetRemoteItem(UserID);
			}
		} else {
			GetRemoteItem(UserID);
			GetComment(UserID);
		}
	}

	private ViewHolder holder;

	/**
	 * Field initializers run before the constructor body, so button4 and button5 are already found
	 * when their listeners are attached.
	 */
	class ViewHolder {
		private TextView button4=(TextView) findViewById(com.mellatra.lawyer.law.R.id.button4);
		private TextView button5=(TextView) findViewById(com.mellatra.lawyer.law.R.id.button5);
		private TextView tv_button1,tv_button2,tv_button3;
		private TextView tv_new_msg;
		private ImageView iv_face;
		private TextView tv_nickName;
		private TextView tv_userid;
		private TextView tv_usersign;
		private Button btn_auth;
		private Button btn_add;
		private Button btn_add2;
		private TextView tv_tips;
		private View rl_nodata;
		private ProgressBar progressBar1;
		private MyListView lv_service;
        private View ll_comment;
		private ScrollView scrollView1;
		private View button1,button2,button3;

		public ViewHolder() {
			// button5's listener is replaced by the doAddFriend one further down, so only button4
			// reaches the activity's onClick.
			button4.setOnClickListener(DetailsActivity.this);
			button5.setOnClickListener(DetailsActivity.this);
			tv_new_msg=(TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_new_msg);
			tv_button1=(TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_button1);
			tv_button2=(TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_button2);
			tv_button3=(TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_button3);
			iv_face = (ImageView) findViewById(R.id.iv_face);
			tv_nickName = (TextView) findViewById(R.id.tv_nickName);
			tv_userid = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_userid);
			tv_usersign = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_usersign);
			progressBar1 = (ProgressBar) findViewById(com.mellatra.core.R.id.progressBar1);
			ll_comment=(View) findViewById(com.mellatra.lawyer.law.R.id.ll_comment);
			lv_service = (MyListView) findViewById(com.mellatra.lawyer.law.R.id.lv_service);
			scrollView1 = (ScrollView) findViewById(com.mellatra.core.R.id.scrollView1);
			disableAutoScrollToBottom(scrollView1);
			btn_auth = (Button) findViewById(com.mellatra.lawyer.law.R.id.btn_auth);
			button1=findViewById(com.mellatra.core.R.id.button1);
			button2=findViewById(com.mellatra.lawyer.law.R.id.button2);
			button3=findViewById(com.mellatra.lawyer.law.R.id.button3);
			btn_auth = (Button) findViewById(com.mellatra.lawyer.law.R.id.btn_auth);
			btn_auth = (Button) findViewById(com.mellatra.lawyer.law.R.id.btn_auth);
			rl_nodata = (View) findViewById(com.mellatra.lawyer.law.R.id.rl_nodata);
			btn_add = (Button) findViewById(com.mellatra.lawyer.law.R.id.btn_add);
			btn_add2 = (Button) findViewById(com.mellatra.lawyer.law.R.id.btn_add2);
			tv_tips=(TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_tips);
			button1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(DetailsActivity.this,com.mellatra.space.ListActivity.class);
					intent.putExtra("UserID", UserID);
					startActivity(intent);
				}
				
			});
			button2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(DetailsActivity.this,LawyerDetailsActivity.class);
					intent.putExtra("UserID", UserID);
					startActivity(intent);
				}
				
			});
			// Owner: relabels the first two tabs, hides the friend button and wires both add
			// buttons. Visitor: hides the add buttons, shows the friend button and changes the
			// empty-list tip.
			if(app.getUserID()==UserID){
				tv_button1.setText("我的空间");
				tv_button2.setText("我的资料");
				button5.setVisibility(View.GONE);
				btn_add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doAdd();
					}
				});
				btn_add2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doAdd();
					}
				});
			}else{
				tv_tips.setText("当前用户未添加法律服务产品");
				btn_add.setVisibility(View.GONE);
				btn_add2.setVisibility(View.GONE);
				button5.setVisibility(View.VISIBLE);
			}
			button5.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					doAddFriend();
				}
				
			});
			// Acts only for the owner; request code 5 makes onActivityResult refresh the
			// new-message badge on return.
			button3.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(app.getUserID()==UserID){
						Intent intent=new Intent(DetailsActivity.this,MsgGroupActivity.class);
						intent.putExtra("DataType", 5);
						intent.putExtra("MsgType", 1094);
							intent.putExtra("ApiUri", getApis("lawyer_shop_consult_index"));
						startActivityForResult(intent,5);
					}
				}
				
			});

			iv_face.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DetailsActivity.this,
							LawyerDetailsActivity.class);
					intent.putExtra("UserID", UserID);
					startActivity(intent);
				}

			});
		}
	}

    /**
     * Owner only: the badge shows when chatSession counts any new messages for the signed-in user
     * with the same 5 that button3 passes as DataType.
     */
    private void ReloadNewMsg(){
    	if(app.getUserID()==UserID){
    		holder.tv_new_msg.setVisibility(chatSession.getNewCount(app.getUserID(), 5)>0?View.VISIBLE:View.GONE);
    	}
    }
    /**
     * Runs on every returning result, whatever the request or result code.
     */
    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	ReloadNewMsg();
    }
	@Override
	protected void onDestroy() {
		// Same key pair as the registration in onCreate.
		app.removeHandler(2009L, 0L);
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Only re-reads the local Product store; there is no network call.
	 */
	public void reload() {
		ProductBind(UserID);
	}

	/**
	 * Calls lawyer/getinfo for uid. The reply object may hold "Lawyer", "UserInfo" and "Products";
	 * each present part is bound and cached, and the list is rebound at the end. The progress bar
	 * is hidden on both success and failure.
	 */
	public void GetRemoteItem(int uid) {
		holder.progressBar1.setVisibility(View.VISIBLE);
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("userid", uid);
		HttpHelper.invoke("lawyer", "getinfo", true, "", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						holder.progressBar1.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						holder.progressBar1.setVisibility(View.GONE);
						String res = new String(responseBody);
						try {
							JSONObject json = new JSONObject(res);
							if (json != null) {
								if(!json.isNull("Lawyer")){
									// Cached only when UserID is positive, but bound to the header
									// regardless.
									ELawyer model= new ELawyer(json.getJSONObject("Lawyer"));
									DataBind(model);
									if(model!=null && model.UserID>0){
										lawyer.Insert(model);
									}
								}
								if(!json.isNull("UserInfo")){
									EUserInfo model= new EUserInfo(json.getJSONObject("UserInfo"));
									DataBind(model);
									if(model!=null && model.UserID>0){
										userinfo.Insert(model);
									}
								}
                                // Each product is stamped with uid before insert; the inner try
                                // drops only a malformed element, not the rest.
                                if(!json.isNull("Products")){
                                	JSONArray arr = json.getJSONArray("Products");
        							for (int i = 0; i < arr.length(); i++) {
        								try {
        									EProduct model = new EProduct(arr.getJSONObject(i));
											model.UserID=uid;
											product.Insert(model);
										} catch (JSONException e) {
											e.printStackTrace();
										}
        							}
                                }

                                ProductBind(uid);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
	}

	/**
	 * Fetches up to five rating items for LawyerID uid from task/getratingitems with the fixed
	 * Status value 32, and hands the reply object to BindComment.
	 */
	public void GetComment(int uid) {
		holder.progressBar1.setVisibility(View.VISIBLE);
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("Status", 32);
		params.put("rows", 5);
		params.put("LawyerID", uid);
		HttpHelper.doInvoke(Config.getApiUrl() + "task", "getratingitems",
				true, "", params, new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						holder.progressBar1.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						holder.progressBar1.setVisibility(View.GONE);
						String res = new String(responseBody);
						Fetch.Debug(TAG, res);
						try {
							JSONObject json = new JSONObject(res);
							BindComment(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * The section becomes visible only when "rows" is a non-empty array; a missing "rows" keeps it
	 * hidden, and the adapter still gets the whole object.
	 */
	private void BindComment(JSONObject json) {
		MyListView lv_comment=(MyListView)findViewById(com.mellatra.lawyer.law.R.id.lv_comment);
		CommentAdapter adapter=new CommentAdapter(this);
		try {
			if(json.getJSONArray("rows").length()>0){
				holder.ll_comment.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		adapter.setData(json);
		lv_comment.setAdapter(adapter);
	}

	/**
	 * Only hides the progress bar and sets the sign line; name, face and title are untouched.
	 */
	private void DataBind(EUserInfo model) {
		if (model != null) {
			holder.progressBar1.setVisibility(View.GONE);
			holder.tv_userid.setVisibility(View.GONE);
			holder.tv_usersign.setText("律伴号："+userinfo.getUserID(model));
		}
	}

	/**
	 * Same as the Response overload apart from hiding the progress bar and leaving button4 alone.
	 */
	private void DataBind(ELawyer model) {
		if (model != null) {
			holder.btn_auth.setVisibility(View.VISIBLE);
			if ((model.Status | 4) != model.Status) {
				holder.btn_auth.setText("未认证");
				holder.btn_auth.setEnabled(false);
			}
			PriceTag=model.PriceTag;
			actionBar.setTitle(String.format("%1$s的法律超市",model.FullName));
			holder.progressBar1.setVisibility(View.GONE);
			holder.tv_nickName.setText(model.FullName);
			holder.tv_userid.setVisibility(View.GONE);
			holder.tv_usersign.setText("律伴号："+userinfo.getUserID(model.UserID));
		}
	}

	/**
	 * The owner sees products with status filter -8, and a visitor with 4, both passed to
	 * product.getItems. An empty list swaps in the no-data panel; otherwise a fresh adapter and
	 * click listener are set on each call.
	 */
	private void ProductBind(int uid) {
		int _status =-8;
		if(UserID!=app.getUserID()){
			_status=4;
		}
		List<EProduct> list = product.getItems(uid,_status);

		if (list.size() < 1) {
			holder.lv_service.setVisibility(View.GONE);
			holder.rl_nodata.setVisibility(View.VISIBLE);
		} else {
			holder.lv_service.setVisibility(View.VISIBLE);
			holder.rl_nodata.setVisibility(View.GONE);
			ProductAdapter adapter = new ProductAdapter(this, uid, list);
			ELawyer law=lawyer.getItem(UserID);
			// Integral mode needs bit 2 in the viewed lawyer's ActivityTag: 3 (011) enables it, 5
			// (101) does not; no cached lawyer disables it.
			adapter.setIntegralEnabled(law!=null && (law.ActivityTag | 2)==law.ActivityTag);
			if(UserID!=app.getUserID()){
				// Owners always see their own prices; visitors lose them only when PriceTag is 2.
				adapter.setHiddenPrice(PriceTag==2);
			}
			holder.lv_service.setAdapter(adapter);
			holder.lv_service.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EProduct item= (EProduct) parent.getItemAtPosition(position);
				Intent intent=new Intent(getApplication(),ProductDetailsActivity.class);

				RequestParams data=new RequestParams();
				data.put("primarykey", item.ProductID);
				// The detail URI is built from the "lawyer_product_detail_format" template with
				// primarykey set to the product ID, using httpUtils.getTodo().
				intent.putExtra("ApiUri", data.toUri(httpUtils.getTodo(),getApis("lawyer_product_detail_format")));
				intent.putExtra("ProductID", item.ProductID);
				startActivity(intent);
			}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==com.mellatra.lawyer.law.R.id.button4){
			Intent intent=new Intent(this,SettingJoinPromotionActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * Added to the action bar only for the owner; opens SettingActivity.
	 */
	public class RightMenuAction extends ActionBar.AbstractAction {

		public RightMenuAction() {
			super(com.mellatra.lawyer.law.R.drawable.icon_setting);
		}

		@Override
		public void performAction(View v) {
			Intent intent = new Intent(DetailsActivity.this,
					SettingActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
	    int itemId = item.getItemId();
        if (itemId == com.mellatra.lawyer.law.R.id.menu_add) {
            doAdd();
        } else if (itemId == com.mellatra.lawyer.law.R.id.menu_setting) {
			final String[] _text = {"价格公开", "价格保密"};
			final Alert d = Alert.create(DetailsActivity.this,"设置价格状态", "设置为价格保密，同行律师之间无法查询您设置的产品价格.", false);
			// PriceTag 1 or 2 maps to radio index 0 or 1, matching the order of _text.
			d.setSingleChoiceItems(app.getLawyerInfo().PriceTag-1, new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
				}
            }, _text);
			d.setRightButtonText("确定");
			d.setRightButtonOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {

					// Index plus one turns the choice back into PriceTag 1 or 2; the in-memory
					// record is changed before the server replies.
					app.getLawyerInfo().PriceTag=d.getRadioSelectID()+1;
					d.dismiss();
					doSavePriceTag();
			}
			});
			d.setLeftButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					d.dismiss();
                }
			});
			d.setLeftButtonText("取消");
			d.show();
	    }
        return false;
    }
	/**
	 * Sends only PriceTag, named in _Fields, to Lawyer/SetInfo for the signed-in user. On code 200
	 * the local Lawyer store is updated and the text becomes a success message; other codes show
	 * the server text with the error icon.
	 */
	private  void  doSavePriceTag(){
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("PriceTag",app.getLawyerInfo().PriceTag);
		params.put("_Fields","PriceTag");
		params.put("userid", app.getUserID());
		HttpHelper.doInvoke(Config.getApiUrl() + "Lawyer", "SetInfo", true, "",params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						loading.setlayoutId(R.layout.tips_loading_small);
						loading.setText("正在保存设置...");
						loading.show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (loading != null && loading.isShowing()) {
							loading.dismiss();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Dismissed on every successful HTTP reply; an unparseable body then
						// leaves msg null, and no toast is shown.
						loading.dismiss();
						String res = new String(responseBody);
						EMessage msg = null;
						try {
							msg = new EMessage(new JSONObject(res));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (msg != null) {
							if(msg.Code==200){
								lawyer.Update(app.getLawyerInfo(),"", "PriceTag", "");
								msg.Message="设置成功";
							}
							TipsToast
									.makeText_2(DetailsActivity.this, msg.Message,
											Toast.LENGTH_SHORT)
									.setIcon(
											msg.Code == 200 ? com.mellatra.lawyer.law.R.drawable.icon_ok_white_72
													: com.mellatra.lawyer.law.R.drawable.icon_error_white_72)
									.show();
						}
					}
				});
	}
}
