/*
 * Builds or reuses a contact row that shows the name, an avatar loaded through the shared image
 * loader, and an optional divider line. The static getView rebinds a recycled view tagged with an
 * ItemHolder; otherwise it inflates a new row that tags itself.
 */
package com.mellatra.core.holder.contacts;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.core.R;
import com.mellatra.core.domain.Contacts;

public class ItemHolder {

	private View view;
	private TextView tv_name;
	private ImageView iv_face;
	private View line;
	private String avatarUri;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * When a view is reused, the url argument is ignored and the holder keeps the template it was
	 * created with.
	 */
	public static View getView(LayoutInflater inflater,View v,Contacts item,String url){
		if(v!=null&&v.getTag() instanceof ItemHolder){
			ItemHolder holder=(ItemHolder) v.getTag();
			holder.DataBind(item);
		}else{
			v=new ItemHolder(inflater,item,url).getView();
		}
		return v;

	}
	public ItemHolder(LayoutInflater inflater,Contacts item,String url){
		avatarUri=url;
		view = inflater.inflate(R.layout.contacts_item, null);
		view.setTag(this);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		iv_face = (ImageView) view.findViewById(R.id.iv_face);
		line = view.findViewById(R.id.line);
		DataBind(item);
	}


	public void DataBind(Contacts item) {
		tv_name.setText(item.getName());
		imageLoader.displayImage(getAvatarUri(item),iv_face,Config.getHeadOption());

		// The item decides whether the divider shows; GONE also removes the divider's space from
		// the row.
		if(item.isShowLine()){
			line.setVisibility(View.VISIBLE);
		}else{
			line.setVisibility(View.GONE);
		}
	}
	public String getAvatarUri(Contacts item){
		// Replaces every "{userid}" in the template with the peer id, so a template ending
		// "/{userid}.jpg" with peer id 42 ends "/42.jpg"; a null template gives "".
		return avatarUri==null?"":avatarUri.replaceAll("\\{userid\\}", String.valueOf(item.getPeerid()));
	}
	public View getView(){
		return view;
	}

}
