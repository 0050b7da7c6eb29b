/*
 * Runs the second registration page. It collects a real name, a firm or organization name, a role
 * when the account is not type 1, and an avatar image, and writes them into the ELawyerInfo model
 * shared through JoinActivity before switching to page 2. Init reads the fUserType set on the
 * first page to choose whether the role row appears and which hint the name field gets. Init runs
 * when the view is created and again on every resume. The avatar comes from the gallery or the
 * camera, passes through a crop activity that returns a bitmap, and ends up Base64-encoded in
 * model.UserFace. onActivityResult routes each result by its request code from Define.
 */
package com.mellatra.lawyer.law;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mellatra.Define;
import com.mellatra.model.ELawyerInfo;
import com.mellatra.utils.Base64Coder;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.TextHelper;
import com.mellatra.widget.RoundImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Join_Step2 extends BaseFragment {

    /**
     * Widget references assigned in onCreateView. The getters return the current field text.
     */
    class ViewHolder {
        public EditText realName;
        public RoundImageView roundImageView1;
        public Button btn1;
        public EditText LawFirmName;
        public CheckBox indicator1;
        public CheckBox indicator2;
        public CheckBox indicator3;
        public Button indicator4;
        public TextView tv_role;
        public View rl_role;

        public String getRealName() {return realName.getText().toString();
        }

        public String getLawFirmName() {return LawFirmName.getText().toString();
        }
    }

    private ViewHolder viewHolder;
    private JoinActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.lawyer_join_step2, container,
                false);
        viewHolder.btn1 = (Button) view.findViewById(R.id.join_submit);
        viewHolder.realName = (EditText) view
                .findViewById(R.id.realName);
        viewHolder.LawFirmName = (EditText) view
                .findViewById(R.id.LawFirmName);
        viewHolder.rl_role = view.findViewById(R.id.rl_role);
        viewHolder.tv_role = (TextView) view.findViewById(R.id.tv_role);
        viewHolder.roundImageView1 = (RoundImageView) view.findViewById(R.id.roundImageView1);
        viewHolder.indicator1 = (CheckBox)view.findViewById(R.id.join_indicator_step_1);
        viewHolder.indicator2 = (CheckBox)view.findViewById(R.id.join_indicator_step_2);
        viewHolder.indicator3 = (CheckBox)view.findViewById(R.id.join_indicator_step_3);
        viewHolder.indicator4 = (Button)view.findViewById(R.id.join_indicator_step_4);
        // Marks the step-2 indicator as checked and disables the step-3 one to show progress
        // through the flow.
        viewHolder.indicator2.setChecked(true);
        viewHolder.indicator3.setEnabled(false);

        viewHolder.btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Step2();
            }
        });
        // Opens a list dialog where index 0 picks an image from the gallery and index 1 takes a
        // photo with the camera.
        viewHolder.roundImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("上传头像")
                        .setItems(items,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        switch (which) {
                                            case 0:

                                                Intent intentFromGallery = new Intent();
                                                // 设置文件类型
                                                intentFromGallery
                                                        .setType("image/*");
                                                intentFromGallery
                                                        .setAction(Intent.ACTION_GET_CONTENT);
                                                startActivityForResult(
                                                        intentFromGallery, Define.IMAGE_REQUEST_CODE);
                                                break;
                                            case 1:
                                                Intent intentFromCapture = new Intent(
                                                        MediaStore.ACTION_IMAGE_CAPTURE);

                                                // Deletes any earlier temp file before capture, so
                                                // the exists() check in onActivityResult only finds
                                                // a photo when the camera actually wrote one.
                                                File file = new File(
                                                        Fetch.getDataPath(
                                                                activity, null),
                                                        IMAGE_FILE_NAME);
                                                file.delete();
                                                Uri imageUri = Uri
                                                        .fromFile(file);
                                                intentFromCapture.putExtra(
                                                        MediaStore.EXTRA_OUTPUT,
                                                        imageUri);
                                                startActivityForResult(
                                                        intentFromCapture, Define.CAMERA_REQUEST_CODE);

                                                break;
                                            default:
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });
        viewHolder.rl_role.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UserRole is 1-based while the dialog index is 0-based. The current role is
                // passed as UserRole - 1 and a choice is stored as which + 1, so picking index 0
                // stores role 1.
                doSelectItems(getString(R.string.law_other_user_type),
                        getResources().getStringArray(R.array.user_utype_values),
                        model.UserRole - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                model.UserRole = which + 1;
                                viewHolder.tv_role.setText(TextHelper.getArrayValue(
                                        getActivity(),
                                        R.array.user_utype_values, model.UserRole - 1));
                                dialog.dismiss();
                            }
                        });
            }
        });
        Init();
        return view;
    }

    /**
     * The ELawyerInfo shared through JoinActivity. onCreate assigns it and Init reassigns it.
     */
    private ELawyerInfo model;

    private void Init() {
        model = activity.getModel();
        // Type 1 hides the role row and uses the firm-name hint. Any other type shows the role row
        // and uses the organization hint.
        if (model.fUserType == 1) {
            viewHolder.rl_role.setVisibility(View.GONE);
            viewHolder.LawFirmName.setHint(R.string.law_firm_name);
        } else {
            viewHolder.rl_role.setVisibility(View.VISIBLE);
            viewHolder.LawFirmName.setHint(R.string.law_organization);
        }
    }

    /**
     * Checks the real name, then the firm name, then the role. The role is required only while its
     * row is shown, and it fails when UserRole is below 1. The first failure stops the checks and
     * takes focus.
     */
    public void Step2() {
        boolean cancel = false;
        View focusView = null;
        String realName = viewHolder.getRealName();
        String LawFirmName = viewHolder.getLawFirmName();
        if (TextUtils.isEmpty(realName)) {
            viewHolder.realName
                    .setError(getString(R.string.error_realname_required));
            focusView = viewHolder.realName;
            cancel = true;
        } else if (TextUtils.isEmpty(LawFirmName)) {
            viewHolder.LawFirmName
                    .setError(getString(R.string.error_lawfirmname_required));
            focusView = viewHolder.LawFirmName;
            cancel = true;
        } else if (viewHolder.rl_role.isShown() && model.UserRole < 1) {
            viewHolder.tv_role
                    .setError(getString(R.string.error_userrole_required));
            focusView = viewHolder.tv_role;
            cancel = true;
            // The role error is also shown as a message, in addition to being set on tv_role.
            showMessage(getString(R.string.error_userrole_required));
        }
        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            model.FullName = viewHolder.getRealName();
            model.LawFirmName = viewHolder.getLawFirmName();
            activity.setModel(model);
            // Moves on to page 2 once the name fields have been copied into the shared model.
            activity.SwitchPage(2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the model so role visibility and the hint follow any change to fUserType made
        // on the first page.
        Init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewHolder = new ViewHolder();
        activity = (JoinActivity) getActivity();
        model = activity.getModel();
    }

    /**
     * One temp file name is used in four places: the camera output, the camera result lookup, the
     * fallback path in startPhotoZoom and the crop output. All of them resolve it under
     * Fetch.getDataPath.
     */
    private String IMAGE_FILE_NAME = "tmp2.png";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery results go to cropping when data is present. Camera results go to cropping only
        // if the temp file exists. Crop results are displayed when data is present. Code 4006
        // passes data unchecked; a null data makes getExtras throw, and the catch in
        // getImageToView absorbs it.
        switch (requestCode) {
            case Define.IMAGE_REQUEST_CODE:// 调用Android系统自带的一个图库
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
                break;

            case Define.CAMERA_REQUEST_CODE:// 打开相机获取图片
                File f = new File(Fetch.getDataPath(activity, null),
                        IMAGE_FILE_NAME);
                if (f.exists()) {
                    startPhotoZoom(Uri.fromFile(f));
                }
                break;
            case Define.RESULT_REQUEST_CODE:
                if (data != null) {
                    getImageToView(data);
                }
                break;

            case 4006:
                getImageToView(data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String[] items = new String[] { "选择本地图片", "拍照" };

    public String sourcePath = "";

    /**
     * Looks up the file path through the _data column. sourcePath keeps its old value if that
     * column is missing or the cursor is empty. When the query returns no cursor, the temp file
     * path is used instead. The image is then cropped to 100 by 100.
     */
    public void startPhotoZoom(Uri uri) {
        String[] filePathColumn = { "_data" };
        Cursor cursor = activity.getContentResolver().query(uri,
                filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                sourcePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            sourcePath = new File(Fetch.getDataPath(activity, null),
                    IMAGE_FILE_NAME).toString();
        }
        cropImageUri(uri, 100, 100, Define.RESULT_REQUEST_CODE);
    }

    /**
     * Requests a square crop at the given size. return-data is true, so the cropped bitmap comes
     * back in the result extras under data, which getImageToView reads.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                Fetch.getDataPath(activity, null), IMAGE_FILE_NAME)));
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    // 裁剪后的图片显示
    private void getImageToView(Intent data) {
        try {
            // Shows the cropped bitmap, then compresses it to JPEG at quality 60 and
            // Base64-encodes it with line breaks into model.UserFace. If the extras hold no
            // bitmap, compress throws after the view has already been updated; the exception is
            // only printed and the model stays unchanged.
            Bundle extras = data.getExtras();

            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");
                Drawable drawable = new BitmapDrawable(getResources(), photo);
                drawable.setDither(false);
                viewHolder.roundImageView1.setImageDrawable(drawable);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                byte[] buffer = stream.toByteArray();
                byte[] encode = Base64Coder.encodeLines(buffer);
                ELawyerInfo model = activity.getModel();
                model.UserFace = new String(encode);
                activity.setModel(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
