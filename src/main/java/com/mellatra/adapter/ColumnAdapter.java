/*
 * Lists EColumn titles, optionally with a checkbox per row. Checked state lives in selectValue,
 * keyed by ColumnID, not in the views, so it survives row recycling. onCheckedChanged updates that
 * map, reading the id from the tag that getView puts on each checkbox.
 */
package com.mellatra.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.libs.doc.R;
import com.mellatra.model.EColumn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener{

	 
	private List<EColumn> items;
	private Activity context;
	private int layout=R.layout.column_item;
	private boolean showCb;//是否显示cb
	
	//存放已选择项的值
	@SuppressLint("UseSparseArrays")
	public Map<Integer, String> selectValue = new HashMap<Integer, String>();
	LayoutInflater mInflater;
	public ColumnAdapter(Activity context,List<EColumn> items){
		this.context=context;	
		this.items=items; 
		 mInflater = context.getLayoutInflater();  
	}
	
	/**
	 * The given layout replaces column_item. It must contain column_name, while item_cb may be
	 * absent.
	 */
	public ColumnAdapter(Activity context,List<EColumn> items,int layout,int Height){
		this.context=context;	
		this.items=items;
		this.layout=layout; 
		 mInflater = context.getLayoutInflater();  
	}	
	
	public void setData(List<EColumn> data)
	{
		items=data;
		
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public EColumn getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) { 
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		EColumn item = this.items.get(position);
		ViewHolder holder; 
		if(view==null){  
			 
			view = mInflater.inflate(layout, null);
			holder = new ViewHolder();
			holder.item_cb =(CheckBox) view.findViewById(com.mellatra.lawyer.law.R.id.item_cb);
			holder.vName = (TextView) view.findViewById(com.mellatra.lawyer.law.R.id.column_name);
			 
			
			// The checkbox is made visible only when a row is first inflated, so setShowCb should
			// be called before the list first draws.
			if(isShowCb()){
				if(holder.item_cb!=null){
					holder.item_cb.setVisibility(View.VISIBLE);
				}
			}
			view.setTag(holder);

		}else{
			holder = (ViewHolder) view.getTag();
		} 
		holder.vName.setText(item.Title);
		if(isShowCb()){ //如果是显示选择层面板
			if(holder.item_cb!=null){
				// setChecked reads the map, not the recycled view's old state. The tag lets
				// onCheckedChanged map the box back to its column.
				holder.item_cb.setChecked(selectValue.containsKey(item.ColumnID));
				holder.item_cb.setTag(item.ColumnID);
			}
		} 
		
		return view;
	}
	
	public class ViewHolder{
		public TextView vName;
		public ImageView vIcon;
		public CheckBox item_cb; 
	}
	public boolean isShowCb() {
		return showCb;
	}

	public void setShowCb(boolean showCb) {
		this.showCb = showCb;
	}
	public Map<Integer, String> getSelectValue() {
		return selectValue;
	}

	public void setSelectValue(Map<Integer, String> selectValue) {
		this.selectValue = selectValue;
	}
	
	private int  maxSelect;
	
	

	public int getMaxSelect() {
		return maxSelect;
	}

	public void setMaxSelect(int maxSelect) {
		this.maxSelect = maxSelect;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Untagged boxes are ignored. For example, checking a box tagged 7 stores 7 once, checking
		// it again changes nothing, and unchecking removes 7.
		if(buttonView.getTag()!=null){
			int id = (Integer)buttonView.getTag();
			if(isChecked){
				if(!selectValue.containsKey(id)){
				  selectValue.put(id, "");
				}
			}else{
				selectValue.remove(id);
			}
		}
	}
	

}
