/*
 * Shows one product of a lawyer's shop (name, column, price or price list, details, attributes,
 * owner profile and up to five ratings) and lets the owner edit or delete it. onCreate first binds
 * whatever the local Product cache holds for the id. It then refreshes from the server, either
 * through the link-based API (InitApi, GoTo) or through the older action-based HttpHelper calls,
 * chosen by app.isNewVersion(); each server result is inserted into the cache and bound again. The
 * ViewHolder finds the views once, and DataBind(EProduct) chains the comment request, the
 * attribute list, the owner profile and the price adapter. rawResponse keeps the last link-based
 * response so later image, navigation, edit and delete calls can look up their URIs in it.
 */
package com.mellatra.lawshop;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.adapter.CommentAdapter;
import com.mellatra.adapter.ProductAttrAdapter;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.bll.ProductColumn;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EDictionary;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EProductColumn;
import com.mellatra.space.IndexActivity;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.IntentUtils;
import com.mellatra.utils.Power;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.BaseAdapter;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.MyListView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends BaseActivity implements
		PopupMenu.OnMenuItemClickListener,View.OnClickListener  {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LoadingDialog loading;	
	/**
	 * Id from the ProductID intent extra, 0 when the extra is missing; used for cache lookups,
	 * edit intents and deletion even after a server result arrives.
	 */
	private int ProductID;
	private ProductColumn pc;
	private Product product;
	/**
	 * Last product bound; stays null until a cached or remote item is bound, which onClick checks
	 * before opening owner pages.
	 */
	private EProduct model;
	private UserInfo userinfo;
	private Alert alert;
	private Lawyer lawyer;
	private ActionBar actionBar;
	private ViewHolder holder;
	/**
	 * Registered with the app under key 2009L in onCreate and removed in onDestroy; it triggers
	 * reload().
	 */
	private ItemHandler handler=new ItemHandler(this);
	private RightMenuAction rightMenuAction;
	private PopupMenu popup;
	/**
	 * Owner's price visibility flag, where 2 makes visitors see the hidden-price text; set from
	 * the cached owner in DataBind(EProduct) and again in DataBind(ELawyer), and read by the price
	 * adapter rows.
	 */
	private int PriceTag;
	/**
	 * Holds the activity only weakly, so a handler kept by the app does not keep a finished
	 * activity reachable; messages whose data carry Method 2009 rebind from the cache, others are
	 * ignored, as is any message after the activity is collected.
	 */
	static class ItemHandler extends Handler {
		WeakReference<ProductDetailsActivity> mActivity;

		ItemHandler(ProductDetailsActivity activity) {
			mActivity = new WeakReference<ProductDetailsActivity>(activity);
		}
		public void handleMessage(Message msg) {
			if (msg.getData()!=null && msg.getData().getInt("Method") == 2009) {
				ProductDetailsActivity activity = mActivity.get();
				if (activity != null)
					activity.reload();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Must use the same two keys as setHandler in onCreate so the app drops this handler;
		// dialogs still showing are dismissed before the window goes away.
		app.removeHandler(2009L, 1L);
		if(loading!=null && loading.isShowing())
			loading.dismiss();
		
		if(alert!=null && alert.isShowing())
			alert.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_product_details);
		loading = new LoadingDialog(this);
		loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);	
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());		
		actionBar.setTitle("产品详情");
		Intent intent = getIntent();
		ProductID = intent.getIntExtra("ProductID", 0);
		holder = new ViewHolder();
		userinfo = UserInfo.getInstance(this);
		lawyer=Lawyer.getInstance(this);
		product = Product.getInstance(this);
		pc=ProductColumn.getInstance(this);
		// Registered before the first bind so a 2009 message sent while the remote request runs
		// already reloads this screen.
		app.setHandler(2009L, 1L, handler);
		// The cached copy is bound first so the page has content at once; DataBind ignores null,
		// so an uncached product leaves the layout defaults until the server answers.
		DataBind(product.getItem(ProductID));
		// Both paths insert the server's product into the cache and call DataBind again; only the
		// link-based path fills rawResponse, so on the older path every getApiUri call reads the
		// initial empty Response.
		if(app.isNewVersion()){
			InitApi(IntentUtils.getString(intent, "ApiUri"));
		}else{
			GetRemoteItem(ProductID);
		}
		// 清除物理菜单键标志，使右上角的溢出菜单按钮显示
		getOverflowMenu();
	}
	
	
	/**
	 * Loads the product from the link in the ApiUri extra. Offered links reach onNext, and the one
	 * whose ref is getcomment, in any case, starts the comment load. On code 200 the response is
	 * stored in rawResponse before binding, because DataBind reads the head image URI from it;
	 * other codes leave the cached data on screen.
	 */
	private void InitApi(String ApiUri){
		GoTo(ApiUri, null,new ResponseHandler(){
			@Override
			public void onNext(Next next) {
				if(next.getRef().equalsIgnoreCase("getcomment")){
					GetComment(next.getUri());
				}
			}
			
			@Override
			public void onSuccess(Response response, String responseBody) {
				rawResponse=response;
				if(response.getCode()==200){
					EProduct pro = new EProduct(response.getResult());
					product.Insert(pro);					
					DataBind(pro);
				}
			}
		});
	}
	/**
	 * Starts as an empty Response rather than null so getApiUri calls made before any link-based
	 * response do not dereference null.
	 */
	private Response rawResponse=new Response();
	/**
	 * Fetches the first page of five ratings from a link the product response offered. The section
	 * stays hidden unless the result parses as a non-empty array; the adapter still gets the raw
	 * result when that parse fails.
	 */
	public void GetComment(String uri){
		RequestParams data=new RequestParams();
		data.put("pagesize", 5);
		data.put("page", 1);
		httpUtils.get("", uri,data,true,new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody) {
				if(response.getCode()==200){
					MyListView lv_comment=(MyListView) findViewById(R.id.lv_comment);
					CommentAdapter adapter=new CommentAdapter(ProductDetailsActivity.this);
					try {
						JSONArray arr=new JSONArray(response.getResult());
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
	 * Older API path for the same five ratings, filtered by lawyer, product and Status 32. Every
	 * DataBind(EProduct) calls it, so each reload repeats the request; failures are ignored and
	 * leave the section as it was.
	 */
	public void GetComment(int uid, int pid) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("Status", 32);
		params.put("rows", 5);
		params.put("LawyerID", uid);
		params.put("ProductID", pid);
		HttpHelper.doInvoke(Config.getApiUrl() + "task", "getratingitems",true, "",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
														byte[] responseBody) {
						JSONObject json;
						String res = new String(responseBody);
						Fetch.Debug(TAG, res);
						try {
							json = new JSONObject(res);
							BindComment(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
														byte[] responseBody, Throwable error) {
					}
				});
	}

	/**
	 * The comment section is shown only when the rows array is non-empty; a missing rows key is
	 * only printed, and the adapter still receives the whole object.
	 */
	private void BindComment(JSONObject json) {
		MyListView lv_comment=(MyListView) findViewById(R.id.lv_comment);
		CommentAdapter adapter=new CommentAdapter(this);
		try {
			if(json.getJSONArray("rows").length()>0)
				holder.ll_comment.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.setData(json);
		lv_comment.setAdapter(adapter);
	}

	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false for this
	 * context; getDeclaredField throws rather than returning null, so any failure, such as the
	 * field being absent, is printed and skipped.
	 */
	private void getOverflowMenu() {

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Fills the owner profile part; a null lawyer, for example one not yet cached, leaves it
	 * untouched. It also overwrites PriceTag, which the price rows read afterwards.
	 */
	private void DataBind(ELawyer model){
		if(model!=null){				
			holder.tv_nickName.setText(model.FullName);
			holder.tv_userid.setText(String.format("(%1$s)",userinfo.getUserID(model.UserID)));
			holder.tv_columns.setText(lawyer.getColumnNames(model.ColumnIds,""));
			PriceTag = model.PriceTag;
			// Bit test: OR-ing 2 changes nothing only when bit 2 is already set. ActivityTag 6
			// gives 6|2=6, so the tag is shown; 5 gives 7, so it is hidden.
			if((model.ActivityTag | 2)==model.ActivityTag){
				holder.tv_inintegeral.setVisibility(View.VISIBLE);
			}else{
				holder.tv_inintegeral.setVisibility(View.GONE);
			}
			
			// Each optional text row is hidden when its value is null or empty, so a row from an
			// earlier bind does not linger.
			if(TextUtils.isEmpty(model.Description)){
				holder.ll_law_desc.setVisibility(View.GONE);
			}else{
				holder.ll_law_desc.setVisibility(View.VISIBLE);
				holder.tv_law_desc.setText(model.Description);
			}
			if(TextUtils.isEmpty(model.ImportantCase)){
				holder.ll_law_important_case.setVisibility(View.GONE);
			}else{
				holder.ll_law_important_case.setVisibility(View.VISIBLE);
				holder.tv_law_important_case.setText(model.ImportantCase);
			}
			
			if(TextUtils.isEmpty(model.ColumnIds)){
				holder.ll_law_profession.setVisibility(View.GONE);
				
			}else{
				holder.tv_law_profession.setText(lawyer.getColumnNames(model.ColumnIds,""));
			}
			holder.ll_law_profession.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Called from ItemHandler; rebinds from the cache rather than the server, so it shows only
	 * what has already been inserted there.
	 */
	public void reload(){
		Fetch.Debug("EDIT", "重新加载");	
		DataBind(product.getItem(ProductID));
	}
	
	/**
	 * Main binding step for cached, reloaded and remote items. It stores the model for onClick,
	 * sets owner or visitor labels, then chains comments, attributes, owner profile and the price
	 * adapter; the adapter comes last because its rows read the PriceTag set by the earlier steps.
	 */
	private void DataBind(EProduct model) {
		if (model != null) {
			this.model=model;
			// Owner check against the logged-in user id: visitors get the TA labels and no edit
			// bar; the owner gets own labels, the edit bar and the overflow action.
			if(model.UserID!=app.getUserID()){
				holder.ll_edit.setVisibility(View.GONE);
				holder.btn_shop.setText("查看TA的超市");
				holder.btn_userinfo.setText("查看TA的资料");
			}else{
				holder.btn_shop.setText("查看我的超市");
				holder.btn_userinfo.setText("查看我的资料");
				// Guard so repeated binds add the action bar button only once.
				if(rightMenuAction==null){
					rightMenuAction=new RightMenuAction();
					actionBar.addAction(rightMenuAction);
				}
				holder.ll_edit.setVisibility(View.VISIBLE);
			}
			// The new path reads the head image link from rawResponse, so binding the cached copy
			// before the response arrives uses the initial empty Response.
			if(app.isNewVersion()){
				imageLoader.displayImage(rawResponse.getApiUri("lawyer_product_head_pic"), holder.iv_face, HeadOptions,imageLoadingListener);
			}else{
				imageLoader.displayImage(Config.getUserFaceUrl(model.UserID), holder.iv_face, HeadOptions,imageLoadingListener);
			}
			
			holder.tv_title.setText(model.ProductName);
			holder.tv_column.setText(pc.getName(model.ColumnID));
			// The column label is hidden first and shown only when its name differs, ignoring
			// case, from the product name, so a product named after its column shows the name
			// once.
			holder.tv_column.setVisibility(View.GONE);
			if(!holder.tv_column.getText().toString().equalsIgnoreCase(model.ProductName)){				
				holder.tv_column.setVisibility(View.VISIBLE);
			}
			// getIdentifier returns 0 when no drawable named icon_st_ plus the column id exists;
			// the image view then keeps what it had.
			int resId=getResources().getIdentifier("icon_st_" + model.ColumnID, "drawable",getPackageName());
			if(resId>0) holder.iv_column.setImageResource(resId);
			
			ELawyer owner=lawyer.getItem(model.UserID);
			if(owner!=null) PriceTag=owner.PriceTag;
			// Visitors see the hidden-price text when PriceTag is 2; the owner always sees the
			// figure.
			if(app.getUserID()!=model.UserID && PriceTag==2){
				holder.tv_price.setText("价格保密");
				holder.tv_price.setTextColor(getResources().getColor(com.mellatra.core.R.color.subtitle));
			}else{				
				// Single price when there is no price map or the range collapses, e.g. Price
				// 1200.5 with unit 次 gives ￥1,200.50/次; otherwise a range such as
				// ￥500.00-2,000.00.
				DecimalFormat df = new DecimalFormat("###,##0.00");
				if(TextUtils.isEmpty(model.prices) || model.minPrice==model.maxPrice)
					holder.tv_price.setText(String.format("￥%1$s%2$s", df.format(model.Price),TextUtils.isEmpty(model.PriceUnit)?"":"/"+model.PriceUnit));
				else
					holder.tv_price.setText(String.format("￥%1$s-%2$s", df.format(model.minPrice),df.format(model.maxPrice)));
			}
			
			if (TextUtils.isEmpty(model.Details)) {
				holder.ll_service_info.setVisibility(View.GONE);
			} else {
				holder.ll_service_info.setVisibility(View.VISIBLE);
				// Details are HTML, so they are rendered through Html.fromHtml rather than shown
				// as raw tags.
				holder.tv_details.setText(Html.fromHtml(model.Details));
			}
			actionBar.setTitle(model.ProductName);
			disableAutoScrollToBottom();
			GetComment(model.UserID, model.ProductID);
			DataBind(model.ColumnID, model.ProductData);
			DataBind(lawyer.getItem(model.UserID));
			// Visitors see the price list only when the product has at least one service type; for
			// the owner ll_prices keeps its prior visibility and the tip is shown, though the
			// adapter constructor may hide the tip again.
			if(model.UserID!=app.getUserID()){
				holder.tv_prices_tips.setVisibility(View.GONE);
				if(model.serviceType<1){
					holder.ll_prices.setVisibility(View.GONE);
				}else{
					holder.ll_prices.setVisibility(View.VISIBLE);
				}
			}else{
				holder.tv_prices_tips.setVisibility(View.VISIBLE);
			}
			holder.mylv_prices.setAdapter(new Adapter(this,model));
		}
	}

	
	/**
	 * Price list rows. With service types set, there is one row per Dictionary item selected by
	 * serviceType; otherwise a single row stands for the product itself, marked kind -1. Each
	 * row's price is then replaced from the product's prices JSON by the row key, or emptied when
	 * that key is absent. Fee lines appear only when isSelf holds.
	 */
	class Adapter extends BaseAdapter {
		private List<EDictionary> list = new ArrayList<EDictionary>();

		private Context context;

		private LayoutInflater mInflater;

		/**
		 * Icon bounds used by getIcon run from 1 to this value on both axes.
		 */
		private int iconSize = 52;
		Resources resources;
		DecimalFormat df=new DecimalFormat("###,##0.00");
		/**
		 * Overwritten from the vipdiscount entry of law_config_v1 when present; 1 means no
		 * discount.
		 */
		float discount=1f;
		/**
		 * Fixed share shown as the withheld fee: for price p the fee line shows 0.25 times p.
		 */
		float extcharge=Float.valueOf("0.25");
		private boolean isSelf;
		com.mellatra.bll.Config config;
		public Adapter(Context context,EProduct model) {
			this.context = context;
			// isSelf ends true only for the owner whose own lawyer info has bit 4 of ActivityTag
			// set; tag 5 gives 5|4=5 and keeps it, tag 2 gives 6 and clears it.
			isSelf=model.UserID==app.getUserID();
			if(isSelf){
				//是律师 是否参与积分活动
				if((app.getLawyerInfo().ActivityTag  | 4)!=app.getLawyerInfo().ActivityTag)
					isSelf=false;

				if(!isSelf){
					holder.tv_prices_tips.setVisibility(View.GONE);
				}else{
					holder.tv_prices_tips.setVisibility(View.VISIBLE);
				}
					
			}
			config=com.mellatra.bll.Config.getInstance(context);
			mInflater = LayoutInflater.from(context);
			resources=context.getResources();
			if(model.serviceType>0){
				list=Dictionary.getInstance(context).getItems(1, Power.GetLongRightString(model.serviceType));
			}else{
				EDictionary item=new EDictionary();
				item.setData(String.valueOf(model.Price));
				item.value=model.ProductName;
				item.key=String.valueOf(model.ColumnID);
				item.kind=-1;
				list.add(item);
			}
			// A JSON failure in the config or in model.prices is only printed; rows not yet
			// reached keep their earlier data, such as the product Price on the single kind -1
			// row.
			JSONObject j;
			try {
				j = config.getJSONObject("law_config_v1");
				if( j!=null)					
					discount=j.isNull("vipdiscount")?1f:Float.valueOf(j.getString("vipdiscount"));
				JSONObject json;
				 json = new JSONObject(model.prices);
				for(EDictionary item:list){
					item.setData(json.isNull(item.key)?"":json.getString(item.key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public EDictionary getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycled rows carry their holder in the view tag and are rebound; new rows bind inside
		 * the holder constructor.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EDictionary item = getItem(position);
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.product_service_type_item, null);
				new ViewHolder(convertView, item);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.DataBind(item);
			}
			return convertView;
		}

		/**
		 * Kind -1 rows use the column icon name and the others use the service type icon name; a
		 * missing drawable returns null, and the row falls back to icon_st_df.
		 */
		public Drawable getIcon(EDictionary item) {
			int resId;
			if (item.kind == -1)
				resId = resources.getIdentifier("icon_st_"+ item.key, "drawable", context.getPackageName());
			else
				resId = resources.getIdentifier("icon_service_type_"+ item.key, "drawable", context.getPackageName());
			Drawable drawable=null;
			if(resId>0){
				drawable = resources.getDrawable(resId);
				drawable.setBounds(1, 1, iconSize, iconSize);
			}			
			return drawable;
		}
		
		class ViewHolder {
			private TextView tv_title,tv_price,tv_price1,tv_price2,tv_price3;
			private View ll_fee;
			private ImageView iv_icon;

			public ViewHolder(View v, EDictionary item) {
				ll_fee=v.findViewById(R.id.ll_fee);
				tv_title = (TextView) v.findViewById(R.id.tv_title);
				tv_price = (TextView) v.findViewById(com.mellatra.core.R.id.tv_price);
				tv_price1 = (TextView) v.findViewById(R.id.tv_price1);
				tv_price2 = (TextView) v.findViewById(R.id.tv_price2);
				tv_price3 = (TextView) v.findViewById(R.id.tv_price3);
				iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
				v.setTag(this);
				this.DataBind(item);
			}
			
			public void DataBind(EDictionary item){
				tv_title.setText(item.value);
				Drawable drawable=getIcon(item);
				if (drawable!=null)
					iv_icon.setImageDrawable(drawable);
				else
					iv_icon.setImageResource(R.drawable.icon_st_df);
				
				// An empty data string counts as 0, so a service with no price set shows 0.00 on
				// every line.
				float p=0f;
				if(!TextUtils.isEmpty(item.getData())){
					p=Float.valueOf(item.getData());
				}
								
				// The hidden-price text follows the same visitor rule as the header price, using
				// the activity's current PriceTag.
				if(app.getUserID()!=model.UserID && PriceTag==2){
					tv_price.setText("价格保密");
				}else{
					tv_price.setText("价格："+df.format(p));	
				}				
				// Fee lines from p: p 100 with discount 0.9 gives 90.00 after discount, 25.00
				// withheld and 65.00 expected, since (0.9-0.25)*100=65.
				tv_price1.setText("折后价格："+df.format(Adapter.this.discount*p));
				tv_price2.setText("代扣费用："+df.format(Adapter.this.extcharge*p));
				tv_price3.setText("预计收益："+df.format((Adapter.this.discount-Adapter.this.extcharge)*p));
				ll_fee.setVisibility(isSelf?View.VISIBLE:View.GONE);
			}
		}
	}
	
	
	
	/**
	 * Attribute list for the product's column. It needs non-empty ProductData, a cached column
	 * whose setting holds an Attribute object with a non-empty AttrTitle, and ProductData that
	 * parses as JSON. Empty ProductData hides the section, while a missing column or title leaves
	 * it as it was.
	 */
	private void DataBind(long ColumnID, String ProductData) {
		if (TextUtils.isEmpty(ProductData))
			holder.ll_attrs.setVisibility(View.GONE);
		else {
			String title="";
			EProductColumn item=pc.getItem(ColumnID);
			if(item!=null){
				if(item.getSetting()!=null){
					JSONObject set=item.getSetting();
					if(!set.isNull("Attribute")){						
						try {
							JSONObject att=set.getJSONObject("Attribute");
							title=att.isNull("AttrTitle")?"":att.getString("AttrTitle");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if(!TextUtils.isEmpty(title)){
					JSONObject json;
					try {
						json = new JSONObject(ProductData);
						if(!TextUtils.isEmpty(title)){
							holder.ll_attrs.setVisibility(View.VISIBLE);
							holder.tv_attr_title.setText(title);
							MyListView lv=(MyListView) findViewById(R.id.lv_attr_items);
							 ProductAttrAdapter adapter=new ProductAttrAdapter(this);
							 adapter.setData(json);
							 lv.setAdapter(adapter);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}	
			}
		}
	}


	/**
	 * Older API fetch of one product. Insert writes only the listed fields to the cache, then the
	 * parsed item is bound; failures are ignored and the cached view stays.
	 */
	public void GetRemoteItem(int productid) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("productid", productid);
		HttpHelper.invoke("product", "getinfo", true, "",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
														byte[] responseBody) {
						JSONObject json;
						String res = new String(responseBody);				
						try {
							json = new JSONObject(res);
							if(json!=null){
								EProduct model = new EProduct(json);				
								product.Insert(model,"Price,ColumnID,Kind,ProductName,ProductID,Status,Intro,Details,UserID,ProductData");
								DataBind(model);								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
														byte[] responseBody, Throwable error) {
					}
				});
	}
	
	/**
	 * With FOCUS_BEFORE_DESCENDANTS and the scroll view itself focusable, it takes focus ahead of
	 * children such as the list views filled later, so the page does not jump to them.
	 */
	public void disableAutoScrollToBottom() {  
		holder.scrollView1.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);  
		holder.scrollView1.setFocusable(true);  
		holder.scrollView1.setFocusableInTouchMode(true);  
    }  
	/**
	 * No refresh happens here; this screen reloads only through ItemHandler messages.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}

	/**
	 * The menu edit item opens EditActivity with only the product id and request code 2009, while
	 * the edit button also passes the update link; every item is reported as handled.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			Intent intent = new Intent(getBaseContext(), EditActivity.class);
			intent.putExtra("ProductID", ProductID);			
			startActivityForResult(intent, 2009);
			break;
		case R.id.menu_delete :
			this.onDelete();
			break;
		}
		return true;
	}

	/**
	 * Asks for confirmation first; only the left button, checked by its id, goes on to doDelete,
	 * and either button closes the dialog.
	 */
	private void onDelete() {
		alert = Alert.create(this, "温馨提示", Html.fromHtml("删除后不可恢复！<br />是否确认要删除？"),false, new Alert.OnClickListener() {
			@Override
			public void onLeftClick(Alert sender, View v) {
				sender.dismiss();
				if(v.getId()==com.mellatra.libs.doc.R.id.left_button)
					doDelete();
			}
			@Override
			public void onRightClick(Alert sender, View v) {
				sender.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Deletes on the server by the path isNewVersion selects. On success both paths drop the item
	 * from the local cache, send 2009 through the app so registered screens reload, and finish.
	 */
	private void doDelete() {
		if(app.isNewVersion()){
			RequestParams data=new RequestParams();
			// Posts to the delete link from rawResponse; any non-200 code shows the server's
			// message instead.
			data.put("userid", app.getUserid());
			GoTo(rawResponse.getApiUri("lawyer_product_dodelete"), data, "post", new ResponseHandler() {
				@Override
				public void onSuccess(Response response, String responseBody) {
					if(response.getCode()==200){
						product.DeleteItem((long) ProductID);
						app.SendMessage(2009L,2009);
						finish();
						showTips(com.mellatra.core.R.drawable.tips_success,"删除成功");
					}else{
						showTips(com.mellatra.libs.doc.R.drawable.tips_error,response.getMessage());
					}
				}
			});
		}else{
			// The older path sends an edit rather than a delete request: Status 8 and the current
			// Updated time, with _fields limiting the write to those two columns. If reflection in
			// toRequestParams fails, the empty params object is still sent with _fields.
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();				
			EProduct model = new EProduct();
			model.UserID = app.getUserID();
			model.Status = 8;
			model.ProductID = ProductID;
			model.Updated = TimeHelper.getDate();		
			try {
				params = HttpHelper.toRequestParams(model, "");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			params.put("_fields", "Status,Updated");
			HttpHelper.invoke("product", "edit", true, "", params,new AsyncHttpResponseHandler(){			
				@Override
				public void onStart() {				
					loading.setText("正在删除数据，请稍候...");
					loading.show();
				}
	
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					loading.dismiss();
				}
	
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String res=new String(responseBody);		
					EMessage msg;
					try {
						// A body that is not JSON becomes a Code 500 message carrying the parse
						// error, so the user still sees why the delete failed.
						msg = new EMessage(new JSONObject(res));
					} catch (JSONException e) {
						e.printStackTrace();
						msg=new EMessage();
						msg.Code=500;
						msg.Message=e.getMessage();
					}
					loading.dismiss();
					if(msg.Code==200){
						showMessage("删除成功");
						product.DeleteItem((long) ProductID);
						app.SendMessage(2009L,2009);
						finish();
					}
					else
						showMessage(msg.Message);
				}			
			});
		}	
	}


	@Override
	public void onClick(View v) {
		// Owner page buttons need the loaded model for its user id, so they do nothing until a
		// bind has run; delete and edit use ProductID and work at once.
		if(model==null && (v.getId()==R.id.rl_face || v.getId()==R.id.btn_shop || v.getId()==R.id.btn_userinfo)) return;
		switch(v.getId()){
		case R.id.rl_face:
			Intent intent = new Intent(this, IndexActivity.class);
			intent.putExtra("UserID", model.UserID);
			intent.putExtra("ApiUri", rawResponse.getApiUri("lawyer_lawyerinfo_space"));
			startActivity(intent);
			break;
		case R.id.btn_shop:
			intent = new Intent(this, DetailsActivity.class);
			intent.putExtra("UserID", model.UserID);
			intent.putExtra("ApiUri", rawResponse.getApiUri("lawyer_lawyerinfo_shop"));
			startActivity(intent);
			break;
		case R.id.btn_userinfo:
			intent = new Intent(this, LawyerDetailsActivity.class);
			intent.putExtra("UserID", model.UserID);
			intent.putExtra("ApiUri", rawResponse.getApiUri("lawyer_lawyerinfo_base"));
			startActivity(intent);
			break;
		case R.id.btn_del:
			onDelete();
			break;
		case R.id.btn_edit:
			intent = new Intent(getBaseContext(), EditActivity.class);
			intent.putExtra("ProductID", ProductID);
			intent.putExtra("ApiUri", rawResponse.getApiUri("lawyer_product_update"));
			startActivityForResult(intent, 2009);		
			break;
		}
	}
	
	/**
	 * Looks up the screen's views once. Its field initializers and constructor call findViewById,
	 * so it must be created after setContentView, as onCreate does; it also wires the click
	 * listeners to the activity.
	 */
	class ViewHolder {
		private Button btn_shop = (Button) findViewById(R.id.btn_shop),btn_userinfo=(Button) findViewById(R.id.btn_userinfo);
		private ScrollView scrollView1;
		private View ll_comment,rl_face,btn_del,btn_edit,ll_service_info,ll_edit,ll_attrs;
		private TextView tv_nickName,tv_userid,tv_columns,tv_column,tv_title,tv_price,tv_details,tv_inintegeral,tv_attr_title;
		private ImageView iv_face,iv_column;
		private TextView tv_law_profession,tv_law_desc,tv_law_important_case;
		private View ll_law_profession,ll_law_desc,ll_law_important_case;
		private View ll_prices;
		private MyListView mylv_prices;
		private TextView tv_prices_tips;

		public ViewHolder() {
			btn_shop.setOnClickListener(ProductDetailsActivity.this);
			btn_userinfo.setOnClickListener(ProductDetailsActivity.this);
			tv_prices_tips=(TextView) findViewById(R.id.tv_prices_tips);
			mylv_prices=(MyListView) findViewById(R.id.mylv_prices);
			ll_prices=findViewById(R.id.ll_prices);
			ll_law_profession=findViewById(R.id.ll_law_profession);
			ll_law_important_case=findViewById(R.id.ll_law_important_case);
			ll_law_desc=findViewById(R.id.ll_law_desc);
			tv_law_desc=(TextView) findViewById(R.id.tv_law_desc);
			tv_law_profession=(TextView) findViewById(R.id.tv_law_profession);
			tv_law_important_case=(TextView) findViewById(R.id.tv_law_important_case);
			rl_face=findViewById(R.id.rl_face);
			btn_del=findViewById(R.id.btn_del);
			btn_edit=findViewById(R.id.btn_edit);
			ll_edit=findViewById(R.id.ll_edit);
			ll_service_info =findViewById(R.id.ll_service_info);
			ll_comment=findViewById(R.id.ll_comment);
			iv_face=(ImageView) findViewById(com.mellatra.libs.doc.R.id.iv_face);
			iv_column=(ImageView) findViewById(R.id.iv_column);
			tv_nickName = (TextView) findViewById(com.mellatra.libs.doc.R.id.tv_nickName);
			tv_userid = (TextView) findViewById(R.id.tv_userid);
			tv_columns = (TextView) findViewById(R.id.tv_columns);
			tv_title = (TextView) findViewById(R.id.tv_title);
			tv_column = (TextView) findViewById(R.id.tv_column);
			tv_price = (TextView) findViewById(com.mellatra.core.R.id.tv_price);
			tv_details = (TextView) findViewById(R.id.tv_details);
			// 获得滚动视图控件
			scrollView1 = (ScrollView) findViewById(com.mellatra.core.R.id.scrollView1);
			rl_face.setOnClickListener(ProductDetailsActivity.this);
			btn_del.setOnClickListener(ProductDetailsActivity.this);
			btn_edit.setOnClickListener(ProductDetailsActivity.this);
			ll_attrs=findViewById(R.id.ll_attrs);
			tv_attr_title=(TextView) findViewById(R.id.tv_attr_title);
			tv_inintegeral=(TextView) findViewById(R.id.tv_inintegeral);
		}
	}
	/**
	 * Overflow button added only for the owner; its popup is built on the first tap and reused,
	 * with items routed to onMenuItemClick.
	 */
	public class RightMenuAction extends ActionBar.AbstractAction {
		public RightMenuAction() {
			super(R.drawable.icon_menu_more);
		}

		public void performAction(View view) {
			if (popup == null) {
				popup = new PopupMenu(ProductDetailsActivity.this,view);
				popup.getMenuInflater().inflate(R.menu.law_pro_edit,popup.getMenu());
				popup.setOnMenuItemClickListener(ProductDetailsActivity.this);
			}
			popup.show();
		}
	}
}
