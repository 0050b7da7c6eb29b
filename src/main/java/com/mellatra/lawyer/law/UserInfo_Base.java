/*
 * Shows the signed-in user's profile and lawyer signature, lets the user edit each row, and saves
 * changes both locally and to the server. onCreate loads the user record, and onStart binds it to
 * the views through DataBind. A tap lands in onClick, which starts EditDialogActivity, the city
 * picker or the photo picker, or shows a gender or date dialog. Results come back through
 * onActivityResult, or straight from the dialogs, into doSave. doSave compares each edit with the
 * current value, writes it into the shared _UserInfo or _Lawyer, updates the local store and
 * starts a background task to push the named fields. A face change takes a longer path: pick from
 * the gallery or capture with the camera, then crop in startPhotoZoom, encode in getImageToView,
 * and save through doSave(Edit_Face).
 */
package com.mellatra.lawyer.law;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Base64Coder;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class UserInfo_Base extends BaseFragment implements View.OnClickListener {
	protected String TAG = "LawInfo";
	/**
	 * Lawyer record, fetched again from the host activity in DataBind and in doSave; if the
	 * activity has none, a blank one carrying the current user ID is used.
	 */
	private ELawyer _Lawyer;
	/**
	 * Profile loaded in onCreate; every edit path changes this one object in place, and the
	 * background task reads it when it runs.
	 */
	private EUserInfo _UserInfo;

	/**
	 * Holds whichever dialog is current, either the birthday date picker or the upload progress
	 * dialog; onDestroy and SetUserTask.onPostExecute dismiss it.
	 */
	private Dialog dialog;
	/**
	 * The cast in onCreate means this fragment only works inside a UserInfoActivity.
	 */
	private UserInfoActivity context;
	private ViewHolder holder;

	private SetUserTask setUserTask;
	private SetLawyerTask setLawyerTask;
	private Lawyer lawyer;
	private UserInfo userinfo;
	private boolean isNewFace = false;
	// 用户取照片后临时文件路径
	private String picfile;
	// 用户详细信息编辑请求码
	private final static int Edit_Face = 3405;
	/**
	 * Request codes used both for startActivityForResult and as doSave's selector; they must
	 * differ from the Define image, camera and crop codes and from 4003, because onActivityResult
	 * sends every other code to doSave.
	 */
	private final static int Edit_NickName = 3401;
	private final static int Edit_RealName = 3402;
	private final static int Edit_Gender = 3407;
	private final static int Edit_Birthday = 3408;
	private final static int Edit_Email = 3409;
	private final static int Edit_Sign = 3410;
	private static final String IMAGE_FILE_NAME = "faceImage.png";
	public ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userinfo = new UserInfo(getActivity());
		lawyer = new Lawyer(getActivity());
		context = (UserInfoActivity) getActivity();
		_UserInfo = userinfo.getItem(app.getUserID());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding again on every start makes values written into _UserInfo by a save show up when
		// the user comes back to this screen.
		DataBind(_UserInfo);
	}

	/**
	 * A null model leaves the views unchanged. A negative gender or a missing birthday shows "-".
	 * The birthday shows year and month only, so 15 March 1990 reads "1990-03". The account row is
	 * hidden when UserName is empty. The face comes from a URL built from the signed-in user ID,
	 * not from the model.
	 */
	public void DataBind(EUserInfo model) {
		if (model != null) {
			_UserInfo = model;
			holder.tv_userid.setText(String.valueOf(userinfo.getUserID(model)));
			holder.vNickName.setText(model.NickName);
			holder.vArea.setText(model.Province + " " + model.City);
			if (model.Gender < 0) {
				holder.vGender.setText("-");
			} else {
				holder.vGender.setText(userinfo.getGender(model.Gender));
			}
			holder.vRealName.setText(model.RealName);
			if (model.Birthday == null) {
				holder.vBirthday.setText("-");
			} else {
				holder.vBirthday.setText(TimeHelper.toString(model.Birthday,
						"yyyy-MM"));
			}
			if (TextUtils.isEmpty(model.UserName)) {
				holder.rl_account.setVisibility(View.GONE);
			} else {
				holder.rl_account.setVisibility(View.VISIBLE);
				holder.tv_account.setText(model.UserName);
			}
			holder.tv_cellphone.setText(model.CellPhone);
			holder.tv_email.setText(model.Email);
			imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()),
					holder.vFace, HeadOptions);
			_Lawyer = context.getLawyer();
			if (_Lawyer == null) {
				_Lawyer = new ELawyer();
				_Lawyer.UserID = app.getUserID();
			}
			holder.tv_usersign.setText(_Lawyer.UserSign);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.userinfo_base, container, false);
		// The holder is built for each new view and binds every row's click to this fragment.
		holder = new ViewHolder(view);
		addGuideImage(getId(), R.drawable.guide_direction2);
		return view;
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps an open date or progress dialog from outliving the fragment's
		// window.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/************************************** 用户资料事件 **********************************************************/
	private void doSelPic() {
		// 使用系统对话框
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.user_setface))
				.setItems(getResources().getStringArray(R.array.user_selpic_values),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The which index follows the order of the user_selpic_values
								// array: 0 opens the gallery and 1 opens the camera.
								switch (which) {
								case 0: {
									Intent intent = new Intent("android.intent.action.PICK", null);
									//Images.Media.EXTERNAL_CONTENT_URI 返回指定SD卡的全局唯一路径，在所有应用程序中有效，和应用程序无关，不会被清空。 
									intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											"image/*");
									startActivityForResult(intent, Define.IMAGE_REQUEST_CODE);
									break;
								}
								case 1: {
									Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
									File file = new File(Fetch.getDataPath(getActivity(),null),IMAGE_FILE_NAME);
									// Deleting the old capture first means onActivityResult's
									// exists() check only passes when the camera has written a new
									// photo.
									file.delete();
									// 将用户取到的照片保存
									Uri outputFileUri = Uri.fromFile(file);
									// With EXTRA_OUTPUT set, the camera writes the full image to
									// this file, so the camera branch of onActivityResult reads
									// the file and not the returned data.
									intent.putExtra(MediaStore.EXTRA_OUTPUT,outputFileUri);
									startActivityForResult(intent, Define.CAMERA_REQUEST_CODE);
									break;
								}
								}
							}
						})
				.setNegativeButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	// 记录原图路径并启动裁剪
	public void startPhotoZoom(Uri uri) {
		// Finds the original image's file path through the DATA column, so the full picture can be
		// sent with the cropped one. If the query gives no cursor, the camera temp file is
		// assumed. If the row or the column is missing, picfile is null.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri,
				filePathColumn, null, null, null);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			picfile = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			cursor.close();
		} else {
			File temp = new File(Fetch.getDataPath(getActivity(), null),
					IMAGE_FILE_NAME);
			picfile = temp.toString();
		}
		// Asks for a square 1:1 crop at 100dp converted to pixels, with return-data so the cropped
		// bitmap comes back in the result extras under "data", where getImageToView reads it.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", Fetch.dip2px(getActivity(), 100));
		intent.putExtra("outputY", Fetch.dip2px(getActivity(), 100));
		intent.putExtra("return-data", true);
		startActivityForResult(intent, Define.RESULT_REQUEST_CODE);
	}

	private void getImageToView(Intent data) {
		// Nothing happens if the result has no extras. The cropped bitmap is stored on disk,
		// JPEG-encoded at quality 80, Base64-encoded into UserFace, and flagged with isNewFace.
		// Then the original file at picfile is converted into UserFacePicture. A failure in that
		// conversion is ignored, and the previous UserFacePicture is kept.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			storeInSD(photo);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			byte[] b = baos.toByteArray();
			_UserInfo.UserFace = new String(Base64Coder.encodeLines(b));
			isNewFace = true;
			// 将原图转为字符串
			try {
				_UserInfo.UserFacePicture = DrawingHelper
						.BitmapToString(picfile);
			} catch (Exception ex) {

			}
			doSave(Edit_Face, null);
		}
	}

	private void storeInSD(Bitmap bmp) {
		// Writes under the users data path as <userID>/face.png, after making the user directory.
		// File errors are printed and otherwise ignored.
		Fetch.MkUserDir(getActivity(), app.getUserID());
		File imageFile = new File(Fetch.getDataPath(getActivity(), "users"),
				app.getUserID() + "/face" + ".png");
		try {
			imageFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(imageFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches depth-first in child order and returns the first DatePicker found; returns null for
	 * a null group or when there is none.
	 */
	public DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// _type stays 0 on every path and is sent as EditType.
		int _type = 0;
		int id = 0;
		Intent intent = new Intent(getActivity(), EditDialogActivity.class);
		String Pattern = "", PatternPrompt = "", title = getString(R.string.text_edit), prompt = "", StrValue = "";
		// Creating a blank profile here keeps the field reads in the cases below from failing
		// before any data has loaded.
		if (_UserInfo == null) {
			_UserInfo = new EUserInfo();
			_UserInfo.UserID = app.getUserID();
		}
		switch (v.getId()) {
		case R.id.rl_usersign:// 个性签名
			id = Edit_Sign;
			title = getString(R.string.user_sign);
			// Takes the signature from the cached lawyer, else from the activity, else uses an
			// empty string.
			ELawyer signLawyer = _Lawyer != null ? _Lawyer : context.getLawyer();
			StrValue = signLawyer == null ? "" : signLawyer.UserSign;
			break;
		case R.id.rl_nickName:// 昵称
			id = Edit_NickName;
			title = getString(R.string.user_edit_nickname);
			prompt = getString(R.string.user_edit_nickname_prompt);
			StrValue = _UserInfo.NickName;
			break;
		case R.id.rl_email:
			id = Edit_Email;
			title = getString(R.string.email);
			StrValue = _UserInfo.Email;
			// Requires a local part, then @, then either a bracketed three-part numeric prefix or
			// dotted labels, ending in 2 to 4 letters or 1 to 3 digits.
			Pattern = "^([\\w-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
			PatternPrompt = "电子邮箱格式不正确";
			prompt = "请输入您常用的电子邮箱";
			break;
		case R.id.rl_realName:// 姓名
			id = Edit_RealName;
			title = getString(R.string.user_edit_realname);
			prompt = getString(R.string.user_edit_realname_prompt);
			StrValue = _UserInfo.RealName;
			break;
		case R.id.rl_gender:// 性别
			// The dialog starts with the current Gender as its selected index. On confirm, the
			// selected ID goes straight to doSave in an Intent, and no activity is launched.
			Alert d = Alert.create(getActivity(),getString(R.string.user_gender),"请设置您的性别",false);
			d.setSingleChoiceItems(_UserInfo.Gender,new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,int checkedId) {

						}
					}, getResources().getStringArray(R.array.user_gender_values));
			d.setRightButtonText("确定");
			d.setRightButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					data.putExtra("Gender", d.getRadioSelectID());
					doSave(Edit_Gender, data);
					d.dismiss();
				}
			});
			d.show();
			intent = null;
			break;

		case R.id.rl_birthday:// 生日
			// The picker starts at the stored birthday, or today if there is none. onDateSet
			// writes Birthday before calling doSave, whose birthday case only refreshes the text
			// and sends it.
			intent = null;
			id = Edit_Birthday;
			title = getString(R.string.user_edit_birthday);
			final Calendar calendar = Calendar.getInstance();
			if (_UserInfo.Birthday != null) {
				calendar.setTime(_UserInfo.Birthday);
			}
			dialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							calendar.set(year, monthOfYear, dayOfMonth);
							_UserInfo.Birthday = calendar.getTime();
							Intent data = new Intent();
							doSave(Edit_Birthday, data);
							dialog.dismiss();
						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		case R.id.rl_area:// 区域
			// The city picker returns through onActivityResult with code 4003; doSave expects the
			// extras RegionID and Name.
			intent = new Intent(getActivity(), SelectCityListActivity.class);
			id = 4003;
			break;
		case R.id.rl_face:// 头像
			intent = null;
			doSelPic();
			break;
		default:
			break;
		}
		// Only branches that kept an intent reach this point, and they all launch it with the same
		// set of extras.
		if (intent != null) {
			intent.putExtra("Pattern", Pattern);
			intent.putExtra("PatternPrompt", PatternPrompt);
			intent.putExtra("Title", title);
			intent.putExtra("Prompt", prompt);
			intent.putExtra("EditType", _type);
			intent.putExtra("StrValue", StrValue);
			startActivityForResult(intent, id);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Define.IMAGE_REQUEST_CODE:
			if (data != null) {
				Uri uri = data.getData();
				startPhotoZoom(uri);
			}
			break;
		// The returned data is ignored here because the photo was written to the temp file.
		case Define.CAMERA_REQUEST_CODE:
			// 用户取照片
			File temp = new File(Fetch.getDataPath(getActivity(), null),
					IMAGE_FILE_NAME);
			if (temp.exists()) {
				Uri uri = Uri.fromFile(temp);
				startPhotoZoom(uri);
			}
			break;
		case Define.RESULT_REQUEST_CODE:
			// 处理用户剪裁照片
			if (data != null) {
				getImageToView(data);
			}
			break;
		default:
			// Any other request code is saved as long as data is non-null.
			if (data != null) {
				doSave(requestCode, data);
			}
			break;
		}
	}

	/**
	 * Keeps two sets: _Fields and _doChange for the user record, _Fields2 and _doChange2 for the
	 * lawyer record. Each record is only updated and sent when its flag is set and its list is
	 * non-empty. For example, changing the real name to a new value sets both flags, sending
	 * "RealName" for the user and "FullName" for the lawyer. A signature edit touches only the
	 * lawyer record.
	 */
	private void doSave(int requestCode, Intent data) {
		if (_UserInfo == null) {
			_UserInfo = new EUserInfo();
			_UserInfo.UserID = app.getUserID();
		}
		_Lawyer = context.getLawyer();
		if (_Lawyer == null) {
			_Lawyer = new ELawyer();
			_Lawyer.UserID = app.getUserID();
		}
		String _Url = "";
		// StrValue is empty when no Intent is passed, as in the face save. The gender and birthday
		// paths pass an Intent without StrValue, but their cases never read it.
		String StrValue = data == null ? "" : data.getStringExtra("StrValue");
		boolean _doChange = false, _doChange2 = false;
		String _Fields = "", _Fields2 = "";
		switch (requestCode) {

		case Edit_Sign:
			if (StrValue.equals(_Lawyer.UserSign)) {
				_doChange = false;
			} else {
				_doChange = true;
			}
			if (_doChange) {
				_Fields2 = "UserSign";
				_Lawyer.UserSign = StrValue;
			}
			_doChange2 = _doChange;
			break;
		case Edit_Email:
			// The comparison is against the text on screen. The model and the view are updated
			// even when nothing changed, but the save only runs when the value differs.
			if (StrValue.equals(holder.tv_email.getText().toString())) {
				_doChange = false;
			} else {
				_doChange = true;
			}
			_UserInfo.Email = StrValue;
			holder.tv_email.setText(StrValue);
			_Fields = "Email";
			break;
		case Edit_NickName:
			if (StrValue.equals(holder.getNickName())) {
				_doChange = false;
			} else {
				_doChange = true;
			}
			_UserInfo.NickName = StrValue;
			_Fields = "NickName";
			holder.vNickName.setText(StrValue);
			break;
		case Edit_RealName:
			if (StrValue.equals(holder.getRealName())) {
				_doChange = false;
			} else {
				_doChange = true;
			}
			_doChange2 = _doChange;
			_UserInfo.RealName = StrValue;
			_Lawyer.FullName = StrValue;
			_Fields = "RealName";
			_Fields2 = "FullName";
			holder.vRealName.setText(StrValue);
			break;
		case Edit_Gender:
			if (_UserInfo.Gender != data.getIntExtra("Gender", 0)) {
				_doChange = true;
			} else {
				_doChange = false;
			}
			_UserInfo.Gender = data.getIntExtra("Gender", 0);
			_Fields = "Gender";
			holder.vGender.setText(userinfo.getGender(_UserInfo.Gender));
			break;
		case Edit_Birthday:
			// A birthday is always treated as changed, because onDateSet has already written the
			// new date.
			_doChange = true;
			_Fields = "Birthday";
			holder.vBirthday.setText(TimeHelper.toString(_UserInfo.Birthday,
					"yyyy-MM"));
			break;
		case 4003:
			if (data != null) {
				// Nothing is updated unless RegionID differs. On a change, City takes the picked
				// Name and Province is cleared, so DataBind later shows a space followed by the
				// name.
				if (_UserInfo.RegionID != data.getIntExtra("RegionID",0)) {
					_doChange = true;
				} else {
					_doChange = false;
				}
				if (_doChange) {
					holder.vArea.setText(data.getStringExtra("Name"));
					_UserInfo.RegionID = data.getIntExtra("RegionID", 0);
					_UserInfo.City = data.getStringExtra("Name");
					_UserInfo.Province = "";
					_Fields = "RegionID,City,Province";
				}
			}
			break;
		case Edit_Face:
			// The face counts as changed only after getImageToView has set isNewFace. The progress
			// dialog it opens is dismissed by SetUserTask.
			_doChange = isNewFace;
			_Fields = "UserFacePicture,UserFace";
			if (_doChange) {
				dialog = ProgressDialog.show(getActivity(), null,getString(R.string.sending));
			}
		}
		// A save made while an upload is in flight is stored and sent too.
		if (_doChange && !TextUtils.isEmpty(_Fields)) {
			// The local store is updated first, then the same field list is pushed in the
			// background.
			userinfo.Update(_UserInfo, _Url, _Fields, "UserFace,UserFacePicture");
			setUserTask = new SetUserTask();
			setUserTask.execute(_Fields);
		}
		if (_doChange2 && !TextUtils.isEmpty(_Fields2)) {
			lawyer.Update(_Lawyer, _Url, _Fields2, "");
			setLawyerTask = new SetLawyerTask();
			setLawyerTask.execute(_Fields2);
		}
	}

	/**
	 * Sends the named fields of the shared _UserInfo as they are when doInBackground runs; success
	 * means setRemoteItem returned non-null. onPostExecute always dismisses the dialog. After a
	 * face save it clears both image caches, reloads the face from its URL and sets result code
	 * 10801 on the activity.
	 */
	public class SetUserTask extends AsyncTask<String, Void, Boolean> {
		String fields;
		@Override
		protected Boolean doInBackground(String... params) {
			fields = params[0];
			return userinfo.setRemoteItem(_UserInfo, params[0]) != null ? true: false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialog != null) {
				dialog.dismiss();
			}
			setUserTask = null;
			if (fields.contains("UserFacePicture,UserFace")) {
				imageLoader.clearDiskCache();
				imageLoader.clearMemoryCache();
				Fetch.Debug(TAG, "重新加载头像");
				imageLoader.displayImage(Config.getUserFaceUrl(app.getUserID()),holder.vFace, HeadOptions);
				context.setResult(10801);
			}
		}
	}

	/**
	 * Pushes the named lawyer fields. The result is always false and is not used.
	 */
	public class SetLawyerTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			lawyer.setRemoteItem(_Lawyer, params[0]);
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			setLawyerTask = null;
		}
	}

	/**
	 * Holds the row views and value views from userinfo_base; every rl_ row sends its clicks to
	 * the fragment's onClick.
	 */
	private class ViewHolder {
		private View rl_usersign;
		private View rl_realName;
		private View rl_gender;
		private View rl_birthday;
		private View rl_nickName;
		private View rl_face;
		private View rl_area;
		private View rl_email;
		private View rl_account;// 账号

		private TextView tv_email;
		private TextView tv_usersign, tv_userid;
		private TextView vRealName, vGender, vNickName, vBirthday, vArea,tv_account,tv_cellphone;
		private ImageView vFace;

		public ViewHolder(View view) {
			tv_usersign = (TextView) view.findViewById(R.id.tv_usersign);
			tv_userid = (TextView) view.findViewById(R.id.tv_userid);
			vNickName = (TextView) view.findViewById(R.id.tv_nickName);
			vRealName = (TextView) view.findViewById(R.id.tv_realName);
			vGender = (TextView) view.findViewById(R.id.tv_gender);
			vArea = (TextView) view.findViewById(R.id.tv_area);
			vFace = (ImageView) view.findViewById(R.id.iv_head);
			vBirthday = (TextView) view.findViewById(R.id.tv_birthday);
			tv_account = (TextView) view.findViewById(R.id.tv_account);
			tv_cellphone = (TextView) view.findViewById(R.id.tv_cellphone);
			tv_email = (TextView) view.findViewById(R.id.tv_email);

			rl_birthday = view.findViewById(R.id.rl_birthday);
			rl_area = view.findViewById(R.id.rl_area);
			rl_nickName = view.findViewById(R.id.rl_nickName);
			rl_realName = view.findViewById(R.id.rl_realName);
			rl_gender = view.findViewById(R.id.rl_gender);
			rl_face = view.findViewById(R.id.rl_face);
			rl_email = view.findViewById(R.id.rl_email);
			rl_account = view.findViewById(R.id.rl_account);
			rl_usersign = view.findViewById(R.id.rl_usersign);
			rl_email.setOnClickListener(UserInfo_Base.this);
			rl_area.setOnClickListener(UserInfo_Base.this);
			rl_birthday.setOnClickListener(UserInfo_Base.this);
			rl_nickName.setOnClickListener(UserInfo_Base.this);
			rl_realName.setOnClickListener(UserInfo_Base.this);
			rl_gender.setOnClickListener(UserInfo_Base.this);
			rl_face.setOnClickListener(UserInfo_Base.this);
			rl_usersign.setOnClickListener(UserInfo_Base.this);
		}

		/**
		 * doSave compares new input with this displayed text to decide whether the nickname
		 * changed; getRealName does the same for the real name.
		 */
		public String getNickName() {
			return vNickName.getText().toString();
		}

		public String getRealName() {
			return vRealName.getText().toString();
		}
	}

}
