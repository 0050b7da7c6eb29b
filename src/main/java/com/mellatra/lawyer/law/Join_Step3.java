/*
 * A join screen that shows the certificate upload prompt, lets the user pick a gallery image or
 * take a photo, crops it to a square, and stores the result in the ELawyerInfo model held by
 * JoinActivity. onCreate must run first, because it creates the ViewHolder and keeps the activity;
 * onCreateView then binds the views and listeners. A picked or captured image goes through
 * startPhotoZoom and cropImageUri. The crop result comes back to onActivityResult and ends in
 * getImageToView, which reads the cropped file named by sourcePath. Submitting is left to
 * JoinActivity.doSubmit.
 */
package com.mellatra.lawyer.law;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellatra.Define;
import com.mellatra.model.ELawyerInfo;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Fetch;

import java.io.File;

public class Join_Step3 extends BaseFragment {
	/**
	 * Holds the views found in onCreateView. It is created in onCreate, which runs before
	 * onCreateView, so the assignments there have an object to fill.
	 */
	class ViewHolder {
		public TextView textView1;
		public CheckBox indicator3;
		public CheckBox indicator2;
		public RelativeLayout btn2;
		public ImageView imageView1;
		public Button btn1;
		public Button indicator4;
		public CheckBox indicator1;
	}
	private ViewHolder viewHolder;
	private ELawyerInfo model;
	private JoinActivity activity;
	/**
	 * One file name inside Fetch.getDataPath is used throughout: the camera writes its photo here
	 * and the crop step writes its output here, and onActivityResult and startPhotoZoom look for
	 * the same name.
	 */
	private String IMAGE_FILE_NAME = "tmp.png";
	/**
	 * Dialog entries. The position chosen, 0 for the gallery and 1 for the camera, is the which
	 * value switched on below.
	 */
	private String[] items = new String[] { "选择本地图片", "拍照" };
	/**
	 * Path of the image that getImageToView loads once cropping returns. startPhotoZoom sets it,
	 * and cropImageUri then sets it again.
	 */
	private String sourcePath = "";

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lawyer_join_step3, container, false);
		this.viewHolder.btn1 = (Button) v.findViewById(R.id.join_submit);
		this.viewHolder.btn2 = (RelativeLayout) v.findViewById(R.id.btn2);
		this.viewHolder.textView1 = (TextView) v.findViewById(R.id.textView1);
		this.viewHolder.imageView1 = (ImageView) v.findViewById(R.id.imageView1);
		this.viewHolder.indicator1 = (CheckBox) v.findViewById(R.id.join_indicator_step_1);
		this.viewHolder.indicator2 = (CheckBox) v.findViewById(R.id.join_indicator_step_2);
		this.viewHolder.indicator3 = (CheckBox) v.findViewById(R.id.join_indicator_step_3);
		this.viewHolder.indicator4 = (Button) v.findViewById(R.id.join_indicator_step_4);

		// Steps 2 and 3 show as done and step 4's indicator is enabled. Step 1's checkbox is found
		// but left as the layout sets it.
		this.viewHolder.indicator2.setChecked(true);
		this.viewHolder.indicator3.setChecked(true);
		this.viewHolder.indicator4.setEnabled(true);

		// Submitting is handled by the activity's doSubmit; this fragment only adds the
		// certificate picture to the activity's model.
		this.viewHolder.btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				Join_Step3.this.activity.doSubmit();
			}
		});
		// One listener serves both btn2 and imageView1, so tapping either the button area or the
		// current picture offers the same choice.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View paramView) {
				new AlertDialog.Builder(Join_Step3.this.activity)
						.setTitle("上传执业证书")
						.setItems(Join_Step3.this.items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									Intent intentFromGallery = new Intent();
									intentFromGallery.setType("image/*");
									intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
									Join_Step3.this.startActivityForResult(intentFromGallery, Define.IMAGE_REQUEST_CODE);
									break;
								case 1:
									Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									File tmp = new File(Fetch.getDataPath(activity, null), IMAGE_FILE_NAME);
									// Deleting any earlier file first means onActivityResult finds
									// tmp.png only if the camera wrote a new one. A cancelled
									// capture leaves no file, so no crop starts.
									tmp.delete();
									Uri u = Uri.fromFile(tmp);
									intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, u);
									Join_Step3.this.startActivityForResult(intentFromCapture, Define.CAMERA_REQUEST_CODE);
									break;
								}
								dialog.dismiss();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		};
		this.viewHolder.btn2.setOnClickListener(listener);
		this.viewHolder.imageView1.setOnClickListener(listener);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Init();
	}

	@Override
	public void onResume() {
		super.onResume();
		Init();		
	}
	
	/**
	 * Reads the model from JoinActivity on every call (from onStart and onResume), so the prompt
	 * follows the current fUserType: 1 selects law_user_upload_cno, and any other value selects
	 * law_user_upload_cno2.
	 */
	public void Init(){
		model = this.activity.getModel();
		if (model.fUserType == 1) {
			this.viewHolder.textView1.setText(R.string.law_user_upload_cno);
		} else {
			this.viewHolder.textView1.setText(R.string.law_user_upload_cno2);
		}		
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.viewHolder = new ViewHolder();
		
		// The host must be a JoinActivity or this cast throws. viewHolder and activity must both
		// be set here because onCreateView and its listeners use them.
		this.activity = (JoinActivity) getActivity();
			
	}

	/**
	 * Routes three request codes. A gallery result URI goes to startPhotoZoom; a camera result
	 * goes to startPhotoZoom only if tmp.png exists; a crop result goes to getImageToView.
	 * Exceptions are printed and swallowed, and the super call runs in every case.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
			case Define.IMAGE_REQUEST_CODE:
				if (data != null)
					startPhotoZoom(data.getData());
				break;
			case Define.CAMERA_REQUEST_CODE:
				File tempFile = new File(Fetch.getDataPath(activity, null),IMAGE_FILE_NAME);
				if (tempFile.exists()) {
					startPhotoZoom(Uri.fromFile(tempFile));
				}
				break;
			case Define.RESULT_REQUEST_CODE:
				if (data != null) {
					getImageToView(data);
				}
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 剪切图片
	 */
	public void startPhotoZoom(Uri uri) {
		
		// Asks the content resolver for the file-path column of the URI. When no cursor comes
		// back, tmp.png's path is used instead.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };  
		Cursor cursor = this.activity.getContentResolver().query(uri, filePathColumn, null, null, null);  
		
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				sourcePath = cursor.getString(columnIndex);
			} finally {
				cursor.close();// 关闭cursor
			}
		} else {
			File tempFile = new File(Fetch.getDataPath(activity, null),IMAGE_FILE_NAME);
			sourcePath = tempFile.toString();
		}

		// Requests a square crop of 600 by 600 pixels, whose result comes back under
		// RESULT_REQUEST_CODE.
		cropImageUri(uri, 600, 600, Define.RESULT_REQUEST_CODE);
	}

	/**
	 * 裁剪图片方法实现
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
			intent.putExtra("scale", true);
			// 裁剪结果写入临时文件，不通过 data 返回
			File outFile = new File(Fetch.getDataPath(activity, null), IMAGE_FILE_NAME);
			// Points sourcePath at the crop output so getImageToView reads the cropped file. The
			// image arrives in this file rather than in the returned intent because return-data is
			// false.
			sourcePath = outFile.toString();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());// 图片格式
			intent.putExtra("noFaceDetection", true); // 去除人脸识别
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param data
	 */
	private void getImageToView(Intent data) {
		try {

			// The data intent is not read; the image comes from the file at sourcePath. The
			// preview changes, and the model's CertificatePic gets the string from BitmapToString,
			// only when the file decodes to a drawable, so a failed load leaves the earlier
			// picture in place.
			Drawable drawable = DrawingHelper.fileToDrawable(getResources(),
					sourcePath);

			if (drawable != null) {
				this.viewHolder.imageView1.setImageDrawable(drawable);
				model.CertificatePic = DrawingHelper.BitmapToString(sourcePath);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
