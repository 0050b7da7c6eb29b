/*
 * Lets the user pick one column from a list fetched from the "entry" endpoint and returns its id
 * and title as the activity result. Any cached response stored under the MD5 of the entry is shown
 * first. A network request then refreshes both the cache and the display. The "sudoku" intent flag
 * picks the display: either grid pages of 12 items built by GuidePage and MakeView, or a single
 * list grouped by parent through Adapter.put. Both paths read entryResponse, so it must be parsed
 * before any view is built from it.
 */
package com.mellatra.core.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.R;
import com.mellatra.core.domain.Column;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.BaseResponse;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.CacheService;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.MD5Utils;
import com.mellatra.core.widget.Guide;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SelectColumnActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private String tag = SelectColumnActivity.class.getSimpleName();
	private ViewHolder holder;
	private String entry;
	private String hash;
	private boolean sudoku;
	/**
	 * Last parsed response, from the cache or the network. MakeView and GuidePage read it, so it
	 * is assigned before each GuidePage is created.
	 */
	private BaseResponse<List<Column>,Column> entryResponse;
	private CacheService cache;
	/**
	 * Created only in list mode; in sudoku mode it stays null and is never touched.
	 */
	private Adapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cache=CacheServiceImpl.getInstance(this);
		// Must be set before setContentView and ViewHolder, since both branch on it.
		setSudoku(IntentUtils.getBoolean(getIntent(), "sudoku", false));
		if(!isSudoku()){
			setContentView(R.layout.activity_select_column2);
			// Must exist before ViewHolder is built below, because ViewHolder hands it to the list
			// view.
			adapter=new Adapter(this);
		}else{
	    	setContentView(R.layout.activity_select_column1);
		}
    	entry=IntentUtils.getString(getIntent(), "entry");
    	holder=new ViewHolder();
    	// The cache key is the MD5 of the entry string, so opening the same entry again finds the
    	// same cached body.
    	hash=MD5Utils.MD5String(entry);
    	String tmp=cache.getData(hash);
    	if(!TextUtils.isEmpty(tmp)){
    		try {
				// Parses the body once just to read the code; the full typed parse happens only
				// for code 200.
				Response response=Response.fromJson(tmp);
				if(response.getCode()==200){
					Type t=new TypeToken<BaseResponse<List<Column>,Column>>(){}.getType();
					entryResponse=JsonUtils.fromJson(tmp,t);
					if(isSudoku()){
						new GuidePage(this, holder.vp, holder.ll);
					}else{
						adapter.put(entryResponse.getResult());
					}
				}
			} catch (Exception e) {
				// A cache parse failure is only printed, and the network load below still runs.
				e.printStackTrace();
			}
    	}
    	// Runs even after a cache hit, so the display can be built twice: first from the cache,
    	// then from the network.
    	initEntry();
	}
	public void initEntry(){
		RequestParams data=new RequestParams();
		data.put("pagesize", 0);
		data.put("page", 1);
		GoTo(new Api("get",entry), data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				if(response.getCode()==200){
					// Only code-200 bodies are cached, so a failed reply never replaces a good
					// cached one.
					cache.insert(hash, responseBody);
					Type t=new TypeToken<BaseResponse<List<Column>,Column>>(){}.getType();
					entryResponse=JsonUtils.fromJson(responseBody,t);
					if(isSudoku()){
						new GuidePage(SelectColumnActivity.this, holder.vp, holder.ll);
					}else{
						adapter.put(entryResponse.getResult());
					}
				}
			}
		});
	}
	/**
	 * Builds one grid page from result indices page*12 up to (page+1)*12, excluding the end and
	 * clipped to the list size. For example, with 30 items, page 2 takes indices 24 to 29, which
	 * is 6 items. Its own Adapter uses add, so the grid keeps the server order with no grouping.
	 */
	private View MakeView(int page){
		LinearLayout view =(LinearLayout) LayoutInflater.from(this).inflate(R.layout.activity_gridview1, null);
		GridView gv=(GridView) view.findViewById(R.id.gridView1);
		Adapter adapter=new Adapter(this);
		List<Column> list=new ArrayList<Column>(); 
		int size=entryResponse.getResult().size();
		for (int i = page*12; i < (page+1)*12 &&i<size; i++) {
			list.add(entryResponse.getResult().get(i));
		}
		adapter.add(list);
		gv.setAdapter(adapter);
		// Grid taps go to the same onItemClick as list taps.
		gv.setOnItemClickListener(this);
		return view;
	}
	class GuidePage extends Guide{
		public GuidePage(Context context,ViewPager vp, LinearLayout ll){
			super(context, vp, ll);
		}
		@Override
		protected int AddView(List<View> views) {
			setDotResid(R.drawable.dot2);
			int pc=1;
			if(entryResponse.getRecordCount()>0)
				pc=(int) Math.ceil((entryResponse.getRecordCount()*1.0)/12);
			for (int i = 0; i <pc; i++) {
				views.add(MakeView(i));
			}
			return 0;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Works for both the grid and the list because both adapters hold Column items.
		Column item=(Column) parent.getItemAtPosition(position);
		Intent data=new Intent();
		data.putExtra("id", item.getId());
		data.putExtra("title", item.getTitle());
		setResult(RESULT_OK, data);
		finish();
	}
	/**
	 * Looks up the views of whichever layout onCreate inflated, so it must be built after
	 * setContentView. In list mode it also attaches the adapter and click listener. The bar title
	 * comes from the "Title" extra, with a fixed default when that is empty.
	 */
	class ViewHolder{
		private ViewPager vp;
		private LinearLayout ll;
		private ListView listView1;
		private ActionBar actionBar;
		public ViewHolder(){
			if(isSudoku()){
				vp =(ViewPager) findViewById(R.id.viewpager);
				ll =(LinearLayout) findViewById(R.id.ll);
			}else{
				listView1=(ListView) findViewById(R.id.listView1);
				listView1.setAdapter(adapter);
				listView1.setOnItemClickListener(SelectColumnActivity.this);
			}
			String title=IntentUtils.getString(getIntent(), "Title");
			actionBar =(ActionBar)findViewById(R.id.actionBar1);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle(TextUtils.isEmpty(title)?"选择分类":title);
		}
	}
	class Adapter extends BaseAdapter{
		private List<Column> list=new ArrayList<Column>();
		private Resources resources;
		private LayoutInflater inflater;
		/**
		 * Icons from getIcon get bounds from 1 to 52 on each axis.
		 */
		private int iconSize=52;
		class TitleHolder{
			public TitleHolder(View v) {
				tv_title=(TextView) v.findViewById(R.id.tv_title);
				v.setTag(this);
			}
			private TextView tv_title;
			public void DataBind(Column item){
				tv_title.setText(item.getTitle());
				Drawable drawable=getIcon(item);
				tv_title.setCompoundDrawables(drawable, null, null, null);
			}
		}
		class ImageHolder{
			public ImageHolder(View v) {
				tv_title=(TextView) v.findViewById(R.id.tv_title);
				v.setTag(this);
			}
			private TextView tv_title;
			public void DataBind(Column item){
				tv_title.setText(item.getTitle());
				// getIdentifier returns 0 when no drawable has that name, so those items get no
				// top icon set.
				int resid=resources.getIdentifier("icon_st_"+item.getId(), "drawable", getPackageName());
				if(resid>0)
					tv_title.setCompoundDrawablesWithIntrinsicBounds(0, resid, 0, 0);
			}
		}
		class ItemHolder{
			public ItemHolder(View v) {
				tv_title=(TextView) v.findViewById(R.id.tv_title);
				v.setTag(this);
			}
			private TextView tv_title;
			public void DataBind(Column item){
				tv_title.setText(item.getTitle());
				Drawable drawable=getIcon(item);
				tv_title.setCompoundDrawables(drawable, null, null, null);
			}
		}
		public Adapter(Context context){
			resources=context.getResources();
			inflater=LayoutInflater.from(context);
		}
		/**
		 * Groups items by parent. Top-level items (parentId 0) are keyed by their own id and
		 * children by their parentId. TreeMap walks keys in ascending order, and each group keeps
		 * input order. For example, C(id 3), A(id 5) and B(id 7, parent 5) give keys 3:[C] and
		 * 5:[A,B], so the output is C, A, B. A parent comes before its children only if it comes
		 * first in the input.
		 */
		private void InitData(List<Column> items){
			Map<Long, List<Column>> tmp=new TreeMap<Long, List<Column>>();  
			long parentid,id;
			for (Column item : items) {
				parentid=item.getParentId();
				id=item.getId();
				long key=parentid==0?id:parentid;
				if(tmp.containsKey(key)){
					tmp.get(key).add(item);
				}else{
					List<Column> l=new ArrayList<Column>();
					l.add(item);
					tmp.put(key, l);
				}
			}
			// Empties the caller's list, so after put the list in entryResponse.getResult() is
			// empty.
			items.clear();
			list.clear();
			for (Long key : tmp.keySet()) {
				list.addAll(tmp.get(key));
			}
			tmp.clear();
			notifyDataSetChanged();
		}
		public void put(List<Column> data) {
			InitData(data);
		}
		/**
		 * Replaces the contents as given, with no grouping; used by the grid pages.
		 */
		public void add(List<Column> data) {
			list.clear();
			list.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Column getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Clicks read the item through getItemAtPosition, so this id is not used for
			// selection.
			return 0;
		}
		/**
		 * Looks up a "sortlist_icon" drawable by id and returns null when none exists. Bounds are
		 * set here because setCompoundDrawables draws at the drawable's own bounds.
		 */
		private Drawable getIcon(Column item){
			int resid=resources.getIdentifier("sortlist_icon"+item.getId(), "drawable", getPackageName());
			Drawable drawable=null;
			if(resid>0){
				drawable= resources.getDrawable(resid);
				drawable.setBounds(1, 1, iconSize, iconSize);
			}
			return drawable;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Column item=getItem(position);
			if(view==null){
				if(isSudoku()){
					view=inflater.inflate(R.layout.column_item, null);
					new ImageHolder(view).DataBind(item);
				}else{
					if(item.getParentId()==0){
						view=inflater.inflate(R.layout.column_title, null);
						new TitleHolder(view).DataBind(item);
					}else{
						view=inflater.inflate(R.layout.column_item3, null);
						new ItemHolder(view).DataBind(item);
					}
				}
			}else{
				if(isSudoku()){
					((ImageHolder)view.getTag()).DataBind(item);
				}else{
					if(item.getParentId()==0){
						if(view.getTag() instanceof TitleHolder){
							((TitleHolder)view.getTag()).DataBind(item);
						}else{
							view=inflater.inflate(R.layout.column_title, null);
							new TitleHolder(view).DataBind(item);
						}
					}else{
						if(view.getTag() instanceof ItemHolder){
							((ItemHolder)view.getTag()).DataBind(item);
						}else{
							view=inflater.inflate(R.layout.column_item3, null);
							new ItemHolder(view).DataBind(item);
						}
					}
				}
				
			}
			
			return view;
		}
		
	}
	public boolean isSudoku() {
		return sudoku;
	}

	public void setSudoku(boolean sudoku) {
		this.sudoku = sudoku;
	}
	
}
