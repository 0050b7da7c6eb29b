/*
 * Displays one lawyer's shop page: a profile header, a list of legal service products and the
 * latest ratings, plus owner-only actions such as adding products, opening consultation messages
 * and choosing whether prices are public. After the activity is created, a 500 ms delayed task
 * picks one of two loading paths. InitApi calls the key-based API, keeps the reply in rawResponse
 * and binds the lawyer block, the products and a comment link. Init binds cached user, lawyer and
 * product records and calls the getinfo and getratingitems endpoints when that cache is empty or
 * stale. Both paths write products into the shared Product store and render them through
 * ProductBind, which reload also runs when ItemHandler receives Method 2008 or 2009.
 */
package com.mellatra.lawyer.law.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.adapter.CommentAdapter;
import com.mellatra.adapter.ProductAdapter;
import com.mellatra.bll.ChatSession;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Product;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.im.MsgGroupActivity;
import com.mellatra.lawshop.AddActivity;
import com.mellatra.lawshop.ProductDetailsActivity;
import com.mellatra.lawshop.SettingJoinPromotionActivity;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EUserInfo;
import com.mellatra.space.ListActivity;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.MyListView;
import com.mellatra.widget.TipsToast;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for button4 and btn_add2, and its own popup-menu listener
 * for the add and price-setting items.
 */
