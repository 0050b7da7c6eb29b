/*
 * Turns a flat list of ERegion entries into a sectioned list: the entries are grouped by Alif in
 * sorted key order, each group has a synthetic header item of kind 4 in front of it, and any top
 * items come first. InitData rebuilds the display list from rawData and topData and writes each
 * header's position into the caller's alphaIndexer map. The add and set methods append to the raw
 * or top lists and, when notifying, rebuild and refresh. getView picks one of three layouts by
 * kind and reuses a recycled row only when its holder matches.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.bll.Region;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ERegion;
import com.mellatra.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 地区列表适配器，按字母分组
 */
public class RegionListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ERegion> list=new ArrayList<ERegion>();
	/**
	 * Source entries as supplied. list is derived from this and topData and is rebuilt in full by
	 * InitData.
	 */
	private List<ERegion> rawData=new ArrayList<ERegion>();
	/**
	 * Entries shown before the first letter group, with no header of their own.
	 */
	private List<ERegion> topData=new ArrayList<ERegion>();
	public String[] sections;//字母表
	/**
	 * Shared with the caller: the constructor keeps the map it is given and InitData writes into
	 * it, so the map must be non-null and mutable.
	 */
	public HashMap<String, Integer> alphaIndexer;

	public RegionListAdapter(Context context, HashMap<String, Integer> tempScreenMap,List<ERegion> data, String tableName) {
		this.inflater=LayoutInflater.from(context);
		this.alphaIndexer = tempScreenMap;
		// With no data, entries are loaded from Region for the given table; otherwise the given
		// list is copied into rawData.
		if(data == null)
			this.rawData=Region.getInstance(context, tableName).getItems();
		else
			this.rawData.addAll(data);
		
		InitData();
	}
	private void InitData() {
		// TreeMap keeps keys in natural String order, so the groups come out sorted; an Alif of
		// null throws NullPointerException here.
		Map<String, List<ERegion>> items=new TreeMap<String, List<ERegion>>();
		for(int i = 0; i < this.rawData.size(); i++) {
			String key=this.rawData.get(i).Alif;
			if(items.containsKey(key)) {
				items.get(key).add(this.rawData.get(i));
			}
			else {
				List<ERegion> tmp=new ArrayList<ERegion>();
				tmp.add(this.rawData.get(i));
				items.put(key, tmp);
			}
		}
		// The display list is rebuilt from scratch on every call, which is why rawData is kept
		// apart from list.
		this.list.clear();
		alphaIndexer.put("↑", 0);
		// list is empty at this point, so ↑ and ☆ both map to 0.
		alphaIndexer.put("☆", list.size());
		if(topData.size() > 0) this.list.addAll(topData);
		for(String key:items.keySet()) {
			// Example: two top items and groups A (3 entries) and B (1) give top, top, header A at
			// 2, the A entries at 3-5, header B at 6 and B's entry at 7, so A maps to 2 and B maps
			// to 6.
			alphaIndexer.put(key, list.size());
			ERegion item=new ERegion();
			item.kind = 4;
			item.Alif = key;
			// The header shows the ShortAlif of the group's first entry. Each group has at least
			// one entry because it is created with one.
			item.ShortAlif=items.get(key).get(0).ShortAlif;
			list.add(item);
			List<ERegion> tmp=items.get(key);
			if(tmp.size()>0) {
				for(ERegion e:tmp) {
					// Clears a kind 1 left over from an earlier rebuild, so only the current last
					// entry carries it; other kinds are kept.
					if(e.kind == 1) e.kind = 0;
				}
				tmp.get(tmp.size()-1).kind = 1;//表示该项为该组最后一项
			}
			this.list.addAll(tmp);
		}
		items.clear();
	}
	
	/**
	 * Empties only the display list. rawData and topData stay, so the next rebuild restores every
	 * entry.
	 */
	public void clear() {
		this.list.clear();
	}

	public void setData(List<ERegion> data) {
		// Appends rather than replaces, so calling it twice with the same list shows each entry
		// twice.
		this.rawData.addAll(data);
		InitData();
		notifyDataSetChanged();
	}

	public void addItem(ERegion item) {
		addItem(item,true);
	}

	/**
	 * With notify false the entry waits in rawData until a later rebuild, e.g. the next notifying
	 * add.
	 */
	public void addItem(ERegion item,boolean notify) {
		this.rawData.add(item);
		if(notify) {
			InitData();
			notifyDataSetChanged();
		}
	}
	public void addTopItem(ERegion item,boolean notify) {
		this.topData.add(item);
		if(notify) {
			InitData();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ERegion getItem(int position) {
		// No bounds check: positions outside 0 to getCount()-1 throw IndexOutOfBoundsException.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class ItemHolder {
		ImageView iv_face;
		TextView tv_name;
		/**
		 * The kind the row was inflated for, compared on reuse because kind 1 and the other item
		 * kinds use different layouts.
		 */
		int kind;
		public ItemHolder(View v) {
			tv_name = (TextView) v.findViewById(R.id.tv_name);
			iv_face=(ImageView)v.findViewById(R.id.iv_face);
		}
	}
	class SplitHolder {
		TextView tv_alpha;
		public SplitHolder(View v) {
			tv_alpha=(TextView)v.findViewById(R.id.tv_alpha);
		}
	}
	private void setItem(ItemHolder holder,ERegion item,int position) {
		holder.tv_name.setText(item.Name);
	}
	private void setSplit(SplitHolder holder,ERegion item,int position) {
		// A header keyed ☆ hides its letter, but ShortAlif is still set on the hidden view.
		if(item.Alif.contentEquals("☆"))
			holder.tv_alpha.setVisibility(View.GONE);
		else
			holder.tv_alpha.setVisibility(View.VISIBLE);
		holder.tv_alpha.setText(item.ShortAlif);
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ERegion item=getItem(position);
		if(view == null) {
			// Kind 1 (the last entry in a group) gets region_item2, kind 4 headers get
			// letter_split_item, and every other kind gets region_item1.
			if(item.kind == 1) {
				view = inflater.inflate(R.layout.region_item2, null);
				ItemHolder holder = new ItemHolder(view);
				holder.kind = item.kind;
				setItem(holder,item,position);
				view.setTag(holder);
			}
			else if(item.kind == 4) {
				view = inflater.inflate(R.layout.letter_split_item, null);
				SplitHolder split = new SplitHolder(view);
				setSplit(split,item,position);
				view.setTag(split);
			}else {
				view = inflater.inflate(R.layout.region_item1, null);
				ItemHolder holder = new ItemHolder(view);
				holder.kind = item.kind;
				setItem(holder,item,position);
				view.setTag(holder);
			}
		}
		else {
			if(item.kind==1) {
				// A recycled row is reused only when its holder is an ItemHolder of the same kind.
				// A header row or a row of another kind is replaced by a fresh inflation.
				if(view.getTag() instanceof ItemHolder && ((ItemHolder)view.getTag()).kind == item.kind)
					setItem((ItemHolder)view.getTag(),item,position);
				else {
					view = inflater.inflate(R.layout.region_item2, null);
					ItemHolder holder = new ItemHolder(view);
					holder.kind = item.kind;
					setItem(holder,item,position);
					view.setTag(holder);
				}
			}
			else if(item.kind == 4) {
				if(view.getTag() instanceof SplitHolder)
					setSplit((SplitHolder)view.getTag(),item,position);
				else {
					view = inflater.inflate(R.layout.letter_split_item, null);
					SplitHolder split = new SplitHolder(view);
					setSplit(split,item,position);
					view.setTag(split);
				}
			}
			else {
				if(view.getTag() instanceof ItemHolder  && ((ItemHolder)view.getTag()).kind == item.kind)
					setItem((ItemHolder)view.getTag(),item,position);
				else {
					view = inflater.inflate(R.layout.region_item1, null);
					ItemHolder holder = new ItemHolder(view);
					holder.kind = item.kind;
					setItem(holder,item,position);
					view.setTag(holder);
				}
			}
		}
		return view;
	}
}
