/*
 * Implements a small edit dialog driven by intent extras. The EditType bits decide whether a text
 * field, an image picker, or both appear. The image path runs gallery or camera, then the system
 * crop into a temp file, then a sampled decode. The result is saved as a JPEG to
 * ImagePath/ImageFileName, and that file is encoded into ImageData. The imageUri field carries the
 * temp file location between these separate activity results. Saving validates the text against
 * the required flag and an optional pattern, then returns StrValue and ImageData to the caller
 * with RESULT_OK.
 */
package com.mellatra.activity;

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
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.RegExp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("ConstantConditions")
public class EditDialogActivity extends BaseActivity {
    private String Prompt, EditPrompt, RequirePrompt;
    private String ImagePrompt, ImagePath, ImageFileName;
    private String StrValue, Pattern, PatternPrompt;
    /**
     * Stays null unless an image has been processed, so a text-only save returns a null
     * "ImageData" extra.
     */
    private String ImageData;
    /**
     * Shared across the pick, camera and crop steps; each result handler reads the value the
     * previous step stored.
     */
    private Uri imageUri;
    private ViewHolder holder;
    /**
     * Treated as bit flags in Init: 2 shows the text field and 4 shows the image picker, and 0
     * means text only.
     */
    private int EditType;
    private final String IMAGE_FILE_LOCATION = "temp.jpg";
    private boolean Require = false;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the ViewHolder is built, since its constructor looks up views in this
        // layout.
        setContentView(R.layout.edit_dialog);
        Intent parent = getIntent();
        Require = parent.getBooleanExtra("Require", false);
        RequirePrompt = parent.getStringExtra("RequirePrompt");
        Prompt = parent.getStringExtra("Prompt");
        EditPrompt = parent.getStringExtra("EditPrompt");
        EditType = parent.getIntExtra("EditType", 0);
        StrValue = parent.getStringExtra("StrValue");
        ImagePrompt = parent.getStringExtra("ImagePrompt");
        ImagePath = parent.getStringExtra("ImagePath");
        ImageFileName = parent.getStringExtra("ImageFileName");
        // Starts as a bare relative uri; doSelPic or the gallery result replaces it with a real
        // file uri before any crop uses it.
        imageUri = Uri.parse(IMAGE_FILE_LOCATION);
        Pattern = parent.getStringExtra("Pattern");
        PatternPrompt = parent.getStringExtra("PatternPrompt");

        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
        actionBar.setTitle(parent.getStringExtra("Title"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAction(new BackAction());
        actionBar.addAction(new doSaveBar());

        holder = new ViewHolder();
        Init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Hides both sections first so that only the flagged ones appear.
     */
    private void Init() {
        holder.single_edit.setVisibility(View.GONE);
        holder.up_image.setVisibility(View.GONE);

        // A bit is set when OR-ing it in changes nothing. For EditType 6, 6|2 is 6 and 6|4 is 6,
        // so both sections show. For EditType 4, 4|2 is 6, which differs from 4, so only the image
        // section shows.
        if ((EditType == 0) || ((EditType | 2) == EditType)) {
            holder.textView1.setText(Html.fromHtml(Prompt));
            holder.StrValue.setText(Html.fromHtml(StrValue));
            holder.StrValue.setHint(EditPrompt);
            holder.single_edit.setVisibility(View.VISIBLE);
        }
        if ((EditType | 4) == EditType) {
            holder.up_image.setVisibility(View.VISIBLE);
            holder.textView2.setText(Html.fromHtml(ImagePrompt));
            // Previews an image already saved at the target path; if the helper returns null, the
            // default image stays.
            Drawable d = DrawingHelper.fileToDrawable(getResources(), new File(ImagePath, ImageFileName));
            if (d != null) {
                holder.image.setImageDrawable(d);
            }
        }
    }

    /**
     * Item 0 of the choice list opens the gallery and item 1 opens the camera, matching the order
     * of the string array.
     */
    private void doSelPic() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.btn_upload_image))
                .setItems(getResources().getStringArray(R.array.user_selpic_values),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case 0:
                                        //从相册中选取图片
                                        Intent intentFromGallery = new Intent();
                                        intentFromGallery.setType("image/*");
                                        intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(intentFromGallery, Define.IMAGE_REQUEST_CODE);
                                        break;
                                    case 1:
                                        //拍照
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Any old temp capture is deleted so the camera writes a
                                        // fresh file at the uri it is given.
                                        File file = new File(Helper.getDataPath(EditDialogActivity.this, null), IMAGE_FILE_LOCATION);
                                        file.delete();
                                        imageUri = Uri.fromFile(file);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                        startActivityForResult(intent, Define.CAMERA_REQUEST_CODE);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The crop writes to imageUri, and return-data is false, so the result is read
     * from that uri rather than from the returned intent.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Decodes in two passes. The first reads only the bounds, and the helper turns them and 800
     * into a sample size. The stream is reopened because the first pass has consumed it. RGB_565
     * uses two bytes per pixel instead of four.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            InputStream in = EditDialogActivity.this.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                // Closing in finally releases the stream even when decoding throws.
                if (in != null) in.close();
            }
            options.inSampleSize = DrawingHelper.computeSampleSize(options, 800);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            in = EditDialogActivity.this.getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                if (in != null) in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null if the uri cannot be opened or read.
        return bitmap;
    }

    /**
     * Reads the cropped image from imageUri, not from the intent. If saving throws, ImageData and
     * the preview keep their previous values.
     */
    private void getImageToView(Intent data) {
        try {
            Bitmap bitmap = decodeUriAsBitmap(imageUri);
            storeInSD(bitmap);
            File file = new File(ImagePath, ImageFileName);
            ImageData = DrawingHelper.BitmapToString(file.toString());
            holder.image.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeInSD(Bitmap thumb) {
        if (!TextUtils.isEmpty(ImageFileName)) {
            File file = new File(ImagePath, ImageFileName);
            try {
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // JPEG at quality 50; the file written here is the one encoded into ImageData.
                    thumb.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Rethrown unchecked so getImageToView skips the encode and preview for a file
                // that was not written.
                throw new RuntimeException(e);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A cancelled gallery pick returns null data and stops the flow.
            case Define.IMAGE_REQUEST_CODE:
                if (data != null) {
                    Uri source = data.getData();
                    // The crop output always goes to the temp file in the app data path, whichever
                    // source was chosen.
                    imageUri = Uri.fromFile(new File(Helper.getDataPath(EditDialogActivity.this, null), IMAGE_FILE_LOCATION));
                    cropImageUri(source, 500, 500, Define.RESULT_REQUEST_CODE);
                }
                break;
            case Define.CAMERA_REQUEST_CODE:
                // The camera returns no uri when EXTRA_OUTPUT is set, so this uses the file uri
                // set in doSelPic. Nothing is cropped unless the capture succeeded.
                if (resultCode == RESULT_OK) {
                    cropImageUri(imageUri, 500, 500, Define.RESULT_REQUEST_CODE);
                }
                break;
            // Null data here means the crop was cancelled, so the earlier image and ImageData are
            // kept.
            case Define.RESULT_REQUEST_CODE:
                if (data != null) {
                    getImageToView(data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up every view once and wires the upload button to the picture chooser.
     */
    class ViewHolder {
        private EditText StrValue;
        private TextView textView1, textView2;
        private View single_edit, up_image;
        private View btn1;
        private ImageView image;

        public String getStrValue() {
            // Returns the current field text, which is empty rather than null when nothing is
            // typed.
            return StrValue.getText().toString();
        }

        public ViewHolder() {
            StrValue = (EditText) findViewById(R.id.editText1);
            textView1 = (TextView) findViewById(R.id.textView1);

            single_edit = findViewById(R.id.single_edit);

            textView2 = (TextView) findViewById(R.id.textView2);
            up_image = findViewById(R.id.up_image);
            btn1 = findViewById(R.id.btn1);
            image = (ImageView) findViewById(R.id.imageView1);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSelPic();
                }
            });
        }
    }

    private class doSaveBar extends ActionBar.AbstractAction {
        public doSaveBar() {
            // Text-only action with no icon.
            super(0, R.string.text_save);
        }

        @Override
        public void performAction(View view) {
            // The required check runs first, so an empty required field shows RequirePrompt even
            // when a pattern is also set.
            if (Require && holder.getStrValue().length() < 1) {
                holder.StrValue.setError(RequirePrompt);
                holder.StrValue.requestFocus();
            } else if (((Pattern != null) && (!TextUtils.isEmpty(Pattern))) && (!RegExp.Check(Pattern, holder.getStrValue()))) {
                holder.StrValue.setError(PatternPrompt);
                holder.StrValue.requestFocus();
            } else {
                Intent data_intent = new Intent();
                data_intent.putExtra("StrValue", holder.getStrValue());
                data_intent.putExtra("ImageData", ImageData);
                // The caller gets RESULT_OK only from this branch; the back action finishes
                // without setting a result.
                setResult(RESULT_OK, data_intent);
                finish();
            }
        }
    }
}
