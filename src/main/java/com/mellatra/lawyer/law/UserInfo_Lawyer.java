/*
 * Shows the profile record held for app.getUserID() and lets the user edit one field at a time.
 * onCreate reads the record from the local Lawyer store into _Lawyer, onCreateView builds the
 * ViewHolder, and onStart binds _Lawyer to the views. A tap on a row either opens
 * EditDialogActivity for a result, keyed by one of the request codes below, or shows an Alert with
 * single choices. Both paths end in doSave, which writes a changed value into _Lawyer and its
 * view, stores it locally and sends it through SetLawyerTask behind a progress dialog.
 * onCreateView must run before onStart because DataBind uses holder.
 */
package com.mellatra.lawyer.law;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellatra.bll.Lawyer;
import com.mellatra.model.ELawyer;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.TimeTextView;

import java.util.List;

public class UserInfo_Lawyer extends BaseFragment implements View.OnClickListener {
    /**
     * Request codes sent to startActivityForResult and received again as doSave's requestCode.
     * Edit_WorkAge and Edit_Type are passed to doSave straight from the Alert buttons. Every value
     * must stay distinct because doSave switches on them.
     */
    private static final int Edit_QNO=3401;
    private static final int Edit_CNO=3402;
    private static final int Edit_LastName=3404;
    private static final int Edit_WorkAge=3405;
    private static final int Edit_Type=3407;// 律师类型
    private static final int important_case=3408;// 重大案例

    protected String TAG="UserInfo";

    /**
     * Reads and writes the record locally (getItem, Update) and remotely (getRemoteItem,
     * setRemoteItem), and turns level, work age and status into display text.
     */
    private Lawyer lawyer;
    /**
     * Set by doSave and cleared in SetLawyerTask.onPostExecute.
     */
    public SetLawyerTask setLawyerTask = null;
    private GetLawyerTask getLawyerTask = null;

    /**
     * Progress dialog from doSave. Each save replaces it, so only the latest dialog is held here,
     * and that one is dismissed when a send ends or in onDestroy.
     */
    private Dialog dialog;
    private ViewHolder holder;
    private UserInfoActivity activity;

    /**
     * Model shared by DataBind, onClick and doSave. It is null when getItem finds no local record,
     * and onClick refuses taps until a model exists.
     */
    private ELawyer _Lawyer;

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the views are rebound from _Lawyer each time the fragment
        // becomes visible. A null model binds nothing.
        DataBind(_Lawyer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        lawyer=new Lawyer(getActivity());

        // The host must be a UserInfoActivity, or this cast throws.
        activity=(UserInfoActivity)getActivity();

        _Lawyer=lawyer.getItem(app.getUserID());
    }

