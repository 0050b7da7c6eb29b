/*
 * Shows ETaskInfo tasks as list rows, and each task's status sets the icon, background, status
 * text and accept button. getView binds each field only when the layout has the matching view, so
 * a layout passed to setLayout may leave out any view except the title. The button's listener
 * looks the task up by position at click time and passes it to every listener given to
 * setButtonListener. The column label comes from lookups chosen by setIsLawyer, serviceType and
 * Kind, and setUserid gives the id that is compared with each task's owner.
 */
package com.mellatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellatra.bll.Column;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.LawColumn;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends BaseAdapter {

	/**
	 * Held by reference. getCount needs it to be non-null, though getItem allows null.
	 */
	private List<ETaskInfo> arrays = null;
	private Context mContext;
	/**
	 * Indexed by Fetch.statusValue. Entries 0 and 1 are the same drawable, so the fallback index 0
	 * looks the same as status value 1.
	 */
	private List<Integer> Icons=new ArrayList<Integer>();
	/**
	 * Nine backgrounds, also indexed by status value, with index 0 as the fallback.
	 */
	private List<Integer> Bgs=new ArrayList<Integer>();
	private Column column;
	private Dictionary dictionary;
	private OnItemListener[] ButtonListeners;
	private boolean isLawyer=false;
	private LawColumn lawColumn;
	private int Layout;
	private Integer userid;
	public interface OnItemListener {
		public void onClick(ETaskInfo model, int position);
	}
	
	public TaskAdapter(Context context, List<ETaskInfo> array) {
		this.mContext = context;
		this.arrays = array;
		lawColumn = LawColumn.getInstance(this.mContext);
		this.column = Column.getInstance(this.mContext);
		this.dictionary = Dictionary.getInstance(context);
		// 按状态值对应的图标与背景
		Icons.add(R.drawable.task_white_1);
		Icons.add(R.drawable.task_white_1);
		Icons.add(R.drawable.task_white_2);
		Icons.add(R.drawable.task_white_3);
		Icons.add(R.drawable.task_white_4);
		Icons.add(R.drawable.task_white_5);
		Icons.add(R.drawable.task_white_6);
		Icons.add(R.drawable.task_white_7);
		Icons.add(R.drawable.task_white_8);
		Icons.add(R.drawable.task_white_9);
		Icons.add(R.drawable.task_white_10);
		
		Bgs.add(R.drawable.circle_btn_1);
		Bgs.add(R.drawable.circle_btn_2);
		Bgs.add(R.drawable.circle_btn_3);
		Bgs.add(R.drawable.circle_btn_4);
		Bgs.add(R.drawable.circle_btn_5);
		Bgs.add(R.drawable.circle_btn_6);
		Bgs.add(R.drawable.circle_btn_7);
		Bgs.add(R.drawable.circle_btn_8);
		Bgs.add(R.drawable.circle_btn_9);
	}
	public void setIsLawyer(boolean val) {
		this.isLawyer=val;
	}
	/**
	 * Called with no arguments it stores an empty array, so clicks reach no listener; each call
	 * replaces the earlier listeners.
	 */
	public void setButtonListener(OnItemListener ...ItemListener) {
		this.ButtonListeners=ItemListener;
	}
	public void setData(List<ETaskInfo> data) {
		this.arrays=data;
	}
	private int getIcon(int Status) {
		int value= Fetch.statusValue(Status);
		// Values 1 to 9 index Icons directly because the bound is size minus one (10). Value 3
		// gives task_white_3, while 0, 10 or a negative value give index 0.
		return value>0 && value<Icons.size()-1 ? Icons.get(value) : Icons.get(0);
	}
	private int getIconBg(int Status) {
		int value= Fetch.statusValue(Status);
		// With nine entries the bound is 8, so values 1 to 7 pick Bgs[value], e.g. 3 gives
		// circle_btn_4; any other value gives circle_btn_1.
		return value>0 && value<Bgs.size()-1 ? Bgs.get(value) : Bgs.get(0);
	}
	public void setLayout(int l) {
		// Zero or a negative value means the default task_item. The value is read only when a row
		// is inflated, so recycled rows keep the layout they were made with.
		this.Layout=l;
	}
	@Override
	public int getCount() {
		return arrays.size();
	} 

	@Override
	public ETaskInfo getItem(int position) {
		return (arrays!=null && position < arrays.size() && position >=0) ? arrays.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the position itself, so ids shift when items are removed.
		return position;
	}
	public void removeItem(int position) {
		try {
			// Any exception, such as an out-of-range position, is swallowed and the refresh is
			// skipped.
			arrays.remove(position);
			this.notifyDataSetChanged();
		}catch(Exception ex) {
			//数组越界
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The view lookups run once per inflated row; recycled rows reuse the holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					Layout>0 ? Layout : R.layout.task_item, null);

			// The title and button ids come from the core library's R. The title is used without a
			// null check, so every layout must contain it.
			holder.vTitle = (TextView) convertView.findViewById(com.mellatra.core.R.id.title);
			holder.vUpdated = (TextView) convertView.findViewById(R.id.updated);
			holder.vStatus = (TextView) convertView.findViewById(R.id.status);
			holder.vIntro = (TextView) convertView.findViewById(R.id.intro);
			holder.vIcon = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.vButton1=(Button) convertView.findViewById(com.mellatra.core.R.id.button1);
			holder.vColumnName=(TextView)convertView.findViewById(R.id.columnName);
			holder.vClientName=(TextView)convertView.findViewById(R.id.clientName);
			holder.new_msg_count=(TextView)convertView.findViewById(R.id.new_msg_count);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		ETaskInfo item = this.getItem(position);
		if(item!=null) {
			holder.vTitle.setText(String.format("%1$s", item.TaskName, item.TaskID));
			if(holder.vStatus!=null)
				holder.vStatus.setText(Fetch.statusText(item.Status));
			if(holder.vUpdated!=null)
				holder.vUpdated.setText(TimeHelper.toString(item.Updated, "MM-dd HH:mm"));
			if(holder.vIntro!=null)
				holder.vIntro.setText(item.Descriptions);
			if(holder.vIcon!=null)
			{
				holder.vIcon.setImageResource(getIcon(item.Status));
				holder.vIcon.setBackgroundResource(getIconBg(item.Status));
				// A padding of 7 dip is converted to pixels for the current screen density.
				int padding=Fetch.dip2px(mContext, 7.0f);
				holder.vIcon.setPadding(padding, padding, padding, padding);
			}
			if(holder.vColumnName!=null) {
				String ColumnName;
				if(isLawyer)
					ColumnName=lawColumn.getTitleByColumnID(item.ColumnID);
				else
					ColumnName=this.column.getTitle(item.ColumnID);
				// Later checks override earlier ones: a positive serviceType replaces the column
				// title with the value from dictionary group 2, and Kind 2 replaces any of them
				// with a fixed label.
				if(item.serviceType>0)
					ColumnName=this.dictionary.getValue(2, String.valueOf(item.serviceType));
				if(item.Kind==2)
					ColumnName="社区律师服务";
				holder.vColumnName.setText(ColumnName);
			}
			// Example: Status 6 has bit 2 set (6|2 is 6), which gives an enabled 接单 button; for
			// Status 4, 4|2 is 6, so the button is disabled.
			if(holder.vButton1!=null) {
				// 状态不含待接单标记(2)时表示已被接单
				if((item.Status | 2) != item.Status) {
					holder.vButton1.setEnabled(false);
					// userid must be set before such a row is bound, since unboxing a null Integer
					// throws NullPointerException.
					if(item.OwnerLawyerID==this.getUserid().intValue())
						holder.vButton1.setText("已接单");
					else
						holder.vButton1.setText("已被接");
				}
				else {
					holder.vButton1.setEnabled(true);
					holder.vButton1.setText("接单");
				}
				
				// A new listener on each bind keeps the position current for recycled buttons.
				ItemListener listener = new ItemListener(position);
				holder.vButton1.setOnClickListener(listener);
			}
			if(holder.vClientName!=null) {
				holder.vClientName.setText(item.RealName);
			}
			if (holder.new_msg_count != null) {
				// Visibility is set in both branches so a recycled row does not keep an old badge.
				if (item.NewMsg > 0) {
					holder.new_msg_count.setText(String.valueOf(item.NewMsg));
					holder.new_msg_count.setVisibility(View.VISIBLE);
				} else
					holder.new_msg_count.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	class ItemListener implements View.OnClickListener {
		private int m_position;
		public ItemListener(int pos) {
			m_position=pos;
		}
		
		@Override
		public void onClick(View view) {
			if(ButtonListeners!=null) {
				// The task is looked up at click time, so it is null if the position no longer
				// exists. Each listener gets it in the order they were registered.
				ETaskInfo model = getItem(m_position);
				for(OnItemListener item:ButtonListeners)
					item.onClick(model, m_position);
			}
		}
	}

	/**
	 * Static, so holders keep no reference to the adapter.
	 */
	static final class ViewHolder {
		TextView vTitle;
		TextView vUpdated;
		TextView vStatus;
		TextView vIntro;
		ImageView vIcon;
		Button vButton1;
		TextView vColumnName;
		TextView vClientName;
		TextView new_msg_count;
	}
	public Integer getUserid() {
		return userid;
	}
	public void setUserid(Integer userid) {
		this.userid = userid;
	}
}
