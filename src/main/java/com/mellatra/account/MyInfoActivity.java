/*
 * Shows and edits the signed-in lawyer's profile, covering personal data, certificate data, head
 * picture and ID card, and submits it for review. onCreate binds cached lawyer and user records
 * into a ViewHolder first, then refreshes them from the server by one of two paths chosen by
 * app.isNewVersion(). The new path loads an API map used for per-field updates, uploads and audit
 * submission. The old path fetches the record and later saves the whole form in one SetInfo call.
 * Row clicks open editors through startActivityForResult using the row's view id as request code,
 * so onActivityResult routes results back by that id. The photo flow runs through choose, crop and
 * upload steps.
 */
package com.mellatra.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Define;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.bll.Config;
import com.mellatra.bll.Lawyer;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.EditDialogActivity;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.SelectColumnActivity;
import com.mellatra.libs.doc.R;
import com.mellatra.model.EConfig;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Base64Coder;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.DateTimeDialog;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TipsToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息管理
 */
public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared prompt dialog reused by ShowTips; its buttons and content are rewritten on each use
     * and it is dismissed in onDestroy.
     */
    private Alert alert;
    /**
     * Path of the full-size image for the current upload. startPhotoZoom sets it from the gallery
     * cursor or the camera file, and doUploadPic reads it to build the large picture.
     */
    private String picfile;
    /**
     * True when the current picture flow is for the head picture, false for the practice
     * certificate. It is also kept in preferences under IsUpFace so it can be restored if the
     * fields were reset while the camera or crop screen was open.
     */
    private boolean isFace;
    private ActionBar actionBar;
    private LoadingDialog loading;
    private MessageHandler messageHandler;

    private EUserInfo userModel;
    private ELawyer lawyerModel;
    /**
     * File name, face.png or cno.png, that the camera writes into the data path. It is null after
     * recreation, so the camera result branch rebuilds it from the saved IsUpFace flag.
     */
    private String IMAGE_FILE_NAME;

    Context context;
    Dialog dialog;
    private Lawyer lawyer;
    /**
     * Endpoints returned by the updateinfo call, keyed by names such as douploadhead, douploadcert
     * and doupdate. It stays empty on the old-version path, so the new-version upload shows a
     * network error when its key is missing.
     */
    private Map<String, Api> apis = new HashMap<String, Api>();
    /**
     * Records whether the last region pick differed from the stored RegionID. Only then is the
     * region text and model changed.
     */
    private boolean _doChange = false;

    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Read from config in onCreate before the ViewHolder is built, because the ViewHolder
     * constructor hides the ID card rows when it is false.
     */
    private boolean needIdCard = false;

    /**
     * Broadcasts a logout to home handlers. It opens the login screen only when exactly one
     * handler is registered under the home key, and it always finishes this screen.
     */
    public void goToLogin() {
        app.SendMessage(Define.HANDLER_HOME, Define.MSG_LOGOUT);
        if (app.getHandler(Define.HANDLER_HOME).length == 1) {
            Intent intent = new Intent(MyInfoActivity.this, LogonActivity.class);
            startActivityForResult(intent, 1005);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.mellatra.lawyer.law.R.layout.account_myinfo);
        if (app.getUserid() < 1) {
            goToLogin();
        } else {
            messageHandler = new MessageHandler(this);
            app.setHandler(Define.HANDLER_HOME, 1235L, messageHandler);
            app.setHashData("UserInfo", "myinfo");
            // A JSONException while reading the config leaves needIdCard false, so the ID card
            // rows stay hidden.
            try {
                EConfig conf = Config.getInstance(this).getItem(app.getConfigKey());
                if (conf != null) {
                    needIdCard = conf.getBoolean("needIdCard");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            actionBar = (ActionBar) findViewById(com.mellatra.lawyer.law.R.id.actionBar1);
            actionBar.setTitle("我的资料");
            actionBar.setHomeAction(new BackAction());
            loading = new LoadingDialog(this);
            alert = Alert.create(this, "温馨提示", "", false);
            context = this;
            holder = new ViewHolder();
            lawyer = Lawyer.getInstance(context);
            DataBind(lawyer.getItem(app.getUserID()));
            DataBind(userinfo.getItem(app.getUserID()));
            // The new path gets the head picture URL from the updateinfo response. The old path
            // builds it from the user id and fetches the record directly.
            if (app.isNewVersion()) InitApi();
            else {
                imageLoader.displayImage(com.mellatra.Config.getUserFaceUrl(app.getUserID()), holder.iv_face, HeadOptions);
                getRemoteItem();
            }
        }

    }

    /**
     * Old-version load: it parses the response into Result, binds both parts and writes each
     * non-null part to the local store. A parse error is only printed and leaves the cached values
     * on screen.
     */
    private void getRemoteItem() {

        RequestParams data = new RequestParams();
        data.put("userid", app.getUserid());
        data.put("method", "getinfo");
        GoTo(new Api("get", com.mellatra.Config.getApi("lawyer")), data,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(Response response, String content) {
                        Log.d(TAG, content);
                        try {
                            Result result = com.mellatra.core.util.JsonUtils.fromJson(content, Result.class);
                            DataBind(result.Lawyer);
                            DataBind(result.UserInfo);
                            if (result.Lawyer != null) {
                                lawyer.Insert(result.Lawyer);
                                app.setLawyerInfo(result.Lawyer);
                            }
                            if (result.UserInfo != null) {
                                userinfo.Insert(result.UserInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * New-version load: on code 200 it keeps the returned API map for later uploads and field
     * updates. It rebinds the user from the userBase object when present and the lawyer from the
     * whole result, saving both locally. The user is bound before the lawyer so the name fallback
     * applies.
     */
    private void InitApi() {
        RequestParams data = new RequestParams();
        data.put("userid", app.getUserid());
        GoToByKey("updateinfo", data, new ResponseHandler() {
            @Override
            public void onSuccess(Response response, String content) {
                if (response.getCode() == 200) {
                    apis.putAll(response.getApis());
                    imageLoader.displayImage(response.getApiUri("headsmallpicture"), holder.iv_face, HeadOptions);
                    try {
                        JSONObject json = new JSONObject(response.getResult());
                        if (!json.isNull("userBase")) {
                            userModel = new EUserInfo(json.getJSONObject("userBase").toString());
                            userinfo.Insert(userModel);
                            DataBind(userModel);
                        }
                        lawyerModel = new ELawyer(response.getResult());
                        lawyer.Insert(lawyerModel);
                        DataBind(lawyerModel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Submits the profile for review only when CheckUserData finds nothing missing. On success it
     * notifies home handlers, whose USERINFO_CHANGE message makes this screen reload through
     * getRemoteItem.
     */
    public void doAuth() {
        if (CheckUserData(false)) {
            RequestParams data = new RequestParams();
            data.put("userid", app.getUserid());
            GoToByKey("dosubmitaudit", data, new ResponseHandler() {
                @Override
                public void onSuccess(Response response, String content) {
                    if (response.getCode() == 200) {
                        showTips(com.mellatra.core.R.drawable.tips_success, response.getMessage());
                        app.SendMessage(Define.HANDLER_HOME, Define.USERINFO_CHANGE);
                    } else {
                        showTips(R.drawable.tips_error, response.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // With missing data, CheckUserData(true) shows a dialog whose left button lets the user
        // leave anyway. So back only finishes directly when the profile is complete.
        if (CheckUserData(true)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate and closes any open dialogs so they do not
        // outlive the window.
        app.removeHashData("UserInfo");
        app.removeHandler(Define.HANDLER_HOME, 1235L);
        if (dialog != null)
            dialog.dismiss();
        if (loading != null)
            loading.dismiss();
        if (alert != null && alert.isShowing())
            alert.dismiss();
        super.onDestroy();
    }

    /**
     * Created in onCreate before the first DataBind call; every bind and click path dereferences
     * it.
     */
    ViewHolder holder;

    /**
     * Copies the lawyer record into the views and sets edit locks from the Status bit flags, where
     * bit 4 means approved. A null model changes nothing, so a null server part keeps the current
     * display.
     */
    private void DataBind(ELawyer model) {
        if (model != null) {
            lawyerModel = model;
            holder.tv_realName.setText(Helper.removeLawyerTitle(model.FullName));
            holder.tv_cno.setText(model.CertificateNo);
            holder.tv_orgName.setText(model.Organization);
            if (model.LawyerLevel > 0)
                holder.tv_kind.setText(lawyer.getLawyerType(model.LawyerLevel));
            if (model.WorkAge > 0)
                holder.tv_workAge.setText(lawyer.getWorkAge(model.WorkAge));
            holder.tv_column.setText(lawyer.getColumnNames(model.ColumnIds, ""));
            holder.tv_important_case.setText(model.ImportantCase);
            // Replaces the listener the ViewHolder set on the submit button, so the button runs
            // review submission on the new path and a full save on the old path.
            holder.btn_submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (app.isNewVersion()) {
                        doAuth();
                    } else doSave();
                }
            });
            if (!TextUtils.isEmpty(model.CertificatePicUrl))
                holder.tv_cno_up.setText("已上传");
            if (!TextUtils.isEmpty(model.IDCardPicUrl) && !TextUtils.isEmpty(model.IDCardBackPicUrl))
                holder.tv_sfz_up.setText("已上传");
            holder.tv_sfz.setText(model.IDCard);
            // (Status | 4) == Status tests bit 4. For example, Status 6 passes because 6 | 4 = 6,
            // while Status 2 fails because 2 | 4 = 6. Once approved, rows already holding a value
            // lose their click listener, so those values can no longer be edited here.
            if ((model.Status | 4) == model.Status) {
                holder.tv_tip.setText("(审核通过,此项资料不可修改)");
                if (!TextUtils.isEmpty(model.CertificateNo)) {
                    holder.rl_cno.setOnClickListener(null);
                    holder.rl_cno_up.setOnClickListener(null);
                    holder.rl_cno_up.setClickable(false);
                    holder.rl_cno.setClickable(false);
                }
                if (!TextUtils.isEmpty(model.FullName)) {
                    holder.rl_realName.setOnClickListener(null);
                    holder.rl_realName.setClickable(false);
                }
                if (!TextUtils.isEmpty(model.Organization)) {
                    holder.rl_orgName.setOnClickListener(null);
                    holder.rl_orgName.setClickable(false);
                }
                holder.rl_gender.setOnClickListener(null);
                holder.rl_gender.setClickable(false);
                if (!app.isNewVersion()) {
                    // Removing the action before adding it keeps repeated binds from stacking
                    // duplicate action bar buttons.
                    actionBar.removeAction(submitAction);
                    actionBar.addAction(submitAction);
                    holder.btn_submit.setText(com.mellatra.lawyer.law.R.string.submit);
                } else holder.btn_submit.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(model.IDCard)) {
                    holder.rl_sfz.setOnClickListener(null);
                    holder.rl_sfz.setClickable(false);
                }
                if (!TextUtils.isEmpty(model.IDCardBackPicUrl) && !TextUtils.isEmpty(model.IDCardPicUrl)) {
                    holder.rl_sfz_up.setOnClickListener(null);
                    holder.rl_sfz_up.setClickable(false);
                }
                actionBar.removeAction(authAction);
            } else {
                // Not approved: any submit action is replaced by the review action, also removed
                // first to avoid duplicates.
                actionBar.removeAction(submitAction);
                actionBar.removeAction(authAction);
                actionBar.addAction(authAction);
                holder.btn_submit.setText(com.mellatra.core.R.string.submit_audit);
            }
            holder.tv_description.setText(model.Description);
            if (!TextUtils.isEmpty(model.RegionName))
                holder.tv_area.setText(model.RegionName);
            // Bit 2 overwrites the audit remark with a wait-for-review note in the model itself.
            // The remark row is shown only when the approved bit is clear.
            if ((model.Status | 2) == model.Status) {
                model.AuditRemark = "请等待审核";
            }
            if (!TextUtils.isEmpty(model.AuditRemark) && (model.Status | 4) != model.Status) {
                holder.tv_msg.setText(model.AuditRemark);
                holder.rl_msg.setVisibility(View.VISIBLE);
            } else {
                holder.rl_msg.setVisibility(View.GONE);
            }
            holder.tv_status.setText(getStatusText(model.Status));
        }
    }

    /**
     * Maps Status bits to a label, checking bit 4, then 1, then 2, then 8, and the first match
     * wins. For example, Status 6 yields approved and Status 3 yields incomplete. A status with
     * none of these bits, such as 0, yields "-".
     */
    private String getStatusText(int status) {
        return ((status | 4) == status) ? "审核通过" :
                ((status | 1) == status ? "资料未完善" :
                        ((status | 2) == status ? "待审核" :
                                ((status | 8) == status ? "审核未通过" : "-")));
    }

    /**
     * With a null model it only guarantees userModel is non-null, because edit handlers such as
     * gender and birthday write to it directly. A RegionID of 0 leaves the area text from the
     * lawyer record in place.
     */
    private void DataBind(EUserInfo model) {
        if (model == null) {
            if (userModel == null)
                userModel = new EUserInfo();
        } else {
            userModel = model;
            holder.tv_userid.setText(String.valueOf(userinfo.getUserID(model)));
            if (model.Birthday != null)
                holder.tv_birthday.setText(TimeHelper.toString(model.Birthday, "yyyy-MM"));
            holder.tv_gender.setText(model.getGender());
            if (model.RegionID > 0)
                holder.tv_area.setText(model.Province + " " + model.City);
            if (lawyerModel != null && TextUtils.isEmpty(lawyerModel.FullName))
                lawyerModel.FullName = model.RealName;
        }
    }

    // 选择头像或执业证图片
    private void doSelPic(boolean face, String fileName) {
        // The flag is persisted with commit so onActivityResult and doUploadPic can recover it if
        // the fields were lost while another app was in front.
        isFace = face;
        default_shp.edit().putBoolean("IsUpFace", isFace).commit();
        IMAGE_FILE_NAME = fileName;
        new AlertDialog.Builder(this)
                .setTitle(isFace ? getString(com.mellatra.lawyer.law.R.string.user_setface) : "上传执业证")
                .setItems(
                        getResources().getStringArray(com.mellatra.lawyer.law.R.array.user_selpic_values),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                dialog.dismiss();
                                Intent intent;
                                switch (index) {
                                    case 0: // 从相册选择
                                        intent = new Intent(Intent.ACTION_PICK,
                                                null);
                                        // Gallery pick returns a content URI that onActivityResult
                                        // hands to startPhotoZoom.
                                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                        startActivityForResult(intent, Define.IMAGE_REQUEST_CODE);
                                        break;
                                    case 1: // 拍照
                                        try {
                                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // Any old file is deleted first so the exists check in
                                            // the camera result branch only succeeds when the
                                            // camera has actually written a new photo.
                                            File file = new File(Fetch.getDataPath(MyInfoActivity.this, null), IMAGE_FILE_NAME);
                                            file.delete();
                                            Uri uri = Uri.fromFile(file);
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                            startActivityForResult(intent, Define.CAMERA_REQUEST_CODE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            showTips(R.drawable.tips_error, "打开摄像头失败，请确认您的摄像头是否被其他应用打开.");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                }).show();
    }

    /**
     * Reads the cropped thumbnail from the "data" extra, which is present because the crop intent
     * asks for return-data. It saves a copy under the user's folder and returns JPEG bytes at
     * quality 80, or null when no bitmap came back.
     */
    private byte[] getImageToView(Intent data) {
        byte[] bs = null;
        Bundle extras = data.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            if (photo != null) {
                storeInSD(photo);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                bs = stream.toByteArray();
            }
        }
        return bs;
    }

    /**
     * Writes the bitmap as JPEG at quality 50 to users/<userid>/<IMAGE_FILE_NAME>, making the user
     * folder first. Write errors are only printed.
     */
    private void storeInSD(Bitmap bitmap) {
        Fetch.MkUserDir(this, app.getUserID());
        File imageFile = new File(Fetch.getDataPath(this, "users"), app.getUserID() + "/" + IMAGE_FILE_NAME);
        try {
            imageFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the file path for the large upload before cropping. A content URI is looked up
     * through MediaStore's DATA column, and a null path results if the row or column is missing. A
     * null cursor, as with a file URI from the camera, falls back to the camera file. The head
     * picture is cropped 1:1 to 100 dp square; certificates keep a free aspect ratio.
     */
    public void startPhotoZoom(Uri uri) {
        if (uri != null) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picfile = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null; // 获取照片路径
                cursor.close();
            } else {
                picfile = new File(Fetch.getDataPath(this, null), IMAGE_FILE_NAME).toString();
            }

            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            if (isFace) {
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
            }
            intent.putExtra("outputX", Fetch.dip2px(this, 100));
            intent.putExtra("outputY", Fetch.dip2px(this, 100));
            intent.putExtra("return-data", true);
            startActivityForResult(intent, Define.RESULT_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The three image codes chain together: gallery or camera leads to crop, and crop leads to
        // upload. The ID card code reloads only the two picture URLs from the local store. All
        // other codes are row view ids used in onClick and go to doUpdate.
        switch (requestCode) {
            case Define.IMAGE_REQUEST_CODE:// 相册选择
                if (data != null) {
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                }
                break;
            case Define.CAMERA_REQUEST_CODE:// 拍照
                try {
                    // A null name means the fields were reset while the camera ran. The preference
                    // flag picks face.png or cno.png, matching the names passed to doSelPic.
                    if (IMAGE_FILE_NAME == null) {
                        isFace = default_shp.getBoolean("IsUpFace", false);
                        IMAGE_FILE_NAME = isFace ? "face.png" : "cno.png";
                    }
                    File tempFile = new File(Fetch.getDataPath(this, null), IMAGE_FILE_NAME);
                    if (tempFile.exists()) {
                        startPhotoZoom(Uri.fromFile(tempFile));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage("保存文件失败,可能是您的手机内存不足.");
                }
                break;
            case Define.RESULT_REQUEST_CODE:
                if (data != null)
                    doUploadPic(getImageToView(data));
                break;
            case com.mellatra.lawyer.law.R.id.rl_sfz_up:
                if (resultCode == RESULT_OK) {
                    ELawyer law = lawyer.getItem(app.getUserID());
                    if (law != null) {
                        lawyerModel.IDCardBackPicUrl = law.IDCardBackPicUrl;
                        lawyerModel.IDCardPicUrl = law.IDCardPicUrl;
                        DataBind(lawyerModel);
                    }
                }
                break;
            default:
                if (data != null) doUpdate(requestCode, data);
                break;
        }
    }

    /**
     * New-version upload: it sends both pictures to the endpoint the API map gives for the head
     * picture or the certificate. The reply is handled by uploadFaceHandler or uploadCertHandler.
     */
    private void doUploadPic(String BigPicture, String SmallPicture) {
        RequestParams data = new RequestParams();
        data.put("userid", app.getUserid());
        data.put("BigPicture", BigPicture);
        data.put("SmallPicture", SmallPicture);
        String key;
        if (isFace) key = "douploadhead";
        else key = "douploadcert";
        Api api = apis.get(key);
        if (api == null) {
            showTips(R.drawable.tips_error, getString(R.string.network_connection_failure));
        } else if (isFace) GoTo(api.getUri(), data, api.getMethod(), uploadFaceHandler);
        else GoTo(api.getUri(), data, api.getMethod(), uploadCertHandler);
    }

    /**
     * Builds the two upload strings: the small picture is the Base64 of the cropped bytes, and the
     * big one comes from the file at picfile. Any failure leaves a string empty. The upload
     * happens only when at least one string is non-empty. When picfile is unknown, it falls back
     * to face.png or cno.png from the saved flag.
     */
    private void doUploadPic(final byte[] bytes) {
        if (picfile == null) {
            try {
                isFace = default_shp.getBoolean("IsUpFace", false);
                if (isFace)
                    picfile = new File(Fetch.getDataPath(this, null), "face.png").toString();
                else
                    picfile = new File(Fetch.getDataPath(this, null), "cno.png").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String BigPicture = "";
        String SmallPicture = "";
        if (bytes != null) {
            SmallPicture = new String(Base64Coder.encodeLines(bytes));
        }
        try {
            BigPicture = DrawingHelper.BitmapToString(picfile);
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(BigPicture) || !TextUtils.isEmpty(SmallPicture)) {
            if (app.isNewVersion())
                doUploadPic(BigPicture, SmallPicture);
            else {
                // Old-version upload posts to the UpPicture method with kind 1 for the head
                // picture and 2 for the certificate.
                com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
                params.put("BigPicture", BigPicture);
                params.put("SmallPicture", SmallPicture);
                params.put("userid", app.getUserID());
                params.put("kind", isFace ? 1 : 2);
                HttpHelper.doInvoke(com.mellatra.Config.getApiUrl() + "Lawyer", "UpPicture", true, "", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        loading.setlayoutId(R.layout.tips_loading_small);
                        loading.setText(isFace ? "正在上传头像..." : "正在上传执业证...");
                        loading.show();
                    }

                    @Override
                    public void onFailure(int code, Header[] headers,
                                          byte[] content, Throwable e) {
                        try {
                            if (loading != null)
                                loading.dismiss();
                            Alert alert = Alert.create(MyInfoActivity.this, "网络异常", "建议确认网络通畅后重试", false, new Alert.OnClickListener() {

                                @Override
                                public void onLeftClick(Alert sender, View v) {
                                    sender.dismiss();
                                    // Retry reuses the same cropped bytes, so the user does not
                                    // have to pick and crop again.
                                    doUploadPic(bytes);
                                }

                                @Override
                                public void onRightClick(Alert sender, View v) {
                                    sender.dismiss();
                                }
                            });
                            alert.setLeftButtonText("重试");
                            alert.show();

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                    }

                    @Override
                    public void onSuccess(int code, Header[] headers,
                                          byte[] content) {
                        loading.dismiss();
                        String res = new String(content);
                        Fetch.Debug(TAG, res);
                        EMessage msg = null;
                        try {
                            msg = new EMessage(new JSONObject(res));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (msg != null) {
                            if (msg.Code == 200) {
                                if (isFace) {
                                    // Both image caches are cleared because the head picture URL
                                    // is built from the user id and does not change. Without this
                                    // the old picture would still show.
                                    imageLoader.clearDiskCache();
                                    imageLoader.clearMemoryCache();
                                    imageLoader.displayImage(
                                            com.mellatra.Config.getUserFaceUrl(app.getUserID()),
                                            holder.iv_face, HeadOptions);
                                    userModel.UserFace = msg.Data;
                                    userinfo.Update(userModel, "", "UserFace", "");
                                } else {
                                    lawyerModel.CertificatePicUrl = msg.Data;
                                    lawyer.Update(lawyerModel, "", "CertificatePicUrl", "");
                                    holder.tv_cno_up.setText(TextUtils.isEmpty(lawyerModel.CertificatePicUrl) ? "未上传" : "已上传");
                                }
                            }
                            TipsToast.makeText_2(MyInfoActivity.this, msg.Message, 0).setIcon((msg.Code == 200 ? com.mellatra.lawyer.law.R.drawable.icon_ok_white_72 : com.mellatra.lawyer.law.R.drawable.icon_error_white_72)).show();
                        }
                    }

                });
            }
        }
    }

    /**
     * On success it stores the returned certificate URL locally and shows uploaded or not uploaded
     * based on whether that URL is empty.
     */
    private ResponseHandler uploadCertHandler = new ResponseHandler() {
        @Override
        public void onSuccess(Response response, String content) {
            if (response.getCode() == 200) {
                try {
                    JSONObject json = new JSONObject(response.getResult());
                    lawyerModel.CertificatePicUrl = JsonUtils.getString(json, "certificatePicUrl");
                    lawyer.Update(lawyerModel, "", "CertificatePicUrl", "");
                    holder.tv_cno_up.setText(TextUtils.isEmpty(lawyerModel.CertificatePicUrl) ? "未上传" : "已上传");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else showTips(R.drawable.tips_error, response.getMessage());
        }
    };
    /**
     * On success it clears the caches, shows the returned small picture and saves the new face
     * value. It also notifies home handlers so other screens refresh.
     */
    private ResponseHandler uploadFaceHandler = new ResponseHandler() {
        @Override
        public void onSuccess(Response response, String content) {
            if (response.getCode() == 200) {
                try {
                    JSONObject json = new JSONObject(response.getResult());
                    imageLoader.clearDiskCache();
                    imageLoader.clearMemoryCache();
                    imageLoader.displayImage(
                            httpUtils.DeUri(JsonUtils.getString(json, "smallpicture")),
                            holder.iv_face, HeadOptions);
                    userModel.UserFace = JsonUtils.getString(json, "userFace");
                    userinfo.Update(userModel, "", "UserFace", "");
                    app.SendMessage(Define.HANDLER_HOME, Define.USERINFO_CHANGE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else showTips(R.drawable.tips_error, response.getMessage());
        }
    };
    /**
     * Created as a field so DataBind can remove and re-add the same instance.
     */
    private AuthAction authAction = new MyInfoActivity.AuthAction();

    /**
     * Collects a prompt for each missing required field and returns true only when the list is
     * empty. For example, an empty FullName and RegionID 0 give two lines joined by a line break,
     * show the dialog and return false. Certificate fields are checked only while the approved bit
     * is clear; ID card fields only when needIdCard is set; columns only on the old path. A null
     * lawyerModel passes.
     */
    public boolean CheckUserData(boolean isclose) {
        List<String> msg = new ArrayList<String>();
        String tmp1 = "请填写您的<font color=\"#ff8800\">%1$s</font>";
        String tmp2 = "请上传您的<font color=\"#ff8800\">%1$s</font>";
        if (lawyerModel != null) {
            if ((lawyerModel.Status | 4) != lawyerModel.Status) {
                if (TextUtils.isEmpty(lawyerModel.FullName)) {
                    msg.add(String.format(tmp1, "持证人"));
                }
                if (TextUtils.isEmpty(lawyerModel.CertificateNo)) {
                    msg.add(String.format(tmp1, "执业证号"));
                }
                if (TextUtils.isEmpty(lawyerModel.Organization)) {
                    msg.add(String.format(tmp1, "执业机构"));
                }
                if (TextUtils.isEmpty(lawyerModel.CertificatePicUrl)) {
                    msg.add(String.format(tmp2, "执业证书"));
                }
            }
            if (needIdCard) {
                if (TextUtils.isEmpty(lawyerModel.IDCard)) {
                    msg.add(String.format(tmp1, "身份证号码"));
                }
                if (TextUtils.isEmpty(lawyerModel.IDCardPicUrl) || TextUtils.isEmpty(lawyerModel.IDCardBackPicUrl)) {
                    msg.add(String.format(tmp2, "身份证照片"));
                }
            }
            if (lawyerModel.LawyerLevel < 1) {
                msg.add(String.format(tmp1, "律师类型"));
            }
            if (lawyerModel.WorkAge < 1) {
                msg.add(String.format(tmp1, "执业年限"));
            }
            if (!app.isNewVersion() && TextUtils.isEmpty(lawyerModel.ColumnIds)) {
                msg.add(String.format(tmp1, "专业方向"));
            }
            if (lawyerModel.RegionID < 1) {
                msg.add(String.format(tmp1, "所属地区"));
            }
        }
        if (msg.size() > 0) {
            ShowTips(TextUtils.join("<br />", msg.toArray()), isclose);
        }
        // The same list decides both the dialog and the result, so any check added here blocks
        // saving, review submission and leaving the screen.
        return msg.size() < 1;
    }

    /**
     * The content is HTML so field names can be coloured. With isclose, the left button leaves the
     * screen and the right button stays; otherwise only a confirm button is shown and the right
     * button is cleared. Nothing happens while the dialog is already showing.
     */
    public void ShowTips(String content, boolean isclose) {
        if (alert == null || !alert.isShowing()) {
            alert.setContent(Html.fromHtml(content));
            if (isclose) {
                alert.setLeftButtonText("以后再说");
                alert.setLeftButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                        finish();
                    }
                });

                alert.setRightButtonText("继续完善");
                alert.setRightButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
            } else {
                alert.setLeftButtonText("确 定");
                alert.setLeftButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.dismiss();
                    }
                });
                alert.setRightButtonOnClickListener(null);
                alert.setRightButtonText(null);
            }
            alert.show();
        }
    }

    /**
     * Old-version full save: it copies the listed fields from lawyerModel into request parameters.
     * It then overwrites Gender, RegionID, RealName and Birthday from userModel, whose RealName is
     * first synced to FullName. _Fields tells the server which fields are included.
     */
    private void doSave() {
        if (CheckUserData(false)) {
            com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
            String Fields = "RegionID,Gender,Birthday,FullName,CertificateNo,Organization,LawyerLevel,WorkAge,ColumnIds,ImportantCase,RealName,Description,IDCard";
            try {
                // If reflection fails, params stays the empty set created above and only the user
                // fields added below are sent.
                params = HttpHelper.toRequestParams(lawyerModel, Fields);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            userModel.RealName = lawyerModel.FullName;
            params.put("Gender", userModel.Gender);
            params.put("RegionID", userModel.RegionID);
            params.put("RealName", userModel.RealName);
            params.put("Birthday", TimeHelper.toString(userModel.Birthday, "yyyy-MM-dd"));
            params.put("_Fields", Fields);
            params.put("userid", app.getUserID());
            Fetch.Debug(TAG, params.toString());
            HttpHelper.doInvoke(com.mellatra.Config.getApiUrl() + "Lawyer", "SetInfo", true, "", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    loading.setlayoutId(R.layout.tips_loading_small);
                    loading.setText("正在保存资料...");
                    loading.show();
                }

                @Override
                public void onFailure(int code, Header[] headers, byte[] content,
                                      Throwable e) {
                    if (loading != null)
                        loading.dismiss();
                }

                @Override
                public void onSuccess(int code, Header[] headers, byte[] content) {
                    loading.dismiss();
                    String res = new String(content);
                    EMessage msg = null;
                    try {
                        msg = new EMessage(new JSONObject(res));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (msg != null) {
                        if (msg.Code == 200) {
                            // A positive SubCode becomes the new Status. Rebinding then refreshes
                            // the labels and edit locks, for example locking rows when the
                            // approved bit is set.
                            if (msg.SubCode > 0) {
                                lawyerModel.Status = msg.SubCode;
                            }
                            lawyer.Update(lawyerModel, "", "", "");
                            app.setLawyerInfo(lawyerModel);
                            userinfo.Update(userModel, "", "", "");
                            app.SendMessage(Define.HANDLER_HOME, Define.USERINFO_CHANGE);
                            setResult(Define.USERINFO_CHANGE);
                            DataBind(lawyerModel);
                            showSuccess(msg.Message);
                        } else {
                            showError(msg.Message);
                        }
                    }
                }

            });
        }
    }

    /**
     * 修改单个资料
     */
    private void doUpdate(String field, Object value) {
        if (app.isNewVersion()) {
            RequestParams data = new RequestParams();
            data.put("userid", app.getUserid());
            data.put("field", field);
            data.put("value", value);
            httpUtils.get(apis.get("doupdate"), data, new ResponseHandler() {
            });
        }
    }

    /**
     * 资料发生修改
     */
    private void doUpdate(int id, Intent data) {
        String StrValue = "";
        if (data != null)
            StrValue = data.getStringExtra("StrValue");
        try {
            switch (id) {
                case com.mellatra.lawyer.law.R.id.rl_realName:
                    holder.tv_realName.setText(StrValue);
                    lawyerModel.FullName = StrValue;
                    userModel.RealName = StrValue;
                    doUpdate("realName", StrValue);
                    break;
                case com.mellatra.lawyer.law.R.id.rl_orgName:
                    holder.tv_orgName.setText(StrValue);
                    lawyerModel.Organization = StrValue;
                    doUpdate("organization", StrValue);
                    break;
                case com.mellatra.lawyer.law.R.id.rl_cno:
                    holder.tv_cno.setText(StrValue);
                    lawyerModel.CertificateNo = StrValue;
                    doUpdate("certificateNo", StrValue);
                    break;
                case com.mellatra.lawyer.law.R.id.rl_sfz:
                    holder.tv_sfz.setText(StrValue);
                    lawyerModel.IDCard = StrValue;
                    doUpdate("IDCard", StrValue);
                    break;
                case com.mellatra.lawyer.law.R.id.rl_area:
                    // The region picker returns RegionID and Name. Province is cleared because the
                    // picked name is shown alone.
                    _doChange = userModel.RegionID != data.getIntExtra("RegionID", 0);
                    if (_doChange) {
                        holder.tv_area.setText(data.getStringExtra("Name"));
                        userModel.RegionID = data.getIntExtra("RegionID", 0);
                        userModel.City = data.getStringExtra("Name");
                        userModel.Province = "";
                        lawyerModel.RegionID = userModel.RegionID;
                        doUpdate("region", userModel.RegionID);
                    }
                    // 无 break，继续执行专业方向的处理
                case com.mellatra.lawyer.law.R.id.rl_column:
                    // The column picker returns a map whose keys are the selected ids. For
                    // example, keys 3 and 7 become "3,7", and the names are shown joined with 、.
                    Serializable s = data.getSerializableExtra("SelectValue");
                    if (s != null) {
                        @SuppressWarnings("unchecked")
                        Map<Integer, String> values = (Map<Integer, String>) s;
                        List<String> list = new ArrayList<String>();
                        for (@SuppressWarnings("rawtypes")
                             Map.Entry entry : values.entrySet()) {
                            list.add(String.valueOf(entry.getKey()));
                        }
                        lawyerModel.ColumnIds = TextUtils.join(",", list.toArray());
                        holder.tv_column.setText(lawyer.getColumnNames(
                                lawyerModel.ColumnIds, "、"));
                        doUpdate("columnIds", lawyerModel.ColumnIds);
                    }
                    break;
                case com.mellatra.lawyer.law.R.id.rl_kind:
                    // A missing extra gives 0, which leaves the label unchanged but is still
                    // stored and sent.
                    lawyerModel.LawyerLevel = data.getIntExtra("LawyerLevel", 0);
                    if (lawyerModel.LawyerLevel > 0)
                        holder.tv_kind.setText(lawyer.getLawyerType(lawyerModel.LawyerLevel));
                    doUpdate("kind", lawyerModel.LawyerLevel);
                    break;
                case com.mellatra.lawyer.law.R.id.rl_workAge:
                    lawyerModel.WorkAge = data.getIntExtra("WorkAge", 0);
                    if (lawyerModel.WorkAge > 0)
                        holder.tv_workAge.setText(lawyer.getWorkAge(lawyerModel.WorkAge));
                    doUpdate("workAge", lawyerModel.WorkAge);
                    break;
                case com.mellatra.lawyer.law.R.id.rl_important_case:
                    holder.tv_important_case.setText(StrValue);
                    lawyerModel.ImportantCase = StrValue;
                    doUpdate("importantCase", StrValue);
                    break;
                case com.mellatra.lawyer.law.R.id.rl_description:
                    holder.tv_description.setText(StrValue);
                    lawyerModel.Description = StrValue;
                    doUpdate("description", StrValue);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onClick(View v) {
        Intent intent;
        if (lawyerModel == null) {
            lawyerModel = new ELawyer();
        }
        intent = new Intent(this, EditDialogActivity.class);
        String title = getString(com.mellatra.lawyer.law.R.string.text_edit), prompt = "";
        String StrValue = "", ImagePrompt = "", ImagePath = "", ImageFileName = "", EditPrompt = "", Pattern = "", PatternPrompt = "";
        boolean Require = false;
        String RequirePrompt = "";
        int _type = 0;
        final int _id = v.getId();
        switch (v.getId()) {
            case com.mellatra.lawyer.law.R.id.btn_logout:
                app.Logout(0);
                goToLogin();
                return;
            case com.mellatra.lawyer.law.R.id.rl_birthday:
                intent = null;
                final DateTimeDialog dialog = new DateTimeDialog(this);
                dialog.setTitile("设置出生年月");
                // With no stored birthday, the dialog opens on the current date.
                dialog.setDate(userModel.Birthday == null ? TimeHelper.getDate() : userModel.Birthday, 6);
                dialog.setLeftButtonText("确定");
                dialog.setRightButtonText("取消");
                dialog.setLeftButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        userModel.Birthday = dialog.getTime();
                        holder.tv_birthday.setText(TimeHelper.toString(
                                dialog.getTime(), "yyyy-MM"));
                        dialog.dismiss();
                        doUpdate("birthday", TimeHelper.toString(dialog.getTime(), "yyyy-MM-dd"));
                    }
                });
                dialog.setRightButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case com.mellatra.lawyer.law.R.id.rl_important_case:
                title = "重点客户";
                StrValue = lawyerModel.ImportantCase;
                EditPrompt = "请填写您的重点客户";
                break;
            case com.mellatra.lawyer.law.R.id.rl_face:
                intent = null;
                doSelPic(true, "face.png");
                break;
            case com.mellatra.lawyer.law.R.id.rl_gender: {
                intent = null;
                final Alert d = Alert.create(context, getString(com.mellatra.lawyer.law.R.string.user_gender), "请设置您的性别", false);
                // Preselects the stored Gender as the radio index. On confirm the new index is
                // stored, and getGenderValue() supplies the value sent to the server.
                d.setSingleChoiceItems(userModel == null ? 0 : userModel
                        .Gender, new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup arg0, int arg1) {

                    }
                }, getResources().getStringArray(com.mellatra.lawyer.law.R.array.user_gender_values));
                d.setRightButtonText("确定");
                d.setRightButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra("Gender", d.getRadioSelectID());
                        userModel.Gender = d.getRadioSelectID();
                        holder.tv_gender.setText(userModel.getGender());
                        doUpdate("gender", userModel.getGenderValue());
                        d.dismiss();
                    }
                });
                d.show();
                break;
            }
            case com.mellatra.lawyer.law.R.id.rl_cno_up:
                intent = null;
                doSelPic(false, "cno.png");
                break;
            case com.mellatra.lawyer.law.R.id.rl_sfz:
                title = "身份证号码";
                StrValue = lawyerModel.IDCard;
                EditPrompt = "请填写身份证号码";
                prompt = EditPrompt;
                Require = true;
                RequirePrompt = "身份证号码不能为空";
                break;
            case com.mellatra.lawyer.law.R.id.rl_sfz_up:
                // The ID card screen has its own request code; on RESULT_OK onActivityResult
                // reloads the picture URLs from the local store.
                intent = new Intent(this, IDCardActivity.class);
                startActivityForResult(intent, com.mellatra.lawyer.law.R.id.rl_sfz_up);
                return;
            case com.mellatra.lawyer.law.R.id.rl_realName:
                title = "持证人姓名";
                StrValue = lawyerModel.FullName;
                EditPrompt = "请填写执业证持证人姓名";
                prompt = EditPrompt;
                Require = true;
                RequirePrompt = "持证人姓名不能为空";
                break;
            case com.mellatra.lawyer.law.R.id.rl_orgName:
                title = "执业机构";
                StrValue = lawyerModel.Organization;
                EditPrompt = "请填写执业机构";
                prompt = EditPrompt;
                Require = true;
                RequirePrompt = "执业机构不能为空";
                break;
            case com.mellatra.lawyer.law.R.id.rl_cno:
                title = "执业证号";
                StrValue = lawyerModel.CertificateNo;
                EditPrompt = "请填写执业证号";
                prompt = EditPrompt;
                Require = true;
                RequirePrompt = "执业证号不能为空";
                break;
            case com.mellatra.lawyer.law.R.id.rl_area:
                intent = new Intent(this, SelectCityListActivity.class);
                break;
            case com.mellatra.lawyer.law.R.id.rl_column:
                intent = new Intent(this, SelectColumnActivity.class);
                intent.putExtra("showcb", true);
                Map<Integer, String> map = new HashMap<Integer, String>();
                // Converts the stored comma list into the map the picker expects. For example,
                // "3,7" becomes keys 3 and 7. Empty pieces, such as the single "" from an empty
                // list, are skipped. The picker allows at most 5 choices.
                for (String columnId : lawyerModel.ColumnIds.split(",")) {
                    if (columnId != null && !TextUtils.isEmpty(columnId)) {
                        map.put(Integer.valueOf(columnId), "");
                        Fetch.Debug(TAG, columnId);
                    }
                }
                intent.putExtra("SelectValue", (Serializable) map);
                intent.putExtra("MaxSelect", 5);
                break;
            case com.mellatra.lawyer.law.R.id.rl_description:
                title = "个人简介";
                StrValue = lawyerModel.Description;
                EditPrompt = "请填写4000字以内的个人简介";
                break;
            case com.mellatra.lawyer.law.R.id.rl_kind: {
                intent = null;
                final Alert d = Alert.create(this, getString(com.mellatra.lawyer.law.R.string.law_user_type), "请选择您的律师类型", false);
                // Levels are 1-based and radio indexes 0-based. For example, level 3 preselects
                // index 2, and choosing index 4 stores level 5. The first two options are hidden
                // after the list is built, so only level 3 and above can be picked.
                d.setSingleChoiceItems(lawyerModel.LawyerLevel - 1, new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup arg0, int arg1) {

                    }
                }, getResources().getStringArray(com.mellatra.lawyer.law.R.array.law_user_type_values));
                d.setRightButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra("LawyerLevel", d.getRadioSelectID() + 1);
                        doUpdate(_id, data);
                        d.dismiss();
                    }
                });
                RadioGroup rg = (RadioGroup) d.holder.dialog_content_view.getChildAt(0);
                rg.getChildAt(0).setVisibility(View.GONE);
                rg.getChildAt(1).setVisibility(View.GONE);
                d.setRightButtonText("确定");
                d.show();
                break;
            }
            case com.mellatra.lawyer.law.R.id.rl_workAge: {
                intent = null;
                List<String> _list = TextHelper.getStringList(this, com.mellatra.lawyer.law.R.array.law_user_workage_values);
                final Alert d = Alert.create(this, getString(com.mellatra.lawyer.law.R.string.law_user_workage), "请选择您的执业年限", false);
                // Same 1-based to 0-based offset as the lawyer type. A WorkAge of 0 gives index
                // -1, so nothing is preselected.
                d.setSingleChoiceItems(lawyerModel.WorkAge - 1, new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup arg0, int arg1) {

                    }
                }, _list.toArray(new String[_list.size()]));
                d.setRightButtonText("确定");
                d.setRightButtonOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra("WorkAge", d.getRadioSelectID() + 1);
                        doUpdate(_id, data);
                        d.dismiss();
                    }
                });
                d.show();
                break;
            }
            default:
                break;
        }
        // Every editor launch carries the full set of extras, using the defaults declared above
        // for fields a case did not set.
        if (intent != null) {
            try {
                ImagePath = Fetch.getDataPath(this, "users/" + app.getUserID()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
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
            startActivityForResult(intent, v.getId());
        }

    }

    /**
     * 申请认证
     */
    public class AuthAction extends ActionBar.AbstractAction {

        public AuthAction() {
            super(0, com.mellatra.core.R.string.submit_audit);
        }

        @Override
        public void performAction(View view) {
            if (app.isNewVersion()) {
                doAuth();
            } else doSave();
        }

    }

    public class BackAction extends ActionBar.AbstractAction {

        public BackAction() {
            super(R.drawable.arrow_left);
        }

        @Override
        public void performAction(View view) {
            // Leaves only when nothing is missing. When the profile is approved and exactly one
            // home handler is registered, it also brings up MainActivity with NEW_TASK and
            // CLEAR_TOP before finishing.
            if (CheckUserData(true)) {
                if (lawyerModel != null
                        && (lawyerModel.Status | 4) == lawyerModel.Status) {
                    if (app.getHandler(Define.HANDLER_HOME).length == 1) {
                        Intent intent = new Intent(MyInfoActivity.this, MainActivity.class);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
                finish();
            }
        }

    }

    /**
     * Added to the action bar by DataBind only on the old path once the approved bit is set; it
     * always runs a full save.
     */
    public class SubmitAction extends ActionBar.AbstractAction {

        public SubmitAction() {
            super(0, com.mellatra.lawyer.law.R.string.submit);
        }

        @Override
        public void performAction(View view) {
            doSave();
        }

    }

    /**
     * Target type for parsing the getinfo reply; its field names must match the keys of the
     * response JSON.
     */
    class Result {
        private ELawyer Lawyer;
        private EUserInfo UserInfo;
    }

    private SubmitAction submitAction = new SubmitAction();

    class ViewHolder {
        private Button btn_logout;
        private TextView tv_userid, tv_status, tv_tip, tv_msg;
        private View rl_msg;
        private TextView tv_realName, tv_orgName, tv_area, tv_cno_up, tv_kind, tv_workAge, tv_column, tv_gender, tv_birthday, tv_important_case;
        private TextView tv_cno;
        private TextView tv_description;
        private ImageView iv_face;
        private Button btn_submit;
        private View rl_face, rl_realName, rl_orgName, rl_cno_up, rl_area, rl_kind, rl_workAge, rl_column, rl_gender, rl_important_case, rl_cno, rl_birthday, rl_sfz, rl_sfz_up, rl_description;
        private TextView tv_sfz, tv_sfz_up;

        /**
         * Must run after setContentView and after needIdCard is read. This activity is the click
         * handler for every row. DataBind later replaces the submit button's listener and removes
         * listeners from locked rows.
         */
        public ViewHolder() {
            rl_sfz = findViewById(com.mellatra.lawyer.law.R.id.rl_sfz);
            rl_sfz_up = findViewById(com.mellatra.lawyer.law.R.id.rl_sfz_up);
            if (!needIdCard) {
                rl_sfz.setVisibility(View.GONE);
                rl_sfz_up.setVisibility(View.GONE);
            }
            btn_logout = (Button) findViewById(com.mellatra.lawyer.law.R.id.btn_logout);
            btn_logout.setOnClickListener(MyInfoActivity.this);
            tv_userid = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_userid);
            tv_sfz = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_sfz);
            tv_sfz_up = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_sfz_up);

            tv_status = (TextView) findViewById(R.id.tv_status);
            tv_msg = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_msg);
            rl_msg = findViewById(com.mellatra.lawyer.law.R.id.rl_msg);

            tv_realName = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_realName);
            tv_tip = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_tip);
            tv_description = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_description);
            tv_cno = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_cno);
            tv_cno_up = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_cno_up);
            tv_orgName = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_orgName);
            tv_area = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_area);
            tv_kind = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_kind);
            tv_workAge = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_workAge);
            tv_column = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_column);
            tv_gender = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_gender);
            tv_birthday = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_birthday);
            tv_important_case = (TextView) findViewById(com.mellatra.lawyer.law.R.id.tv_important_case);

            iv_face = (ImageView) findViewById(R.id.iv_face);

            btn_submit = (Button) findViewById(com.mellatra.core.R.id.btn_submit);
            rl_description = findViewById(com.mellatra.lawyer.law.R.id.rl_description);
            rl_realName = findViewById(com.mellatra.lawyer.law.R.id.rl_realName);
            rl_cno = findViewById(com.mellatra.lawyer.law.R.id.rl_cno);
            rl_cno_up = findViewById(com.mellatra.lawyer.law.R.id.rl_cno_up);
            rl_orgName = findViewById(com.mellatra.lawyer.law.R.id.rl_orgName);
            rl_area = findViewById(com.mellatra.lawyer.law.R.id.rl_area);
            rl_kind = findViewById(com.mellatra.lawyer.law.R.id.rl_kind);
            rl_workAge = findViewById(com.mellatra.lawyer.law.R.id.rl_workAge);
            rl_column = findViewById(com.mellatra.lawyer.law.R.id.rl_column);
            rl_face = findViewById(com.mellatra.lawyer.law.R.id.rl_face);
            rl_gender = findViewById(com.mellatra.lawyer.law.R.id.rl_gender);
            rl_birthday = findViewById(com.mellatra.lawyer.law.R.id.rl_birthday);
            rl_important_case = findViewById(com.mellatra.lawyer.law.R.id.rl_important_case);

            rl_realName.setOnClickListener(MyInfoActivity.this);
            rl_cno.setOnClickListener(MyInfoActivity.this);
            rl_cno_up.setOnClickListener(MyInfoActivity.this);
            rl_orgName.setOnClickListener(MyInfoActivity.this);
            rl_area.setOnClickListener(MyInfoActivity.this);
            rl_kind.setOnClickListener(MyInfoActivity.this);
            rl_workAge.setOnClickListener(MyInfoActivity.this);
            rl_column.setOnClickListener(MyInfoActivity.this);
            rl_face.setOnClickListener(MyInfoActivity.this);
            rl_gender.setOnClickListener(MyInfoActivity.this);
            rl_birthday.setOnClickListener(MyInfoActivity.this);
            rl_important_case.setOnClickListener(MyInfoActivity.this);
            btn_submit.setOnClickListener(MyInfoActivity.this);
            rl_description.setOnClickListener(MyInfoActivity.this);
            rl_sfz_up.setOnClickListener(MyInfoActivity.this);
            rl_sfz.setOnClickListener(MyInfoActivity.this);
        }
    }

    /**
     * Holds the activity weakly so messages sent through the app's handler registry do not keep a
     * destroyed screen alive.
     */
    static class MessageHandler extends Handler {
        WeakReference<MyInfoActivity> mActivity;

        MessageHandler(MyInfoActivity activity) {
            mActivity = new WeakReference<MyInfoActivity>(activity);
        }

        @Override

        public void handleMessage(Message msg) {
            MyInfoActivity activity = mActivity.get();
            // The command is read from the Method entry of the message data, not from msg.what. A
            // logout goes to the login screen and a profile change reloads from the server.
            int method = msg.getData().getInt("Method");
            switch (method) {
                case Define.MSG_LOGOUT:
                    activity.goToLogin();
                    break;
                case Define.USERINFO_CHANGE:
                    activity.getRemoteItem();
                default:
                    break;
            }
        }
    }
}
