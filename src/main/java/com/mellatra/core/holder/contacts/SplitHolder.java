/*
 * Builds or reuses the letter divider row of the contacts list. A recycled view is reused only
 * when its tag is a SplitHolder; otherwise a new row is inflated and tags itself.
 */
package com.mellatra.core.holder.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.domain.Contacts;

/**
 * 联系人的分隔视图
 * 
 *
 */
public class SplitHolder {
	public static View getView(LayoutInflater inflater,View v,Contacts item){
		if(v!=null&&v.getTag() instanceof SplitHolder){
			SplitHolder holder=(SplitHolder) v.getTag();
			holder.DataBind(item);
		}else{
			v=new SplitHolder(inflater,item).getView();
		}
		return v;

	}
	private View view;
	private TextView tv_alpha;

	public SplitHolder(LayoutInflater inflater,Contacts item){
		view=inflater.inflate(R.layout.letter_split_item, null);
		view.setTag(this);
		tv_alpha=(TextView) view.findViewById(R.id.tv_alpha);
		DataBind(item);
	}
	public void DataBind(Contacts item){
		// For the "#" group the label is hidden, but its text is still set, so a reused row shown
		// again for another letter displays the new letter.
		if(item.getAlif().contentEquals("#")){
			tv_alpha.setVisibility(View.GONE);
		}else{
			tv_alpha.setVisibility(View.VISIBLE);
		}
		tv_alpha.setText(item.getAlif());
	}
	public View getView(){
		return view;
	}

}
