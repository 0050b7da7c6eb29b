/*
 * Drives step-by-step selection through a region tree, starting each deeper level as a new
 * instance of this activity with request code 205. When a tapped region is deep enough, it becomes
 * the result, and each level passes that result back up through onActivityResult and finishes. A
 * background task loads each level's items from the local service, falling back to a remote call
 * when fewer than two are stored locally. A bar above the list shows the path of the preselected
 * region down to the current depth and lets the user jump straight to it.
 */
package com.mellatra.core.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.R;
import com.mellatra.core.domain.Region;
import com.mellatra.core.handlers.RegionHandler;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.service.RegionService;
import com.mellatra.core.service.impl.RegionServiceImpl;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectRegionActivity extends BaseActivity implements
		AdapterView.OnItemClickListener,View.OnClickListener {
	private static String tag = SelectRegionActivity.class.getSimpleName();
	private ActionBar actionBar;
	private static RegionService regionService;
	private Adapter adapter;
	private ViewHolder holder;
	/**
	 * Id of the preselected region, passed unchanged to every level; used for the remote lookup
	 * and for the location path.
	 */
	private Long id_2;
	private Long parentid;
	private int maxDepth;
	private boolean municipality;// 是否是直辖市
	/**
	 * Depth of the first loaded item; DataBind shows location entries only down to this depth.
	 */
	private int currentDepth;
	private String parentName;
	private GetItemsTask task;
	/**
	 * Id of the location entry at the current depth; doGoTo compares it with the tapped item to
	 * set "nomatch".
	 */
	private Long currentid=0L;
	/**
	 * Assigned on the background thread in doInBackground and read on the main thread in DataBind
	 * after onPostExecute.
	 */
	private List<Region> location= new ArrayList<Region>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_region_activity);
		regionService = RegionServiceImpl.getInstance(this);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.text_select_area));
		actionBar.setHomeAction(new BackAction());
		adapter=new Adapter(this);
		holder = new ViewHolder();
		id_2 = IntentUtils.getLong(getIntent(), "id");
		parentid = IntentUtils.getLong(getIntent(), "parentid");
		maxDepth = IntentUtils.getInteger(getIntent(), "maxDepth");
		municipality= IntentUtils.getBoolean(getIntent(), "municipality", false);
		parentName= IntentUtils.getString(getIntent(), "parentName");
		// 延迟100毫秒后加载数据
		new Handler().postDelayed(new Runnable(){
		    public void run() {
		    	getItems(parentid,id_2);
		    }
		 }, 100);
	}
	/**
	 * Allows only one running task; a call while one is running is ignored. onReceive clears task
	 * so a later call can load again.
	 */
	public void getItems(Long parentId,Long id){
		if(task==null){
			task=new GetItemsTask(new RegionHandler() {
				@Override
				public void onReceive(List<Region> result) {
					adapter.put(result);
					if(result.size()>0)
						currentDepth= result.get(0).getDepth();
					task=null;
					DataBind();
				}
			});
			task.execute(parentId,id);
		}
	}
	private void DataBind(){
		// The bar is filled only when a path exists and the parent level did not flag "nomatch".
		if(location!=null&&location.size()>=1&&!IntentUtils.getBoolean(getIntent(),"nomatch",false)){
			StringBuilder sb=new StringBuilder();
			// Appends short names until the first entry deeper than currentDepth. The entry at
			// exactly currentDepth becomes the bar's tag. For example, with path depths 1, 2, 3
			// and currentDepth 2, the bar shows the first two names and tapping it opens the
			// depth-2 entry.
			for (Region item : location) {
				if(item.getDepth()>currentDepth){
					break;
				}
				if(item.getDepth()==currentDepth){
					holder.ll_selected.setTag(item);
					currentid=item.getId();
				}
				sb.append(item.getShortName()+"  ");
			}
			holder.tv_title.setText(sb.toString());
			if(!TextUtils.isEmpty(holder.tv_title.getText().toString())){
				holder.ll_selected.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Region item = (Region) parent.getItemAtPosition(position);
		doGoTo(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 205 matches the request below. Forwarding the child's result and finishing makes the
		// whole chain of levels close back to the first caller.
		if (requestCode == 205 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		// The tag is set only in DataBind, so taps on an empty bar are ignored.
		if(v.getTag()!=null)
			doGoTo((Region)v.getTag());
	}
	private void doGoTo(Region item){
		int intValue = item.getDepth();
		// The target depth is maxDepth, plus 1 when this level or the item is a municipality. For
		// example, with maxDepth 2, a normal depth-2 item is returned, while a municipality at
		// depth 2 opens one more level and its depth-3 children are returned.
		if (intValue>=(municipality || item.isMunicipality() ? 1 :0)+maxDepth) {
			Intent intent = new Intent();
			intent.putExtra("id", item.getId());
			intent.putExtra("name", item.getName());
			intent.putExtra("shortName", item.getShortName());
			intent.putExtra("parentName", parentName);
			intent.putExtra("item,",item);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent(this, SelectRegionActivity.class);
			intent.putExtra("parentid", item.getId());
			intent.putExtra("maxDepth", maxDepth);
			intent.putExtra("id", id_2);
			// Once true, the municipality flag stays true for every deeper level.
			intent.putExtra("municipality", municipality || item.isMunicipality() ? true : false);
			// Flags "nomatch" when the tapped item is not on the preselected path, so deeper
			// levels hide the bar.
			if(!String.valueOf(currentid).equals(String.valueOf(item.getId()))){
				intent.putExtra("nomatch", true);
			}
			// In municipality mode the name from above is kept; otherwise the tapped item's short
			// name becomes the parent name.
			if(municipality){
				intent.putExtra("parentName", parentName);
			}else{
				intent.putExtra("parentName", item.getShortName());
			}
			startActivityForResult(intent, 205);
		}
	}
	class ViewHolder {
		private TextView tv_title;
		/**
		 * This initializer runs before the constructor body, so setContentView must already have
		 * run when ViewHolder is created.
		 */
		private View ll_selected=findViewById(R.id.ll_selected);
		private ListView listView1;
		public ViewHolder() {
			ll_selected.setOnClickListener(SelectRegionActivity.this);
			listView1 = (ListView) findViewById(R.id.listView1);
			listView1.setOnItemClickListener(SelectRegionActivity.this);
			listView1.setAdapter(adapter);
			tv_title = (TextView) findViewById(R.id.tv_title);
		}
	}

	
	class Adapter extends BaseAdapter {

		private List<Region> list;
		private LayoutInflater inflater;

		

		public Adapter(Context context) {
			list=new  ArrayList<Region>();
			inflater = LayoutInflater.from(context);
		}

		public void put(List<Region> list) {
			this.list.clear();
			this.list.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Region getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Region item = getItem(position);
			if (view == null) {
				view = inflater.inflate(R.layout.select_region_item1, null);
				new ItemHolder(view).DataBind(item);
			} else {
				((ItemHolder) view.getTag()).DataBind(item);
			}
			return view;
		}

		class ItemHolder {
			private TextView tv_title;

			public ItemHolder(View v) {
				tv_title = (TextView) v.findViewById(R.id.tv_title);
				v.findViewById(R.id.line).setVisibility(View.VISIBLE);
				v.setTag(this);
			}

			public void DataBind(Region item) {
				tv_title.setText(item.getShortName());
			}
		}
	}

	public class GetItemsTask extends AsyncTask<Long, Void,List<Region>>{
		private RegionHandler handler;
		public GetItemsTask(RegionHandler handler){
			this.handler=handler;
		}
		@Override
		protected 	List<Region>  doInBackground(Long... params) {
			// params[0] is the parent id and params[1] is the id. With fewer than 2 local items,
			// the remote items replace the local ones. location is set only on local success
			// or a remote code of 200.
			List<Region> result= regionService.getItems(params[0]);
			// Items are cleared only after the remote body parses as a JSON array. A failure on
			// one element stops the loop and keeps the items parsed so far.
			if(result.size()<2){
				Response response=regionService.getRemoteItems(params[0], params[1]);
				if(response.getCode()==200){
					try {
						JSONArray arr=new JSONArray(response.getResult());
						result.clear();
						for (int i = 0; i < arr.length(); i++) {
							Region item=JsonUtils.fromJson(arr.getJSONObject(i).toString(),Region.class);
							result.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					location=regionService.getArray(params[1]);
				}
			}else{
				location=regionService.getArray(params[1]);
			}
			return result;
		}
		@Override
		protected void onPostExecute(List<Region> result) {
			Log.d(tag, "获取数据"+result.size());
			// onPostExecute runs on the main thread, so the handler may update the adapter and
			// views directly.
			if(handler!=null)
				handler.onReceive(result);
		}
	}
}
