/*
 * Runs the first page of lawyer registration. It collects a phone number, a password with its
 * confirmation, an optional numeric id and, when enabled, an SMS code, then writes them into the
 * ELawyerInfo model held by JoinActivity. onCreate must run before onCreateView, because it
 * creates the ViewHolder and casts the host activity, and all later code relies on both. Typing a
 * valid mobile number starts an existence check against the Account endpoint, and that check can
 * disable the submit button. The SMS button requests a code from the sms endpoint and starts a
 * one-second countdown, in which a Timer posts to timeHandler.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.Config;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.stats.StatInterface;
import com.mellatra.model.ELawyerInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.SignHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class Join_Step1 extends BaseFragment {

    /**
     * Holds the widgets of the inflated layout, which onCreateView assigns. The getters read the
     * current text each time they are called, so they always reflect what the user has typed so
     * far.
     */
    static class ViewHolder {
        private View ll_sms;
        private Button btn_getsms;
        private EditText et_sms;

        public String getSms() {
            return et_sms.getText().toString();
        }

        public EditText cellphone;

        public EditText userpassword;

        public EditText repassword;
        /**
         * Optional field whose text Step1 parses into model.pm_id; it is left out when empty.
         */
        private EditText et_f_pm_id;
        private View ll_f_pm_id;
        public Button btn1;
        public RadioGroup user_role;
        public View join_status;
        public View join_form;

        public String getCellPhone() {
            return cellphone.getText().toString();
        }

        public String getPassword() {
            return userpassword.getText().toString();
        }

        public String getRePassword() {
            return repassword.getText().toString();
        }
    }

    private ViewHolder viewHolder;
    private JoinActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.lawyer_join_step1, container,
                false);
        viewHolder.ll_sms = view.findViewById(R.id.ll_sms);
        viewHolder.et_sms = (EditText) view.findViewById(R.id.et_sms);
        viewHolder.btn_getsms = (Button) view.findViewById(R.id.btn_getsms);
        viewHolder.btn_getsms.setOnClickListener(getsms);

        viewHolder.join_form = view.findViewById(R.id.join_form);
        viewHolder.cellphone = (EditText) view.findViewById(R.id.cellphone);
        // Runs after every edit, but only calls CheckCellPhone once the whole text passes
        // Fetch.isMobileNO, so partial numbers never hit the server.
        viewHolder.cellphone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (Fetch.isMobileNO(s.toString())) CheckCellPhone();
            }
        });
        viewHolder.userpassword = (EditText) view
                .findViewById(R.id.userpassword);
        viewHolder.repassword = (EditText) view.findViewById(R.id.repassword);
        viewHolder.et_f_pm_id = (EditText) view.findViewById(R.id.et_f_pm_id);

        viewHolder.ll_f_pm_id = view.findViewById(R.id.ll_f_pm_id);
        viewHolder.btn1 = (Button) view.findViewById(R.id.join_submit);
        viewHolder.user_role = (RadioGroup) view.findViewById(R.id.user_role);

        // The button starts enabled. CheckCellPhone later disables it when the number is already
        // registered and enables it again once a free number is found.
        viewHolder.btn1.setEnabled(true);
        viewHolder.btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Step1();
            }
        });

        // The SMS row is shown when the config value is missing or empty, or equals true in any
        // letter case. Any other value hides it. Step1 only demands a code while the row is
        // visible.
        String reg_sms = app.getConfigValue("law_config_v1",
                "reg_sms");
        if (TextUtils.isEmpty(reg_sms)
                || reg_sms.equalsIgnoreCase("true")) {
            viewHolder.ll_sms.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ll_sms.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one error is
     * shown at a time. For example, an empty phone number with a 3-character password reports only
     * the phone error.
     */
    public void Step1() {
        boolean cancel = false;
        View focusView = null;
        String cellphone = viewHolder.getCellPhone();
        String password = viewHolder.getPassword();
        String repassword = viewHolder.getRePassword();

        if (TextUtils.isEmpty(cellphone)) {
            viewHolder.cellphone
                    .setError(getString(R.string.error_cellphone_required));
            focusView = viewHolder.cellphone;
            cancel = true;
        } else if (!Fetch.isMobileNO(cellphone)) {
            viewHolder.cellphone
                    .setError(getString(R.string.error_cellphone_format));
            focusView = viewHolder.cellphone;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            viewHolder.userpassword
                    .setError(getString(R.string.error_password_required));
            focusView = viewHolder.userpassword;
            cancel = true;
        } else if (password.length() < 6) {
            viewHolder.userpassword.setError(String.format(
                    getString(R.string.error_password_minlength), 6));
            focusView = viewHolder.userpassword;
            cancel = true;
        } else if (TextUtils.isEmpty(repassword)) {
            viewHolder.repassword
                    .setError(getString(R.string.error_repassword_required));
            focusView = viewHolder.repassword;
            cancel = true;
        } else if (!password.equals(repassword)) {
            viewHolder.repassword
                    .setError(getString(R.string.error_repassword_nomatch));
            focusView = viewHolder.repassword;
            cancel = true;
        }
        // The SMS code is checked only after every other field passes. It is compared, ignoring
        // case, with smsValue stored by getSmsService. If no code was ever requested, smsValue is
        // null, equalsIgnoreCase returns false, and the entry is rejected.
        if (!cancel) {
            if (viewHolder.ll_sms.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(viewHolder.getSms())) {
                    viewHolder.et_sms.setError("请输入手机短信验证码");
                    focusView = viewHolder.et_sms;
                    cancel = true;
                } else if (!viewHolder.getSms().equalsIgnoreCase(smsValue)) {
                    viewHolder.et_sms.setError("验证码不正确");
                    focusView = viewHolder.et_sms;
                    cancel = true;
                }
            }
        }
        if (cancel) {
            // focusView is non-null here, because every branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();
        } else {
            ELawyerInfo model = activity.getModel();
            model.CellPhone = viewHolder.getCellPhone();
            model.UserPassword = viewHolder.getPassword();
            // Maps the radio choice to 1 when radio0 is checked, and to 2 otherwise, including
            // when nothing is checked (-1). Join_Step2 reads this value to decide whether to show
            // its role row.
            model.fUserType = viewHolder.user_role.getCheckedRadioButtonId() == R.id.radio0 ? 1
                    : 2;
            // A non-numeric or out-of-range id is caught and only logged. pm_id then keeps its
            // earlier value and the submission still goes ahead.
            try {
                if (!TextUtils.isEmpty(viewHolder.et_f_pm_id.getText()
                        .toString())) {
                    model.pm_id = Long.parseLong(viewHolder.et_f_pm_id
                            .getText().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.setModel(model);
            // On the new version the form is submitted from this page. Otherwise the flow moves to
            // page 1, the second registration page.
            if (app.isNewVersion()) activity.doSubmit(); else activity.SwitchPage(1);
        }
    }

    /**
     * CheckedNumber is the last number the server reported as free. isChecking blocks a second
     * existence request while one is still pending.
     */
    private String CheckedNumber = "";
    private boolean isChecking = false;
    private String smsValue;
    private Timer timer1;

    /**
     * Receives the ticks posted from the Timer thread, so button text changes are made through the
     * Handler and not directly on the Timer thread. Each tick shows the current time and then
     * decrements it. From 60, the first tick shows 60; after 60 ticks time reaches 0, and the next
     * tick restores the label, re-enables the button and stops the timer.
     */
    @SuppressLint("HandlerLeak")
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (time <= 0) {
                viewHolder.btn_getsms.setText("获取验证码");
                viewHolder.btn_getsms.setEnabled(true);
                timer1.cancel();
            } else {
                viewHolder.btn_getsms.setText(String.format("%1$ss后重试",
                        time--));
            }
        }
    };
    /**
     * Seconds left in the countdown. It is reset to 60 at every request.
     */
    private Integer time = 60;
    /**
     * Validates the phone number the same way Step1 does, then disables the button before sending
     * the request. Any previous timer is cancelled before a new one is made, so only one countdown
     * ever drives the button.
     */
    private View.OnClickListener getsms = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (TextUtils.isEmpty(viewHolder.getCellPhone())) {
                viewHolder.cellphone
                        .setError(getString(R.string.error_cellphone_required));
                viewHolder.cellphone.requestFocus();
            } else if (!Fetch.isMobileNO(viewHolder.getCellPhone())) {
                viewHolder.cellphone
                        .setError(getString(R.string.error_cellphone_format));
                viewHolder.cellphone.requestFocus();
            } else {
                time = 60;
                view.setEnabled(false);
                getSmsService();
                if (timer1 != null) {
                    timer1.cancel();
                }
                timer1 = new Timer();
                // The first tick comes after 1000 ms and then one tick follows every 1000 ms on
                // the Timer's own thread. It only sends a message and never touches views.
                timer1.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeHandler.sendEmptyMessage(0);
                    }
                }, 1000, 1000);
            }
        }
    };


    /**
     * Builds the captcha request. The sign is computed from the parameters already put into data,
     * so it has to be added after all of them.
     */
    private void getSmsService() {
        RequestParams data = new RequestParams();
        data.put("cellPhone", viewHolder
                .getCellPhone());
        data.put("timeStamp", System.currentTimeMillis());
        data.put("toLocal", true);
        data.put("apiKey", "YOUR_API_KEY");
        data.put("_NotSort", true);
        data.put("method", "getcaptcha");

        data.put("sign", SignHelper.MakeSign(data, ""));

        httpUtils.post("", Config.getApiUrl()
                + "sms",
                data, true, new ResponseHandler() {
                    @Override
                    public void onSuccess(Response response, String source) {
                        // Code 200 shows the message and keeps smsValue for the check in Step1.
                        // Any other code ends the countdown early and re-enables the button. Code
                        // 201 also puts the message on the phone field as an error and focuses it.
                        if (response.getCode() == 200) {
                            showMessage(response.getMessage());
                            smsValue = response.getCustom("smsValue",
                                    "");
                        } else {
                            if (response.getCode() == 201) {
                                viewHolder.cellphone.setError(response
                                        .getMessage());
                                viewHolder.cellphone.requestFocus();
                            }
                            showMessage(response.getMessage());
                            viewHolder.btn_getsms.setText("获取验证码");
                            viewHolder.btn_getsms.setEnabled(true);
                            timer1.cancel();
                        }
                    }
                });
    }


    /**
     * Skips the check when the current text contains the last number confirmed free. Because the
     * text has already passed isMobileNO, that in practice means the same number. A number typed
     * while a check is still in flight is not checked until a later edit.
     */
    private void CheckCellPhone() {
        if (TextUtils.isEmpty(CheckedNumber)
                || !viewHolder.getCellPhone().contains(CheckedNumber)) {
            if (!isChecking) {
                isChecking = true;
                activity.ShowLoading("正在查检手机号码是否可用", true);
                com.loopj.android.http.RequestParams p = new com.loopj.android.http.RequestParams();
                p.put("method", "Exists");
                p.put("Key", "CellPhone");
                p.put("Value", viewHolder.getCellPhone());
                HttpHelper.post("Account", p, new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        activity.ShowLoading("", false);
                        showMessage(getString(R.string.network_connection_failure));
                        isChecking = false;
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        // The result is ignored once the activity is destroyed, so no views are
                        // updated after that.
                        if (!activity.isDestroyed()) {
                            activity.ShowLoading("", false);
                            isChecking = false;
                            String s = new String(responseBody);
                            Fetch.Debug("Join", s);
                            // The body is tested with "true".contains(s), so a reply of true marks
                            // the number as taken and disables submit. A reply such as false
                            // re-enables submit and records the number in CheckedNumber.
                            if ("true".contains(s)) {
                                viewHolder.cellphone
                                        .setError(getString(R.string.error_cellphone_exists));
                                viewHolder.btn1.setEnabled(false);
                                viewHolder.cellphone.requestFocus();
                                showMessage(getString(R.string.error_cellphone_exists));
                            } else {
                                viewHolder.btn1.setEnabled(true);
                                viewHolder.cellphone.requestFocus();
                                CheckedNumber = viewHolder.getCellPhone();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown and drops queued ticks, so handleMessage cannot run against views
        // after the fragment is destroyed.
        if (timer1 != null) {
            timer1.cancel();
        }
        timeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewHolder = new ViewHolder();
        activity = (JoinActivity) getActivity();
        PageName = "用户注册";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page session started in onResume, keeping each start matched by an
        // end.
        MobclickAgent.onPageEnd(PageName);
        StatInterface.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(PageName);
        StatInterface.onResume(getActivity(), PageName);
    }
}
