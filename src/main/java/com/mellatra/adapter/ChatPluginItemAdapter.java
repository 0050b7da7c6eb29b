/*
 * Binds a list of ELink items to rows showing an icon and a title. The items field stays null
 * until setData supplies a list, so setData must run before the adapter is attached.
 */
package com.mellatra.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ELink;

import java.util.List;

public class ChatPluginItemAdapter extends BaseAdapter {

	 
	private List<ELink> items;
	private Activity context;
	private int layout=0;
	public ChatPluginItemAdapter(Activity context)
	{
		this.context=context;	
		layout=R.layout.chat_plugin_item;
	}	
	
	 
	public void setData(List<ELink> data)
	{
		items=data;
		
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ELink getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ELink item = this.items.get(position); 
		ViewHolder holder;
		LayoutInflater mInflater = context.getLayoutInflater();
		if(view==null){ 
			// A positive Layout selects the item's own layout; 0 or a negative value falls back to
			// chat_plugin_item. This choice is made only when a new row is inflated.
			view = mInflater.inflate(item.Layout > 0 ? item.Layout : layout, null);
			holder = new ViewHolder();
			holder.vIcon= (ImageView) view.findViewById(R.id.imageView1);
			holder.vTitle = (TextView) view.findViewById(R.id.textView1);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		} 
		
		
		// Any layout used must contain imageView1 and textView1, since the holder fields are used
		// without null checks.
		holder.vIcon.setImageResource(item.Icon);
		holder.vTitle.setText(item.Title);
	 
		return view;
	}
	
	public class ViewHolder{
		public TextView vTitle;
		public ImageView vIcon; 
	}
	

}