    /**
     * Makes model the current _Lawyer and fills every row. An active lock overrides the status
     * text and shows a countdown. The host activity is then notified.
     */
    public void DataBind(ELawyer model){
        if(model!=null){

            _Lawyer = model;

            holder.vLastName.setText(model.LastName);

            // Values below 1 mean unset, because the choice dialogs store 1-based values.
            if(model.LawyerLevel<1){
                holder.vLawyerType.setText("-");
            }else{
                holder.vLawyerType.setText(lawyer.getLawyerType(model.LawyerLevel));
            }

            if(model.WorkAge<1){
                holder.vWorkAge.setText("-");
            }else{
                holder.vWorkAge.setText(lawyer.getWorkAge(model.WorkAge));
            }

            holder.vQNO.setText(model.QualificationsNo);
            holder.vCNO.setText(model.CertificateNo);// 设置证件编号
            holder.vStatus.setText(lawyer.getStatus(model.Status));// 设置接单状态
            holder.tv_important_case.setText(model.ImportantCase);// 重要案例

            // 如果禁止接单日期大于当前
            if(model.LockEndTime!=null &&model.LockEndTime.getTime()> TimeHelper.getDate().getTime()){
                holder.ll_msg.setVisibility(View.VISIBLE);
                // Replaces the status text that was set a few lines above.
                holder.vStatus.setText("禁止接单");
                holder.tv_msg_title.setText("解除禁止接单时间");
                // The countdown is taken from LockEndTime against the current time and is started
                // immediately.
                holder.timeTextView1.setTimes(TimeHelper.getCountdown(model.LockEndTime));
                holder.timeTextView1.Start();
                holder.tv_msg_body.setVisibility(View.GONE);
            }

            activity.CheckUserData(false);


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.userinfo_lawyer, container, false);

        // Creating the holder also registers this fragment as the click listener for the six
        // editable rows.
        holder=new ViewHolder(view);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling a pending fetch sends it to onCancelled, which clears the reference.
        // Dismissing a showing dialog keeps it from outliving the destroyed fragment.
        if(getLawyerTask!=null){
            getLawyerTask.cancel(true);
        }
        if (dialog!=null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Finds the row views once per inflated layout. Only the six rl_ rows get clicks.
     */
    private class ViewHolder{
        private TextView vLawyerType;
        private TextView vLastName;
        private TextView vWorkAge;
        private TextView vCNO;
        private TextView vQNO;
        private TextView vStatus;
        private TextView tv_important_case;// 重要案例

        private TextView tv_msg_title;
        private TextView tv_msg_body;
        private TimeTextView timeTextView1;

        private View ll_msg;
        private View rl_lastName;
        private View rl_WorkAge;
        private View rl_LawyerType;
        private View rl_QNO;
        private View rl_CNO;
        private View rl_important_case;// 重要案例

        public ViewHolder(View view)
        {
            vLawyerType=(TextView)view.findViewById(R.id.tv_lawyerType);
            vLastName=(TextView)view.findViewById(R.id.tv_lastName);
            vWorkAge=(TextView)view.findViewById(R.id.tv_workAge);
            vCNO=(TextView)view.findViewById(R.id.tv_cno);
            vQNO=(TextView)view.findViewById(R.id.tv_qno);
            vStatus=(TextView)view.findViewById(R.id.tv_status);
            tv_important_case=(TextView)view.findViewById(R.id.tv_important_case);

            timeTextView1=(TimeTextView)view.findViewById(R.id.timeTextView1);
            rl_lastName=view.findViewById(R.id.rl_lastName);
            rl_WorkAge=view.findViewById(R.id.rl_WorkAge);
            rl_LawyerType=view.findViewById(R.id.rl_LawyerType);
            rl_QNO=view.findViewById(R.id.rl_qno);
            rl_CNO=view.findViewById(R.id.rl_cno);
            ll_msg=view.findViewById(R.id.ll_msg);
            tv_msg_title=(TextView)view.findViewById(R.id.tv_msg_title);
            tv_msg_body=(TextView)view.findViewById(R.id.tv_msg_body);
            rl_important_case=view.findViewById(R.id.rl_important_case);// 重要案例

            rl_important_case.setOnClickListener(UserInfo_Lawyer.this);
            rl_lastName.setOnClickListener(UserInfo_Lawyer.this);
            rl_WorkAge.setOnClickListener(UserInfo_Lawyer.this);
            rl_LawyerType.setOnClickListener(UserInfo_Lawyer.this);
            rl_QNO.setOnClickListener(UserInfo_Lawyer.this);
            rl_CNO.setOnClickListener(UserInfo_Lawyer.this);
        }
    }

    @Override
    public void onClick(View v) {
        if(_Lawyer==null) {
            showMessage("数据加载中，请稍候.");
            return;
        }

        // The two Alert cases set intent to null, so the shared launch block at the end is skipped
        // for them.
        Intent intent = new Intent(getActivity(),EditDialogActivity.class);

        String title=getString(R.string.text_edit);
        String prompt="";
        // Only the two number rows send type 6. They are also the only rows that send an image
        // prompt, an image file name and a required value.
        int _type=0;
        String StrValue="";
        int id=0;
        String ImagePrompt="";
        String ImageFileName="";
        String EditPrompt="";
        String Pattern="";
        String PatternPrompt="";
        boolean Require=false;
        String RequirePrompt="";

        switch (v.getId()){
            case R.id.rl_qno://执照编号
                _type = 6;
                id=Edit_QNO;
                title=getString(R.string.law_user_edit_qno);
                StrValue=_Lawyer.QualificationsNo;
                ImagePrompt=getString(R.string.law_user_upload_qno);
                ImageFileName="lawyer_qualifications.png";
                EditPrompt=getString(R.string.law_user_prompt_qno);
                Require=true;
                RequirePrompt="证件编号不能为空";
                break;
            case R.id.rl_cno://证书编号
                _type = 6;
                id=Edit_CNO;
                title=getString(R.string.law_user_edit_cno);
                ImagePrompt=getString(R.string.law_user_upload_cno);
                StrValue=_Lawyer.CertificateNo;
                EditPrompt=getString(R.string.law_user_prompt_cno);
                ImageFileName="lawyer_certificate.png";
                Require=true;
                RequirePrompt="证件编号不能为空";
                break;
            case R.id.rl_lastName:
                id=Edit_LastName;
                title=getString(R.string.user_edit_lastname);
                StrValue=_Lawyer.LastName;
                break;
            case R.id.rl_WorkAge:
                intent=null;
                List<String> _list=TextHelper.getStringList(getActivity(), R.array.law_user_workage_values);// 获取执业年限选项

                final Alert d = Alert.create(getActivity(), getString(R.string.law_user_workage), "请选择您的执业年限", false);
                // The preselected index is WorkAge - 1 because stored values start at 1. For
                // example, WorkAge 3 selects index 2, and an unset 0 passes -1.
                d.setSingleChoiceItems(_Lawyer.WorkAge - 1, new RadioGroup.OnCheckedChangeListener() {// 通过_Lawyer.WorkAge获取选择的radiobutton 的id
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                    }
                }, _list.toArray(new String[_list.size()]));
                d.setRightButtonText("确定");
                d.setRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data=new Intent();
                        data.putExtra("WorkAge", d.getRadioSelectID() + 1);// 保存的值从1开始，所以要+1
                        // Saved directly, without going through onActivityResult.
                        doSave(Edit_WorkAge, data);
                        d.dismiss();
                    }
                });
                d.show();
                break;

