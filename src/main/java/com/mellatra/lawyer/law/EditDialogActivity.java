/*
 * Edits one value on a screen whose text field and image picker are each shown or hidden by bits
 * of the EditType intent extra, then hands the result back to the caller with setResult. The Save
 * action checks the Require flag and an optional regular expression before it returns StrValue and
 * ImageData. Picking an image is a chain of activity results: gallery or camera, then a 500 by 500
 * crop into a temp file, then a downsampled decode. The decoded image is saved as JPEG under
 * ImagePath/ImageFileName and encoded into ImageData. imageUri carries the current image location
 * from each step of that chain to the next.
 */
package com.mellatra.lawyer.law;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Define;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.RegExp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EditDialogActivity extends BaseActivity {
	

	private String RequirePrompt;
	private boolean Require=false;
	private String Prompt;
	private String EditPrompt;
	private int EditType;
	private String StrValue;
	private String ImagePrompt;
	private String ImagePath;
	private String ImageFileName;
	private String ImageData;
	private Uri imageUri;//原图保存的地址
	private final String IMAGE_FILE_LOCATION="temp.jpg";
	private String Pattern;
	private String PatternPrompt;
	private ViewHolder holder;
	
	
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	
	/**
	 * Its field initializers call the activity's findViewById, so it can only be built after
	 * setContentView; onCreate creates it right after that call.
	 */
	class ViewHolder{
		private EditText StrValue=(EditText) findViewById(R.id.editText1);
		private TextView textView1=(TextView) findViewById(R.id.textView1);
		private View single_edit = findViewById(R.id.single_edit);
		private TextView textView2=(TextView) findViewById(R.id.textView2);
		private View up_image = findViewById(R.id.up_image);
		private View btn1 = findViewById(R.id.btn1);
		private ImageView image=(ImageView) findViewById(R.id.imageView1);
		
		public String getStrValue(){
			return StrValue.getText().toString();
		}
		
		public ViewHolder(){
			btn1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					doSelPic();
				}
			});
		}
	}
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_dialog);
		Intent intent=getIntent();
		// Every setting comes from the launching intent, so string extras that were not supplied
		// stay null. EditType defaults to 0, which shows only the text field.
		Require=intent.getBooleanExtra("Require", false);
		this.RequirePrompt=intent.getStringExtra("RequirePrompt");
		Prompt=intent.getStringExtra("Prompt");
		EditPrompt=intent.getStringExtra("EditPrompt");
		EditType=intent.getIntExtra("EditType", 0);
		StrValue=intent.getStringExtra("StrValue");
		ImagePrompt=intent.getStringExtra("ImagePrompt");
		ImagePath=intent.getStringExtra("ImagePath");
		ImageFileName=intent.getStringExtra("ImageFileName");
		imageUri=Uri.parse(IMAGE_FILE_LOCATION);
		Pattern=intent.getStringExtra("Pattern");
		PatternPrompt=intent.getStringExtra("PatternPrompt");
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle(intent.getStringExtra("Title"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
		actionBar.addAction(new doSaveBar());
		 
		 holder=new ViewHolder();
		 // Init reads the holder's views, so the holder must be created first.
		 Init();
	}
	 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	 
	private void Init(){
		holder.single_edit.setVisibility(View.GONE);
		holder.up_image.setVisibility(View.GONE);
		// EditType works as a set of bits: 0, or any value with bit 2 set, shows the text field,
		// and bit 4 shows the image area. For example, 6 shows both, 4 shows only the image and 2
		// shows only the text.
		if (this.EditType==0||(EditType|2)==EditType){
			holder.textView1.setText(Html.fromHtml(Prompt));
			holder.StrValue.setText(StrValue);
			holder.StrValue.setHint(EditPrompt);
			holder.single_edit.setVisibility(View.VISIBLE);
		}
		if ((EditType|4)==EditType){
			holder.up_image.setVisibility(View.VISIBLE);
			holder.textView2.setText(Html.fromHtml(ImagePrompt));
			// The stored image file, if it decodes, is shown as the starting preview; a null
			// drawable leaves the image view as laid out.
			Drawable drawable =  DrawingHelper.fileToDrawable(getResources(), new File(ImagePath,ImageFileName));
			if (drawable!=null){
				holder.image.setImageDrawable(drawable);
			}
		}
	}
	
	
	
	private class doSaveBar extends ActionBar.AbstractAction {
	    public doSaveBar() {
	      super(0,R.string.btn_ok);
	    }
	    @Override
	    public void performAction(View view) {
	    	// Checks run in order: an empty required field stops first with RequirePrompt, then a
	    	// non-empty Pattern must match, and otherwise the value is returned as typed.
	    	// ImageData is null in the result unless getImageToView set it during this visit.
	    	if (Require && holder.getStrValue().length()<1) {
	    		holder.StrValue.setError(RequirePrompt);
				holder.StrValue.requestFocus();
			}else if (Pattern!=null && !TextUtils.isEmpty(Pattern)){
				if (RegExp.Check(Pattern, holder.getStrValue())) {
					Intent data=new Intent();
					data.putExtra("StrValue", holder.getStrValue());
					data.putExtra("ImageData", ImageData);
					setResult(RESULT_OK,data);
			    	finish();	
				}else {
					holder.StrValue.setError(PatternPrompt);
					holder.StrValue.requestFocus();
				}
			}else {
				Intent data=new Intent();
				data.putExtra("StrValue", holder.getStrValue());
				data.putExtra("ImageData", ImageData);
				setResult(RESULT_OK,data);
		    	finish();
			}
	    	
	    }
	}
	
	private void doSelPic(){
		  new AlertDialog.Builder(this)
		  .setTitle(getString(R.string.btn_upload_image))
		   .setItems(getResources().getStringArray(R.array.user_selpic_values), 
				   new DialogInterface.OnClickListener() {
		     @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	 // Positions follow the order of the user_selpic_values array: 0 opens a content
		    	 // picker for any image type and 1 opens the camera.
		    	 switch (which) {
		         case 0:
		        	 Intent intentFromGallery = new Intent();
		   	         intentFromGallery.setType("image/*"); // 设置文件类型
		   	         intentFromGallery
		   	                 .setAction(Intent.ACTION_GET_CONTENT);
		        	 EditDialogActivity.this
		   	                 .startActivityForResult(intentFromGallery,
		   	                		Define.IMAGE_REQUEST_CODE);
		        	 break;
		         case 1:
		        	 Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		          File file=new File(Fetch.getDataPath(EditDialogActivity.this, null), IMAGE_FILE_LOCATION);
		          // Deleting the temp file first means the camera writes a fresh file. imageUri is
		          // pointed at that file so the camera result handler crops it and does not need
		          // to read the result intent.
		          file.delete();
		          imageUri=Uri.fromFile(file);
		          intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		          EditDialogActivity.this
	                 .startActivityForResult(intent,
		                		Define.CAMERA_REQUEST_CODE);
		          break;
		           default:
		           break;
		         }
		     dialog.dismiss();
		    }
		   })
		   .setNegativeButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
			  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		}).show();
		 }

	

	/**
	 * The crop writes to the temp file, which becomes imageUri, and returns no bitmap data, so the
	 * 4002 result reads imageUri instead of the result intent.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {  
	    Intent intent = new Intent("com.android.camera.action.CROP");  
	    intent.setDataAndType(uri, "image/*");  
	    intent.putExtra("crop", "true");  
	    intent.putExtra("scale", true);  
	    // This is the same temp file the camera writes, so in the camera path the crop reads and
	    // writes one file.
	    Uri output = Uri.fromFile(new File(Fetch.getDataPath(this, null), IMAGE_FILE_LOCATION));
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
	    imageUri = output;
	    intent.putExtra("return-data", false);  
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
	    intent.putExtra("noFaceDetection", false);
	    startActivityForResult(intent, requestCode);  
	}
	
	private Bitmap decodeUriAsBitmap(Uri uri){
	    Bitmap bitmap = null;
        try {
        	BitmapFactory.Options options=new BitmapFactory.Options();
        	options.inSampleSize=1;
        	// first pass reads only the bounds to compute the sample size
        	options.inJustDecodeBounds=true;
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			// The stream is opened again below because the bounds pass has already read it.
			options.inSampleSize = DrawingHelper.computeSampleSize(options, 800);
			options.inJustDecodeBounds = false;  
			options.inDither = false;  
			// RGB_565 stores two bytes per pixel instead of the four of ARGB_8888 and keeps no
			// alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
	        in = getContentResolver().openInputStream(uri);
	        try {
	        	bitmap = BitmapFactory.decodeStream(in, null, options);
	        } finally {
	        	in.close();
	        }
		} catch (IOException e) {
			// Any IOException leaves bitmap null, so the caller receives null.
			e.printStackTrace();
		}
	    return bitmap;  
	}
	
	private void getImageToView(Intent data) {  
        try {
        	Bitmap bitmap = decodeUriAsBitmap(imageUri);
        	// The bitmap is stored before BitmapToString runs because that call reads the file at
        	// ImagePath/ImageFileName by path. An exception thrown before the assignment is
        	// printed and swallowed, and ImageData keeps its previous value.
        	storeInSD(bitmap);
			File file=new File(ImagePath,ImageFileName);
			ImageData=DrawingHelper.BitmapToString(file.toString());
        	holder.image.setImageBitmap(bitmap);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	

	
	private void storeInSD(Bitmap bitmap){
		// With no file name nothing is written. createNewFile does nothing if the file exists, and
		// FileOutputStream truncates it, so each save replaces the earlier image at JPEG quality
		// 50.
		if (!TextUtils.isEmpty(ImageFileName)){
			File file=new File(ImagePath,ImageFileName);
			
			try {
			 file.createNewFile();
			 FileOutputStream  fos = new  FileOutputStream(file);
			 try {
			  bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			  fos.flush();
			 } finally {
			  fos.close();
			 }
			 
			} catch (FileNotFoundException  e) {
			 e.printStackTrace();
			} catch (IOException e) {
			 e.printStackTrace();
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // Each result moves the image chain forward: a gallery pick and a successful camera
		 // capture both lead to a crop, and the crop result loads the image.
		 switch (requestCode) {
	      case Define.IMAGE_REQUEST_CODE:
	    	  if (data!=null){
	    		  // The picked content URI replaces imageUri as the crop input; this branch checks
	    		  // only that data is non-null, not resultCode.
	    		  imageUri=data.getData();
	    		  cropImageUri(imageUri,500, 500, Define.RESULT_REQUEST_CODE);
	    	  }
	    	  break;
	      case Define.CAMERA_REQUEST_CODE:
	    		 // The camera branch needs only resultCode, because imageUri was set before the
	    		 // camera was launched.
	    		 if (resultCode==RESULT_OK){
	    			 cropImageUri(imageUri,500, 500, Define.RESULT_REQUEST_CODE);
	    		 }
	    	  break;
	      case Define.RESULT_REQUEST_CODE:
	    	  if (data!=null){
	    		  getImageToView(data);
	    	  }
	    	  break;
	      default:
	    	  break;
		 }
	}
}
