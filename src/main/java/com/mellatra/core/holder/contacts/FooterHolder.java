/*
 * Builds or reuses the footer row of the contacts list, showing the item's name as its title. The
 * static getView rebinds a recycled view whose tag is a FooterHolder; otherwise it inflates a new
 * view, whose holder stores itself as the tag so the next call can reuse it.
 */
package com.mellatra.core.holder.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellatra.core.R;
import com.mellatra.core.domain.Contacts;

/**
 * 联系人列表的底部视图
 * 
 *
 */
public class FooterHolder {
	public static View getView(LayoutInflater inflater,View v,Contacts item){
		if(v!=null&&v.getTag() instanceof FooterHolder){
			FooterHolder holder=(FooterHolder) v.getTag();
			holder.DataBind(item);
		}else{
			v=new FooterHolder(inflater,item).getView();
		}
		return v;

	}
	private View view;
	TextView tv_title;

	public FooterHolder(LayoutInflater inflater,Contacts item){
		view=inflater.inflate(R.layout.contacts_item998, null);
		view.setTag(this);
		tv_title=(TextView) view.findViewById(R.id.tv_title);
		DataBind(item);
	}
	public void DataBind(Contacts item){
		tv_title.setText(item.getName());
	}
	public View getView(){
		return view;
	}

}