            case R.id.rl_LawyerType:
                intent=null;
                final Alert d1 = Alert.create(getActivity(), getString(R.string.law_user_type), "请选择您的律师类型", false);

                d1.setSingleChoiceItems(_Lawyer.LawyerLevel - 1, new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                    }
                }, getResources().getStringArray(R.array.law_user_type_values));
                d1.setRightButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data=new Intent();
                        data.putExtra("LawyerLevel", d1.getRadioSelectID() + 1);
                        doSave(Edit_Type, data);
                        d1.dismiss();
                    }
                });
                // Relies on the Alert placing its RadioGroup as the first child of
                // dialog_content_view. With the first two options hidden, the lowest level that
                // can be picked is index 2 + 1 = 3.
                RadioGroup rg = (RadioGroup) d1.holder.dialog_content_view.getChildAt(0);
                rg.getChildAt(0).setVisibility(View.GONE);// 隐藏前两个radio
                rg.getChildAt(1).setVisibility(View.GONE);
                d1.setRightButtonText("确定");
                d1.show();
                break;

            case R.id.rl_important_case://重要案例

                id=important_case;
                title=getString(R.string.law_important_case);
                StrValue=_Lawyer.ImportantCase;

                break;
        }

        // Shared launch for the editor rows. The id chosen above comes back as requestCode.
        if ( intent != null )
        {
            // Images go in a per-user folder, "users/" followed by the user ID, under the app data
            // path.
            String ImagePath=Fetch.getDataPath(getActivity(), "users/" + app.getUserID()).toString();

            intent.putExtra("Title", title);
            intent.putExtra("Prompt", prompt);
            intent.putExtra("EditType", _type);
            intent.putExtra("EditPrompt", EditPrompt);
            intent.putExtra("StrValue", StrValue);

            intent.putExtra("ImagePrompt", ImagePrompt);
            intent.putExtra("ImagePath", ImagePath);
            intent.putExtra("ImageFileName", ImageFileName);

            intent.putExtra("Pattern", Pattern);
            intent.putExtra("PatternPrompt", PatternPrompt);
            intent.putExtra("RequirePrompt", RequirePrompt);
            intent.putExtra("Require", Require);

            startActivityForResult(intent, id);
        }
    }

    // 编辑页返回结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any returned data is saved whatever resultCode is. A result that carries no Intent is
        // ignored.
        if(data!=null){
            doSave(requestCode, data);
        }
    }

    /**
     * Applies one edited field. It creates a blank model for the user if none is loaded, decides
     * whether the value differs, and sets _Fields to the comma-separated column names to store and
     * send. For the number and name rows, the model and view take the new value even when nothing
     * is sent.
     */
    private void doSave(int requestCode,Intent data){

        if(_Lawyer==null){
            _Lawyer = new ELawyer();
            _Lawyer.UserID = app.getUserID();
        }

        String StrValue="";
        // The Alert paths put no "StrValue" extra into their Intent, and those cases read only int
        // extras.
        if(data!=null)StrValue=data.getStringExtra("StrValue");

        boolean _doChange=false;
        String _Fields="";
        switch (requestCode){
            case Edit_Type:// 保存律师类型

                // A missing extra reads as 0.
                if(_Lawyer.LawyerLevel!=data.getIntExtra("LawyerLevel", 0)){
                    _doChange=true;
                }else{
                    _doChange=false;
                }
                if(_doChange){
                    _Lawyer.LawyerLevel = data.getIntExtra("LawyerLevel", 0);
                    _Fields = "LawyerLevel";
                    holder.vLawyerType.setText(lawyer.getLawyerType(_Lawyer.LawyerLevel));// 保存并修改当前页面
                }
                break;

            case Edit_WorkAge:// 保存执业年限
                if(_Lawyer.WorkAge!=data.getIntExtra("WorkAge", 0)){
                    _doChange=true;
                }else{
                    _doChange=false;
                }
                if(_doChange){
                    _Lawyer.WorkAge = data.getIntExtra("WorkAge", 0);
                    _Fields = "WorkAge";
                    holder.vWorkAge.setText(lawyer.getWorkAge(_Lawyer.WorkAge));
                }
                break;

            case important_case:// 保存重要案例
                // Compares with the text on screen rather than with the model.
                if(StrValue.equals(holder.tv_important_case.getText().toString())){
                    _doChange=false;
                }else{
                    _doChange=true;
                }
                if(_doChange){
                    _Lawyer.ImportantCase=StrValue;
                    _Fields="ImportantCase";
                    holder.tv_important_case.setText(StrValue);
                }
                break;
            case Edit_QNO:// 保存执照编号
                // A save happens when the number differs or image data came back. For example, the
                // unchanged number "A1" with no image sends nothing, but the same number with an
                // image sends both fields.
                _Lawyer.UploadFile1 = data.getStringExtra("ImageData");
                // 如果传递过来的执照编号和界面上显示的一样 &&执照图片数据为null或空
                if(StrValue.equals(holder.vQNO.getText().toString()) && (_Lawyer.UploadFile1==null|| TextUtils.isEmpty(_Lawyer.UploadFile1))){
                    _doChange=false;
                }else{
                    _doChange=true;
                }
                _Lawyer.QualificationsNo=StrValue;
                // The same list goes to lawyer.Update and to SetLawyerTask as params[0].
                _Fields="QualificationsNo,UploadFile1";
                holder.vQNO.setText(StrValue);
                break;
            case Edit_CNO:// 保存证书编号
                _Lawyer.UploadFile2 = data.getStringExtra("ImageData");
                if(StrValue.equals(holder.vCNO.getText().toString()) && TextUtils.isEmpty(_Lawyer.UploadFile2)){
                    _doChange=false;
                }else{
                    _doChange=true;
                }
                _Lawyer.CertificateNo=StrValue;
                _Fields="CertificateNo,UploadFile2";
                holder.vCNO.setText(StrValue);
                break;

            case Edit_LastName:// 保存用户姓名
                if(StrValue.equals(holder.vLastName.getText().toString())){
                    _doChange=false;
                }else{
                    _doChange=true;
                }
                _Lawyer.LastName=StrValue;
                _Fields="LastName";
                holder.vLastName.setText(StrValue);
                break;
        }

        // An edit made while a send is in flight is stored and sent too.
        if(_doChange && !TextUtils.isEmpty(_Fields)){
            dialog = ProgressDialog.show(getActivity(), null, getString(R.string.sending));//发送数据，将_Lawyer中数据传给平台修改
            lawyer.Update(_Lawyer, "", _Fields, "");//将修改后的实体存储到数据库中
            // The task holds the _Lawyer object itself, so it sends the field values held at the
            // moment it reads them.
            setLawyerTask = new SetLawyerTask(_Lawyer);
            setLawyerTask.execute(new String[]{_Fields});
        }

    }

    /**
     * Fetches the remote record off the UI thread. On success, DataBind replaces _Lawyer and the
     * views. The action bar progress is hidden whatever the outcome.
     */
    public class GetLawyerTask extends AsyncTask<Void, Void, Boolean> {
        ELawyer model = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            model = lawyer.getRemoteItem(app.getUserID());
            // A null remote record counts as failure and leaves the current binding untouched.
            return (model != null) ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            activity.actionBar.setProgressBarVisibility(View.GONE);
            getLawyerTask = null;
            if (success) {
                DataBind(model);
            }
        }

        @Override
        protected void onCancelled() {
            getLawyerTask = null;
        }
    }

    /**
     * Sends the model with the field list given as the first parameter. The returned result is
     * always false and is not inspected.
     */
    public class SetLawyerTask extends AsyncTask<String, Void, Boolean> {
        private ELawyer model;

        public SetLawyerTask(ELawyer model){
            this.model=model;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            lawyer.setRemoteItem(model,params[0]);
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismisses whichever progress dialog is current, which after overlapping saves is the
            // latest one.
            if (dialog!=null){
                dialog.dismiss();
            }
            setLawyerTask = null;
        }
    }
}
