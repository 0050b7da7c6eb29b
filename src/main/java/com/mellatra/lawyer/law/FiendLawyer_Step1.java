/*
 * Collects the filters for finding a lawyer (work age, lawyer type, region and column) into one
 * ERequest, then passes it to the host FindLawyerActivity and starts the search. Work age and
 * lawyer type are picked in single-choice Alert dialogs. Region and column are picked in separate
 * activities whose results come back through onActivityResult. The request is created once in
 * onCreate and shared by all of these choices, so filters build up until the search button is
 * pressed.
 */
package com.mellatra.lawyer.law;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Define;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.bll.Lawyer;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.TextHelper;
import com.mellatra.widget.Alert;

import java.util.List;

public class FiendLawyer_Step1 extends BaseFragment  implements View.OnClickListener {
	private ViewHolder holder;
	private FindLawyerActivity activity;
	private ERequest request;
	private Lawyer lawyer;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment requires FindLawyerActivity as its host; any other host makes this cast
		// fail.
		activity=(FindLawyerActivity) getActivity();
		request=new ERequest();
		lawyer=new Lawyer(getActivity());
		// PageName labels this screen for the MobclickAgent page start and end calls in onResume
		// and onPause.
		this.PageName="查找律师";
	}
	
	@Override
	public void onPause() {                       
	       super.onPause();
	       MobclickAgent.onPageEnd(PageName); 
	}
	
	@Override
	public void onResume() {                 
	       super.onResume();
	       MobclickAgent.onPageStart(PageName); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_lawyer_step1, container, false);
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		actionBar.setTitle(getString(R.string.chat_friend_add_lawyer));
		holder=new ViewHolder(view);
		return view;
	}
	

	
	private class ViewHolder{
		private View rl_area,rl_column,rl_law_type,rl_workage;
		private Button button1;
		private TextView tv_area,tv_column,tv_law_type,tv_workage;
		public ViewHolder(View view) {
			button1=(Button) view.findViewById(R.id.button1);
			rl_area=view.findViewById(R.id.rl_area);
			rl_column=view.findViewById(R.id.rl_column);
			rl_law_type=view.findViewById(R.id.rl_law_type);
			rl_workage=view.findViewById(R.id.rl_workage);
			tv_area=(TextView) view.findViewById(R.id.tv_area);
			tv_column=(TextView) view.findViewById(R.id.tv_column);
			tv_law_type=(TextView) view.findViewById(R.id.tv_law_type);
			tv_workage=(TextView) view.findViewById(R.id.tv_workage);
			
			rl_workage.setOnClickListener(FiendLawyer_Step1.this);
			rl_law_type.setOnClickListener(FiendLawyer_Step1.this);
			button1.setOnClickListener(FiendLawyer_Step1.this);
			rl_area.setOnClickListener(FiendLawyer_Step1.this);
			rl_column.setOnClickListener(FiendLawyer_Step1.this);
		}
		
	}
	
	private void doSearch(){
		// Each new search starts from page 1, so a search made after paging through earlier
		// results does not resume partway.
		request.CurrentPage=1;
		activity.setRequest(request);
		activity.doSearch();
	}
	
	
	@Override
	public void onClick(final View v) {
		Intent intent=null;
		int id=0;
		// These are sent as empty strings with every activity launched below, and EditType goes
		// out as a String extra.
		String Title="",Prompt="",EditType="",StrValue="";
		switch (v.getId()) {
		case R.id.button1:
			doSearch();
			return;
		case R.id.rl_workage:
			List<String> _list=TextHelper.getStringList(getActivity(), R.array.law_user_workage_values);
			// The unlimited entry is inserted at position 0, so every resource entry moves down
			// one position in the dialog. The current IntKeyword1 is passed as the preselected
			// choice.
			_list.add(0,getString(R.string.unlimited));
			final Alert d=Alert.create(getActivity(), getString(R.string.law_user_workage), "请选择要查询的执业年限",false);
			d.setSingleChoiceItems(request.IntKeyword1, new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
				}
			}, _list.toArray(new String[_list.size()]));
			d.setRightButtonText("确定");
			d.setRightButtonOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The dialog's selected id is stored in the request and also turned into
					// display text by lawyer.getWorkAge, so the label and the filter come from the
					// same value.
					holder.tv_workage.setText(lawyer.getWorkAge(d.getRadioSelectID()));
					request.IntKeyword1=d.getRadioSelectID();
					d.dismiss();	
				}
			});
			d.show();
			break;
		case R.id.rl_law_type:
			 _list=TextHelper.getStringList(getActivity(), R.array.law_user_type_values);
			_list.add(0,getString(R.string.unlimited));
			final Alert d2=Alert.create(getActivity(), getString(R.string.law_user_type), "请选择要查询的律师类型",false);
			d2.setSingleChoiceItems(request.IntKeyword2, new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
				}
			}, _list.toArray(new String[_list.size()]));
			d2.setRightButtonText("确定");
			d2.setRightButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.tv_law_type.setText(lawyer.getLawyerType(d2.getRadioSelectID()));
					request.IntKeyword2=d2.getRadioSelectID();
					d2.dismiss();	
				}
			});
			// The first child of the dialog content is taken as the radio group. Hiding positions
			// 2 and 3, which hold the second and third resource entries after the unlimited shift,
			// keeps those types out of view while the other positions keep their numbers.
			RadioGroup rg=(RadioGroup) d2.holder.dialog_content_view.getChildAt(0);
			rg.getChildAt(2).setVisibility(View.GONE);
			rg.getChildAt(3).setVisibility(View.GONE);
			d2.show();
			break;
		case R.id.rl_area:
			intent=new Intent(getActivity(),SelectCityListActivity.class);
			intent.putExtra("TableName", "vIFO_Province");
			intent.putExtra("addunlimited", true);
			// onActivityResult matches this request code to apply the region result.
			id=4003;
			break;
		case R.id.rl_column:
			intent=new Intent(getActivity(),SelectColumnActivity.class);
			intent.putExtra("showunlimited", true);
			id=Define.SelColumn;
			break;
		default:
			
			break;
		}
		if (intent!=null){
			intent.putExtra("Title", Title);
			intent.putExtra("Prompt", Prompt);
			intent.putExtra("EditType", EditType);
			intent.putExtra("StrValue", StrValue);
			startActivityForResult(intent, id);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fetch.Debug("FindLawyer", requestCode+";"+resultCode);
		
		switch (requestCode) {
		// A null data intent leaves the previous region unchanged, and a missing RegionID extra
		// stores 0.
		case 4003:
			if (data!=null){
				holder.tv_area.setText(data.getStringExtra("Name"));
				request.RegionID=data.getIntExtra("RegionID", 0);
			}
			break;
		case Define.SelColumn:
			if (data!=null){
				holder.tv_column.setText(data.getStringExtra("ColumnName"));
				// Only one column id is kept, as text, and a missing ColumnID stores "0".
				request.ColumnIds=String.valueOf(data.getIntExtra("ColumnID", 0));
			}
			break;
		}
	}
}
