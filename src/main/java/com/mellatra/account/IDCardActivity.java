/*
 * Lets the user pick or photograph the front and back of an ID card and upload them. onCreate
 * clears the image loader's caches and shows each side's current server image. Tapping a side
 * opens doSelPic, which records the tapped view in sid and the camera file name in
 * IMAGE_FILE_NAME. onActivityResult then passes the chosen image to setImage, which keeps its
 * local path in IdCard1 or IdCard2. The upload button starts doUpload(0), which steps through
 * front (0), back (1) and finish (2), and writes each returned URL into the user's record.
 */
package com.mellatra.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.utils.Log;
import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.bll.Lawyer;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.FileUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Fetch;

import java.io.File;

import org.apache.http.Header;

public class IDCardActivity extends BaseActivity implements View.OnClickListener{

	private String tag = IDCardActivity.class.getSimpleName();
	private ViewHolder holder;
	/**
	 * Set in doSelPic and read in setImage, so the result of the gallery or camera is assigned to
	 * the side the user tapped.
	 */
	private int sid;
	/**
	 * The camera case in doSelPic and onActivityResult must use the same name, because the camera
	 * writes to this file and the result handler reads it back.
	 */
	private String IMAGE_FILE_NAME;
	private String IdCard1;
	private String IdCard2;
	private Lawyer lawyer;
	private DisplayImageOptions opt1;
	private DisplayImageOptions opt2;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set just before each request so that the handler's onStart shows the matching loading text.
	 */
	private String msg="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idcard);
		lawyer = Lawyer.getInstance(this);
		holder = new ViewHolder();
		// Clearing both caches makes the displayImage calls below fetch the server images again
		// instead of reusing copies cached under the same URLs.
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
		opt1 = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.idcard_bg1)
		.showImageOnFail(R.drawable.idcard_bg1)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		opt2 = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.idcard_bg2)
		.showImageOnFail(R.drawable.idcard_bg2)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// When a load fails or the URI is empty, the options show idcard_bg1 for the front and
		// idcard_bg2 for the back.
		imageLoader.displayImage(Config.getApiUrl() + "lawyer?method=getidcard&userid="+app.getUserID(),holder.iv_idcard1,opt1);
		imageLoader.displayImage(Config.getApiUrl() + "lawyer?method=getidcardback&userid="+app.getUserID(),holder.iv_idcard2,opt2);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_idcard1:
		case R.id.iv_idcard2:
			doSelPic(v.getId());
			break;
		case R.id.btn_upload:
			doUpload(0);
			break;
		case R.id.btn_close:
			finish();
			break;
		default:
			break;
		}
	}
	
	// id: 0 上传正面, 1 上传反面, 2 全部完成
	private void doUpload(int id){
		// At least one side must be chosen. Example: with only the front chosen, step 0 uploads it
		// and its success calls doUpload(1). Step 1 has an empty path, so it either encodes
		// nothing or throws and skips the error, and moves to step 2, which reports success and
		// sets RESULT_OK.
		if(TextUtils.isEmpty(IdCard1) && TextUtils.isEmpty(IdCard2)){
			showError("请选择要上传的图片");
		}else if(id == 2){
			showSuccess("上传成功");
			setResult(RESULT_OK);
		}else{
			String pictureData = "";
			try {
				if(id == 0){
					pictureData = DrawingHelper.BitmapToString(IdCard1);
					msg="正在上传身份证正面";
				}else{
					pictureData = DrawingHelper.BitmapToString(IdCard2);
					msg="正在上传身份证反面";
				}

			} catch (Exception e) {
				e.printStackTrace();
				// An encoding error aborts only when that side actually has a path; with no path,
				// pictureData stays empty and the chain moves on.
				if(!TextUtils.isEmpty(id == 0 ? IdCard1 : IdCard2)){
					showError("上传失败");
					return;
				}
			}
				if(TextUtils.isEmpty(pictureData)){
					doUpload(id+1);
				}else{
					RequestParams data = new RequestParams();
					data.put("userid", app.getUserid());
					data.put("method", "UpPicture");
					// Kind 3 marks the front image and kind 4 the back.
					data.put("kind", id == 0 ? 3 : 4);
					data.put("BigPicture", pictureData);
					GoTo(new Api("POST",Config.getApiUrl()+"lawyer"), data, false, new ResponseHandler() {
						@Override
						public void onStart() {
							showLoading(msg);
						}
						@Override
						public void onSuccess(Response response,String context) {
							hideLoading();
							Log.d(tag, context);
							EMessage result = JsonUtils.fromJson(context, EMessage.class);
							// result.Data holds the stored image URL. Only this branch calls the
							// next step, so the back is uploaded only after the front upload has
							// been accepted.
							if(result.Code == 200){
								ELawyer law = app.getLawyerInfo();
								law.UserID = app.getUserID();
								if(id == 0){
									law.IDCardPicUrl = result.Data;
									lawyer.Update(law, "", "IDCardPicUrl", "");
								}else{
									law.IDCardBackPicUrl = result.Data;
									lawyer.Update(law, "", "IDCardBackPicUrl", "");
								}
								doUpload(id+1);
							}else{
								// A non-200 reply stops the chain, so later sides are not uploaded
								// and RESULT_OK is not set.
								showError(result.Message);
							}
						}
						@Override
						public void onFailure(int statusCode,
								Header[] headers,
								byte[] responseBody,
								Throwable error) {
							// A network failure also ends the chain at this side.
							showError("上传失败");
							hideLoading();
						}
					});
				}
		}
		
	}
	
	private void doSelPic(int id){
		sid= id;
		// Each side gets its own file name, so the camera shots for the front and back do not
		// overwrite each other.
		IMAGE_FILE_NAME = id == R.id.iv_idcard1 ? "id_card1.png" : "id_card2.png";
		new AlertDialog.Builder(this)
		.setTitle(id == R.id.iv_idcard1 ? "身份证正面" : "身份证反面")
		.setItems(getResources().getStringArray(R.array.user_selpic_values), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent;
				switch (which) {
				// The index follows the entries of R.array.user_selpic_values: 0 opens the gallery
				// picker and 1 opens the camera.
				case 0:
					intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, Define.IMAGE_REQUEST_CODE);
					break;
				case 1:
					try {

						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						File file = new File(Fetch.getDataPath(IDCardActivity.this, null), IMAGE_FILE_NAME);
						// Deleting the old file first means onActivityResult's existence check
						// only finds a file the camera has just written.
						file.delete();

						Uri outputFileUri = Uri.fromFile(file);

						intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

						startActivityForResult(intent, Define.CAMERA_REQUEST_CODE);

					} catch (Exception e) {
						e.printStackTrace();
						showTips(com.mellatra.libs.doc.R.drawable.tips_error, "打开摄像头失败，请确认您的摄像头是否被其他应用打开.");
					}
					break;
				default:
					break;
				}
			}
		})
		.setNegativeButton(getString(com.mellatra.libs.doc.R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Define.IMAGE_REQUEST_CODE://从相册选取
			// Only the presence of the returned intent is checked before its URI is used.
			if(data != null){
				setImage(data.getData());
			}
			break;
		case Define.CAMERA_REQUEST_CODE://使用摄像头
			try {

				File tempFile = new File(Fetch.getDataPath(this, null), IMAGE_FILE_NAME);

				// The camera result is detected by whether the output file exists, not by anything
				// in the returned intent.
				if (tempFile.exists()) {
					setImage(Uri.fromFile(tempFile));
				}

			} catch (Exception e) {
				e.printStackTrace();
				showMessage("保存文件失败,可能是您的手机内存不足.");
			}
			break;
		default:
			break;
		}
	}
	
	private void setImage(Uri uri){
		String picfile = FileUtils.getPath(this,uri);
		Log.d(tag, picfile);
		if(sid == R.id.iv_idcard1){
			imageLoader.displayImage("file:///" + picfile, holder.iv_idcard1);//正面照
			IdCard1 = picfile;
		}else if(sid == R.id.iv_idcard2){
			imageLoader.displayImage("file:///" + picfile, holder.iv_idcard2);//反面照
			IdCard2 = picfile;
		}
	}
	
	class ViewHolder{
		/**
		 * This initializer runs before the constructor body, so the holder must be created after
		 * setContentView.
		 */
		private ActionBar actionBar1 = (ActionBar) findViewById(R.id.actionBar1);
		private ImageView iv_idcard1;
		private ImageView iv_idcard2;
		private Button btn_upload;
		private Button btn_close;
		/**
		 * Routes clicks on both images and both buttons to the activity's onClick.
		 */
		public ViewHolder() {
			super();
			actionBar1.setTitle("上传身份证");
			actionBar1.setHomeAction(new BackAction());
			iv_idcard1 = (ImageView) findViewById(R.id.iv_idcard1);
			iv_idcard2 = (ImageView) findViewById(R.id.iv_idcard2);
			btn_upload = (Button) findViewById(R.id.btn_upload);
			btn_close = (Button) findViewById(R.id.btn_close);
			btn_close.setOnClickListener(IDCardActivity.this);
			iv_idcard1.setOnClickListener(IDCardActivity.this);
			iv_idcard2.setOnClickListener(IDCardActivity.this);
			btn_upload.setOnClickListener(IDCardActivity.this);
		}
	}
}