public class FragmentShop extends BaseFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Set by casting the host activity in onCreate, so this fragment can only be hosted by
     * MainActivity; any other host throws ClassCastException there.
     */
    private MainActivity context;
    private String tag = FragmentShop.class.getSimpleName();
    /**
     * Shop owner shown by this page, copied from the app's current user in onCreate; comparisons
     * against app.getUserID() decide whether owner-only controls and the owner's product filter
     * apply.
     */
    private int UserID;
    private LoadingDialog loading;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ChatSession chatSession;
    /**
     * Static handler that holds the fragment only through a WeakReference, so a pending message
     * does not keep a destroyed fragment in memory; if the fragment has been collected the message
     * is ignored.
     */
    static class ItemHandler extends Handler {
        WeakReference<FragmentShop> mActivity;

        ItemHandler(FragmentShop activity) {
            mActivity = new WeakReference<FragmentShop>(activity);
        }

        /**
         * Reads the "Method" int from the message bundle; codes 2008 and 2009 share one branch
         * that re-renders the product list from the local store without any network call.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData() != null) {
                int Method = msg.getData().getInt("Method");
                switch (Method) {

                    case 2008:
                    case 2009:
                        FragmentShop fragment = mActivity.get();
                        if (fragment != null) {
                            fragment.reload();
                        }
                        break;
                }
            }
        }
    }
    /**
     * Registered with the app under key 2009 in onActivityCreated; this is how other screens
     * trigger reload on this page.
     */
    private ItemHandler handler = new ItemHandler(this);
    /**
     * Starts as an empty Response so getApis can be called before InitApi succeeds; it is replaced
     * only by a reply with code 200, and all API URIs for add, consult and product detail are
     * looked up from it.
     */
    private Response rawResponse=new Response();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each store below is a singleton obtained with the host activity, so records inserted
        // here are visible to other screens that use the same stores.
        context = (MainActivity) getActivity();
        UserID = app.getUserID();
        chatSession=ChatSession.getInstance(context);
        userinfo=UserInfo.getInstance(context);
        lawyer = Lawyer.getInstance(context);
        product =Product.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop, container, false);
        // The holder is built here rather than in onCreate because it needs the inflated view;
        // every later bind method reads views through it.
        holder = new ViewHolder(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers the field handler, not the local one created below; the local Handler only
        // serves to delay the first load.
        app.setHandler(2009L,getId(),handler);
        // Load the shop data after a short delay
        android.os.Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // The app's version flag chooses the loader: InitApi for the key-based API with
                // URI templates, Init for the cache-first path with fixed endpoints.
                if(app.isNewVersion()){
                    InitApi();
                }else {
                    Init();
                }
            }
        }, 500);
    }

    /**
     * Only a verified lawyer may add products. The cached lawyer record for the current user
     * supplies Status; a missing store or record leaves status at 0, which fails the check.
     */
    private void doAdd(){
        int status=0;
        if(lawyer!=null){
            // The check below keeps bit 4 of Status: status 5 gives 5|4=5, equal, so AddActivity
            // opens; status 3 gives 3|4=7, not equal, so the unverified message is shown instead.
            ELawyer item=lawyer.getItem(app.getUserID());
            if(item==null) status=0;
            else status=item.Status;
        }
        // 4=2^2
        if((status | 4)==status){
            Intent intent =new Intent(context,AddActivity.class);
            // The add screen receives its endpoint from the shop reply; before InitApi has stored
            // a reply, the lookup runs against the empty initial Response.
            intent.putExtra("ApiUri",getApis("lawyer_product_add"));
            startActivity(intent);
        }else{
            showMessage("您的账号未认证，暂不能添加产品");
        }
    }

    /**
     * Looks a named URI up in the last successful shop reply held in rawResponse.
     */
    public String getApis(String key){
        return rawResponse.getApiUri(key);
    }

    private void InitApi(){
        RequestParams data=new RequestParams();
        // Two callbacks arrive for "menu_shop": onNext hands over linked resources, of which only
        // the one with ref "comment" is used, and onSuccess carries the shop itself.
        GoToByKey("menu_shop", data,new ResponseHandler(){
            @Override
            public void onNext(Next next) {
                if(next.getRef().equalsIgnoreCase("comment")){
                    GetComment(next.getUri());
                }
            }

            @Override
            public void onSuccess(Response response, String content) {
                // Only a 200 reply replaces rawResponse and is bound; any other code leaves the
                // previous reply in place and shows its message as an error tip.
                if(response.getCode()==200){
                    rawResponse=response;
                    try {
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
     * The lawyer block is read before products are inserted into the local store and bound.
     */
    private void DataBind(Response response) throws JSONException {
        JSONObject json=new JSONObject(response.getResult());
        // The head picture URI comes from the reply's URI table rather than from the JSON body, so
        // it is shown even when the "lawyer" block is absent.
        imageLoader.displayImage(response.getApiUri("shop_lawyer_head_pic"), holder.iv_face,
                HeadOptions,imageLoadingListener);
        if(!json.isNull("lawyer")){
            ELawyer Lawyer=new ELawyer(json.getJSONObject("lawyer").toString());
            DataBind(response,Lawyer);
        }
        // The product array is passed on as text and parsed again inside DataBind(String).
        if(!json.isNull("items")){
            DataBind(json.getJSONArray("items").toString());
        }
    }
    /**
     * Binds the lawyer header for the API path; unlike DataBind(ELawyer) it also hides button4 and
     * leaves the progress bar alone.
     */
    private void DataBind(Response response,ELawyer model){
        if(model!=null){
            holder.button4.setVisibility(View.GONE);
            holder.btn_auth.setVisibility(View.VISIBLE);
            // 4=2^2
            if((model.Status | 4)!=model.Status){
                holder.btn_auth.setText("未认证");
                holder.btn_auth.setEnabled(false);
            }

            // PriceTag is stored for ProductBind, which hides prices from visitors when it equals
            // 2; binding the lawyer before the items keeps this value current for that render.
            PriceTag=model.PriceTag;

            holder.tv_nickName.setText(model.FullName);
            holder.tv_userid.setVisibility(View.GONE);
            holder.tv_usersign.setText("律伴号：" + userinfo.getUserID(model.UserID));
        }
    }
    /**
     * Fetches the first page of five comments from a URI supplied by the shop reply's "comment"
     * link.
     */
    public void GetComment(String uri){
        RequestParams data=new RequestParams();
        data.put("pagesize",5);
        data.put("page",1);
        httpUtils.get("",uri,data,true,new ResponseHandler() {
                    @Override
                    public void onSuccess(Response response, String content) {
                        if(response.getCode()==200){
                            CommentAdapter adapter=new CommentAdapter(context);

                            try {
                                // The comment block stays hidden unless the result parses as a
                                // non-empty array; the adapter is still given the raw result
                                // either way.
                                JSONArray arr=new JSONArray(response.getResult());
                                if(arr.length()>0){
                                    holder.ll_comment.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            adapter.setData(response.getResult());
                            holder.lv_comment.setAdapter(adapter);
                        }
                    }
                }
        );
    }
    /**
     * Each product object is inserted into the shared store before rendering, so ProductBind reads
     * the merged local data rather than this array directly.
     */
    private void DataBind(String rawJson) throws JSONException {
        JSONArray arr=new JSONArray(rawJson);
        for (int i = 0; i <arr.length() ; i++) {
            EProduct pro=new EProduct(arr.getJSONObject(i).toString());
            product.Insert(pro);
        }
        // Renders for the page's owner id, not for ids carried by the parsed products.
        ProductBind(UserID);
    }

    private ViewHolder holder;
    /**
     * Inner class so its listeners can read the fragment's UserID, context and app and start
     * activities; it looks up the views and wires every click handler once per inflated view.
     */
    class ViewHolder {
        private MyListView lv_comment;
        private TextView button4,button5;
        private TextView tv_new_msg;
        private TextView tv_button1;
        private TextView tv_button2;
        private ImageView iv_face;
        private TextView tv_nickName;
        private TextView tv_userid;
        private TextView tv_usersign;
        private ProgressBar progressBar1;
        private View ll_comment;
        private MyListView lv_service;
        private ScrollView scrollView1;
        private android.widget.Button btn_auth;
        private View button1;
        private View button2;
        private View button3;
        private View rl_nodata;
        private Button btn_add;
        private Button btn_add2;
        private TextView tv_tips;

        public ViewHolder(View v) {
            lv_comment = (MyListView) v.findViewById(R.id.lv_comment);
            button4 = (TextView) v.findViewById(R.id.button4);
            button5 = (TextView) v.findViewById(R.id.button5);
            // These two go to the fragment's onClick switch; the other buttons get anonymous
            // listeners below.
            button4.setOnClickListener(FragmentShop.this);
            button5.setOnClickListener(FragmentShop.this);
            tv_new_msg=(TextView)v.findViewById(R.id.tv_new_msg);
            tv_button1=(TextView)v.findViewById(R.id.tv_button1);
            tv_button2=(TextView)v.findViewById(R.id.tv_button2);
            iv_face=(ImageView)v.findViewById(R.id.iv_face);
            tv_nickName=(TextView)v.findViewById(R.id.tv_nickName);
            tv_userid=(TextView)v.findViewById(R.id.tv_userid);
            tv_usersign=(TextView)v.findViewById(R.id.tv_usersign);
            progressBar1=(ProgressBar)v.findViewById(R.id.progressBar1);
            ll_comment=v.findViewById(R.id.ll_comment);
            lv_service=(MyListView)v.findViewById(R.id.lv_service);
            scrollView1=(ScrollView)v.findViewById(R.id.scrollView1);
            disableAutoScrollToBottom(scrollView1);
            btn_auth=(android.widget.Button)v.findViewById(R.id.btn_auth);
            button1=v.findViewById(R.id.button1 );
            button2=v.findViewById(R.id.button2 );
            button3=v.findViewById(R.id.button3 );
            btn_auth=(android.widget.Button)v.findViewById(R.id.btn_auth);
            btn_auth=(android.widget.Button)v.findViewById(R.id.btn_auth);
            rl_nodata=v.findViewById(R.id.rl_nodata );
            btn_add=(Button)v.findViewById(R.id.btn_add);
            btn_add2=(Button)v.findViewById(R.id.btn_add2);
            btn_add2.setOnClickListener(FragmentShop.this);
            tv_tips=(TextView)v.findViewById(R.id.tv_tips);

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,ListActivity.class);
                    intent.putExtra("UserID",UserID);
                    startActivity(intent);
                }
            });

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, LawyerDetailsActivity.class);
                    intent.putExtra("UserID", UserID);
                    startActivity(intent);
                }
            });
            // Decided once at view creation: the owner gets "my" labels and a working add button,
            // while a visitor gets a no-products tip, no add buttons and button5 shown.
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

            }else{
                tv_tips.setText("当前用户未添加法律服务产品");
                btn_add.setVisibility(View.GONE);
                btn_add2.setVisibility(View.GONE);
                button5.setVisibility(View.VISIBLE);
            }
            // 留言
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the owner can open the consultation list; for a visitor the click does
                    // nothing. Request code 5 returns through onActivityResult, which refreshes
                    // the unread badge.
                    if(app.getUserID()==UserID){
                        Intent intent = new Intent(context, MsgGroupActivity.class);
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
                    Intent intent = new Intent(context, LawyerDetailsActivity.class);
                    intent.putExtra("UserID", UserID);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Cache-first loader used when the app is not on the new version: it binds whatever the local
     * stores hold, then asks the server for fresher data.
     */
    private void Init() {
        // The unread badge is refreshed first so it appears even when no cached user record
        // exists.
        ReloadNewMsg();
        imageLoader.displayImage(Config.getUserFaceUrl(UserID),holder.iv_face,HeadOptions,imageLoadingListener);
        EUserInfo user= userinfo.getItem(UserID);
        if(user!=null){
            DataBind(user);
            // Products are fetched only when none are cached for this user; ProductBind below
            // still runs at once on the cached state.
            if(product.getItems(UserID).size()<1){
                GetRemoteItem(UserID);
            }
            DataBind(lawyer.getItem(UserID));
            ProductBind(UserID);
            GetComment(UserID);
            // Refetches when the cached user record is more than 10000 ms old: last updated 15 s
            // ago gives 15000 > 10000, so getinfo is called. When the cache also had no products,
            // each check issues its own request.
            if(TimeHelper.getDate().getTime()-user.LastUpdated.getTime()>10000){
                GetRemoteItem(UserID);
            }

        }else{
            // With no cached user record nothing is bound here; GetRemoteItem binds and stores the
            // lawyer, user and products when its reply arrives.
            GetRemoteItem(UserID);
        }
    }

    /**
     * Only the owner sees the badge; it is shown when the chat session reports more than zero new
     * items for type 5, otherwise hidden.
     */
    private void ReloadNewMsg(){
        if(app.getUserID()==UserID){
            holder.tv_new_msg.setVisibility( chatSession.getNewCount(app.getUserID(),5)>0?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every returned request, including code 5 from the consultation list, so the
        // badge reflects messages read there.
        ReloadNewMsg();
        // 4051 is the request code used by button4 for the promotion settings screen; the lawyer
        // header is rebound from the app's lawyer info after it closes.
        if(requestCode==4051){
            DataBind(app.getLawyerInfo());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by ItemHandler; re-renders from the local product store only.
     */
    public void reload(){
        ProductBind(UserID);
    }

    /**
     * Loads lawyer, user info and products for one user from the "lawyer/getinfo" endpoint,
     * showing progressBar1 until a reply or a failure arrives.
     */
    public void GetRemoteItem(int uid){
        holder.progressBar1.setVisibility(View.VISIBLE);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("userid",uid);
        HttpHelper.invoke("lawyer", "getinfo", true, "", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                holder.progressBar1.setVisibility(View.GONE);
            }
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                holder.progressBar1.setVisibility(View.GONE);
                // Each section present in the JSON is bound to the views first and then saved
                // locally, and is saved only when it carries a positive UserID.
                String res = new String(responseBody);
                try {
                    JSONObject json=new JSONObject(res);
                    if(json!=null){
                        if(!json.isNull("Lawyer")){
                            // The lawyer is bound before products are rendered below, so PriceTag
                            // is current when ProductBind decides on price hiding.
                            ELawyer model=new ELawyer(json.getJSONObject("Lawyer"));
                            DataBind(model);
                            if(model!=null&&model.UserID>0){
                                lawyer.Insert(model);
                            }
                        }
                        if(!json.isNull("UserInfo")){
                            EUserInfo model=new EUserInfo(json.getJSONObject("UserInfo"));
                            DataBind(model);
                            if(model!=null&&model.UserID>0){
                                userinfo.Insert(model);
                            }
                        }

                        if(!json.isNull("Products")){
                            JSONArray products=json.getJSONArray("Products");

                            // A malformed product is skipped on its own and the rest are still
                            // inserted; each stored product is tagged with the requested uid
                            // regardless of the reply.
                            for (int i = 0; i <products.length() ; i++) {
                                try {
                                    EProduct model=new EProduct(products.getJSONObject(i));
                                    model.UserID=uid;
                                    product.Insert(model);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Renders even when the reply had no "Products"; in that case the list
                        // shows whatever the store already held.
                        ProductBind(uid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the five most recent ratings for a lawyer from "task/getratingitems", passing Status
     * 32 as a filter, and binds them through BindComment.
     */
    public void GetComment(int uid){
        holder.progressBar1.setVisibility(View.VISIBLE);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("Status", 32);
        params.put("rows", 5);
        params.put("LawyerID", uid);

        // A reply that is not valid JSON hides the progress bar and leaves the comment list
        // untouched.
        HttpHelper.doInvoke(Config.getApiUrl() + "task", "getratingitems",true, "", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                holder.progressBar1.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                holder.progressBar1.setVisibility(View.GONE);
                String res = new String(responseBody);
                JSONObject json;
                try {
                    json = new JSONObject(res);
                    BindComment(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Expects a "rows" array; the comment block becomes visible only when it is non-empty, while
     * the adapter receives the whole object either way.
     */
    private void BindComment(JSONObject json){
        CommentAdapter adapter=new CommentAdapter(context);

        try {
            if(json.getJSONArray("rows").length()>0){
                holder.ll_comment.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.setData(json);
        holder.lv_comment.setAdapter(adapter);
    }

    /**
     * Binds only the member-number line from the user record; name and verification come from the
     * lawyer record.
     */
    private void DataBind(EUserInfo model) {
        if (model != null) {
            holder.progressBar1.setVisibility(View.GONE);
            holder.tv_userid.setVisibility(View.GONE);
            holder.tv_usersign.setText("律伴号：" + userinfo.getUserID(model));
        }
    }

    private Lawyer lawyer;
    private Product product;
    /**
     * Pricing mode of the shown lawyer, copied from whichever lawyer record was bound last; 2
     * means prices are kept private from other lawyers.
     */
    private int PriceTag;
    /**
     * Binds the lawyer header for the legacy path and the promotion result; unlike
     * DataBind(Response, ELawyer) it hides progressBar1 and leaves button4 visible.
     */
    private void DataBind(ELawyer model) {

        if (model != null) {
            holder.btn_auth.setVisibility(View.VISIBLE);
            // 4=2^2
            if((model.Status | 4)!=model.Status){
                holder.btn_auth.setText("未认证");
                holder.btn_auth.setEnabled(false);
            }

            PriceTag=model.PriceTag;
            holder.progressBar1.setVisibility(View.GONE);
            holder.tv_nickName.setText(model.FullName);
            holder.tv_userid.setVisibility(View.GONE);
            holder.tv_usersign.setText("律伴号：" + userinfo.getUserID(model.UserID));
        }
    }

    private UserInfo userinfo;

    /**
     * Renders the product list for uid from the local store, choosing between the list and the
     * empty placeholder.
     */
    private void ProductBind(int uid){

        // status filter passed to the product query
        int _status=-8;
        // The owner queries with filter -8 and a visitor with 4; the value is passed unchanged to
        // the store's query.
        if(UserID!=app.getUserID()){
            _status=4;
        }

        List<EProduct> list = product.getItems(uid,_status);
        // An empty result shows rl_nodata, whose tip and add buttons were set per owner or visitor
        // in the ViewHolder.
        if(list.size()<1){
            holder.lv_service.setVisibility(View.GONE);
            holder.rl_nodata.setVisibility(View.VISIBLE);
        }else{
            holder.lv_service.setVisibility(View.VISIBLE);
            holder.rl_nodata.setVisibility(View.GONE);

            // A new adapter is built on every render, so reload and repeated binds replace rather
            // than append the list.
            ProductAdapter adapter = new ProductAdapter(context,uid,list);

            // Points are enabled only when a cached lawyer record exists with bit 2 of ActivityTag
            // set: tag 3 gives 3|2=3, enabled; tag 4 gives 4|2=6, disabled.
            ELawyer law=lawyer.getItem(UserID);
            //2=2^1
            adapter.setIntegralEnabled(law!=null&&(law.ActivityTag | 2)==law.ActivityTag);

            //2 价格保密
            if(UserID!=app.getUserID()){
                // Only visitors can have prices hidden; the owner always sees their own prices.
                adapter.setHiddenPrice(PriceTag==2);
            }
            holder.lv_service.setAdapter(adapter);
            // Each tap builds the detail URI by filling the product id as "primarykey" into the
            // detail template from rawResponse, and also passes the raw ProductID.
            holder.lv_service.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    EProduct item = (EProduct) parent.getItemAtPosition(position);
                    Intent intent=new Intent(context,ProductDetailsActivity.class) ;
                    RequestParams data=new RequestParams();
                    data.put("primarykey",item.ProductID);
                    intent.putExtra("ApiUri",data.toUri(httpUtils.getTodo(), getApis("lawyer_product_detail_format")));
                    intent.putExtra("ProductID", item.ProductID);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Handles only the views registered with this fragment; every click id is logged first.
     */
    @Override
    public void onClick(View v) {
        Log.d(tag, String.valueOf(v.getId()));
        switch (v.getId()) {
            case R.id.button4:
                Intent intent = new Intent(context,SettingJoinPromotionActivity.class);
                // Request code 4051 makes onActivityResult rebind the lawyer header when the
                // promotion settings screen returns.
                startActivityForResult(intent,4051);
                break;
            case R.id.btn_add2:
                doAdd();
                break;
        }
    }

    private PopupMenu popup;
    /**
     * Holds the tag chosen in the price dialog until doSavePriceTag reads it.
     */
    private int pendingPriceTag;

    /**
     * Always returns false after handling the add and price-setting items.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                doAdd();
                break;
            case R.id.menu_setting:
                final String[] _text = new String[]{"价格公开", "价格保密"};
                final Alert d =
                        Alert.create(context, "设置价格状态", "设置为价格保密，同行律师之间无法查询您设置的产品价格.", false);
                // Radio index and PriceTag differ by one: tag 1 preselects index 0 (public) and
                // tag 2 preselects index 1 (private).
                d.setSingleChoiceItems(app.getLawyerInfo().PriceTag - 1, new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                    }
                }, _text);
                d.setRightButtonText("确定");
                // Confirming maps the chosen index back to a tag, e.g. index 1 gives tag 2, closes
                // the dialog and starts the save.
                d.setRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The app's lawyer info and the lawyer store take the new value only
                        // when the reply code is 200.
                        pendingPriceTag = d.getRadioSelectID() + 1;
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

                break;
        }
        return false;
    }

    /**
     * 保存价格设置
     */
    private void doSavePriceTag() {
        // Sends only the PriceTag field for the current user to "Lawyer/SetInfo" and applies it
        // locally once the server accepts it.
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // Copied into a final local so the success callback applies the value that was sent, even
        // if pendingPriceTag changes before the reply.
        final int priceTag = pendingPriceTag;
        params.put("PriceTag", priceTag);
        params.put("_Fields", "PriceTag");
        params.put("userid", app.getUserID());
        HttpHelper.doInvoke(Config.getApiUrl() + "Lawyer", "SetInfo", true, "", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // The loading dialog steps run only when a dialog object is set; otherwise
                        // the request proceeds without one.
                        if (loading != null) {
                            loading.setlayoutId(R.layout.tips_loading_small);
                            loading.setText("正在保存设置...");
                            loading.show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody,
                            Throwable error) {
                        if (loading != null && loading.isShowing()) {
                            loading.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                        if (loading != null) {
                            loading.dismiss();
                        }
                        String res = new String(responseBody);
                        EMessage msg = null;
                        // A body that is not valid JSON leaves msg null, so nothing is updated and
                        // no toast is shown.
                        try {
                            msg = new EMessage(new JSONObject(res));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (msg != null) {
                            // On code 200 the app's lawyer info takes the new tag, the lawyer
                            // store updates just the PriceTag column, and the server text is
                            // replaced by the success message; any other code keeps the server's
                            // message.
                            if (msg.Code == 200) {
                                app.getLawyerInfo().PriceTag = priceTag;
                                lawyer.Update(app.getLawyerInfo(), "", "PriceTag", "");
                                msg.Message = "设置成功";
                            }
                            // The toast icon follows the same code check: a success icon for 200,
                            // an error icon otherwise.
                            TipsToast.makeText_2(context, msg.Message, 0)
                                    .setIcon(msg.Code == 200 ? R.drawable.icon_ok_white_72 : R.drawable.icon_error_white_72)
                                    .show();
                        }
                    }
                });
    }

}
