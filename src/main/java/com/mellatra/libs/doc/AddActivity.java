/*
 * Collects a document's type, title, description and file, then submits them in two requests.
 * onCreate builds the ViewHolder, which restores the last draft from SpUtils, and then initEntry
 * fetches the config holding the tip, the upload path and the column list. DataBind stores that
 * config and only then enables the column picker. saveData is reached from either the action bar
 * or button1; it validates the form and posts the metadata, and on success doUpload posts the file
 * to the config's upload path with the reply's Jump value as notify_url. onDestroy writes the form
 * back under the same keys that initData reads.
 */
package com.mellatra.libs.doc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.FileUtils;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;

import java.io.File;
import java.util.List;

import org.apache.http.Header;

@SuppressLint("ClickableViewAccessibility") 
public class AddActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ViewHolder holder;
	private String tag = AddActivity.class.getSimpleName();
	/**
	 * Holds the draft keys doc_up_title, doc_up_desc, doc_up_file and doc_up_column between
	 * visits.
	 */
	private SpUtils sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);
		
		String title = IntentUtils.getString(getIntent(), "title");
		if(TextUtils.isEmpty(title)){
			title = "上传文档";
		}
		setTitle(title);
		// sp must be assigned before the ViewHolder is built, because its constructor calls
		// initData, which reads the draft from sp.
		sp = SpUtils.getInstance(this);
		holder = new ViewHolder(getWindow().getDecorView());
		// Runs after the holder exists, because a successful reply calls DataBind, which writes
		// into holder views.
		initEntry();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the draft on every destroy. The file and column keys are written only when set, so
		// a null value leaves the earlier stored value in place.
		sp.put("doc_up_title", holder.et_title.getText().toString());
		sp.put("doc_up_desc", holder.et_description.getText().toString());
		if (upFile!=null) {
			sp.put("doc_up_file", upFile.getAbsolutePath());
		}
		if (selColumn!=null) {
			sp.put("doc_up_column", JsonUtils.toJson(selColumn));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Any column popup still showing is dismissed when the activity leaves the foreground.
		closePopupWindow();
	}
	
	public void closePopupWindow() {
		// setArrow does nothing until showColumn has set currentButton.
		setArrow(R.drawable.arrow_down3);
		if (popupWindow!=null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			// Nulling the popup lets showColumn build a fresh one on the next tap.
			popupWindow = null;
		}
	}
	
	private void setArrow(int resId){
		if (currentButton!=null) {
			currentButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, resId, 0);
		}
	}
	
	/**
	 * Stays null until a getConfig reply with Code 200 arrives. saveData will not send while it is
	 * null, and ColumnAdapter reads the columns from it.
	 */
	private Data entryData;
	
	private void initEntry(){
		RequestParams data = new RequestParams();
		data.put("method", "getConfig");
		data.put("userid", app.getUserid());
		GoTo(new Api("get", Config.getApiUrl()+"media"), data, new ResponseHandler() {
			@Override
			public void onCancel() {
				// Cancelling the config request closes the screen, since saveData will not submit
				// without entryData.
				finish();
			}
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				try {
					Data info = JsonUtils.fromJson(responseBody, Data.class);
					// Any code other than 200 shows the server message and closes the screen. A
					// parse exception is only printed, and the screen stays open without a config.
					if (info.Code==200) {
						DataBind(info);
					}else{
						showError(info.Message);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	public PopupWindow popupWindow;
	/**
	 * The view whose right-hand arrow icon setArrow flips between up and down while the popup is
	 * open.
	 */
	private TextView currentButton;
	/**
	 * The chosen file, which is restored from the draft path or set by the file picker.
	 */
	private File upFile;
	
	/**
	 * Finds the form views and wires the upload and submit clicks. tv_column gets its click
	 * listener later, in DataBind.
	 */
	class ViewHolder{
		
		public ViewHolder(View v) {
			tv_tip = (TextView) ViewUtils.findViewById(v, R.id.tv_tip);
			tv_up = (TextView) ViewUtils.findViewById(v, R.id.tv_up);
			tv_up.setOnClickListener(AddActivity.this);
			actionBar = (ActionBar) ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setTitle(getTitle());
			actionBar.setHomeAction(new BackAction());
			actionBar.addAction(new SubjectAction());
			tv_column = (TextView) ViewUtils.findViewById(v, R.id.tv_column);
			popwin_location = v.findViewById(R.id.popwin_location);
			et_title = (EditText) ViewUtils.findViewById(v, R.id.et_title);
			et_description = (EditText) ViewUtils.findViewById(v, R.id.et_description);
			button1 = (Button) ViewUtils.findViewById(v, R.id.button1);
			button1.setOnClickListener(AddActivity.this);
			initData();
		}

		private TextView tv_tip,tv_up; 
		private ActionBar actionBar;
		private TextView tv_column;
		private View popwin_location;
		private EditText et_title,et_description;
		private Button button1;
		
		private void initData() {
			String tmp = sp.getString("doc_up_tip", "");
			if (TextUtils.isEmpty(tmp)) {
				tmp = "建议在wifi环境下上传文件";
			}
			// Html.fromHtml lets the tip carry simple markup. DataBind may later replace this text
			// with the server's tip.
			tv_tip.setText(Html.fromHtml(tmp));
			
			et_title.setText(sp.getString("doc_up_title", ""));
			et_description.setText(sp.getString("doc_up_desc", ""));
			tmp = sp.getString("doc_up_file", "");
			if (!TextUtils.isEmpty(tmp)) {
				// The restored path is not checked here. saveData checks exists() before anything
				// is sent.
				upFile = new File(tmp);
				tv_up.setText(upFile.getName());
			}
			tmp = sp.getString("doc_up_column", "");
			if (!TextUtils.isEmpty(tmp)) {
				try {
					// Parses the JSON that onDestroy wrote from selColumn. If parsing fails,
					// selColumn stays null and the user must pick a column again.
					selColumn = JsonUtils.fromJson(tmp, Column.class);
					tv_column.setText(selColumn.title);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The action bar's submit button runs the same saveData as button1.
	 */
	class SubjectAction extends ActionBar.AbstractAction {
		public SubjectAction() {
			super(0,"提交");
		}
		@Override
		public void performAction(View view) {
			saveData();
		}
	}

	/**
	 * The shape of the getConfig reply, parsed by JsonUtils.
	 */
	class Data{
		private int Code;
		private String Message;
		private Result Model;
	}
	
	class Result{
		private String tip;
		/**
		 * The URL that doUpload posts the file to, instead of the media API.
		 */
		private String uppath;
		private List<Column> columns;
	}
	
	class Column{
		private int columnid;
		private String title;
	}

	private Column selColumn;

	/**
	 * The column picker is wired only here. This means the popup, and with it ColumnAdapter's
	 * reads of entryData, can only open after a successful config reply.
	 */
	private void DataBind(Data data) {
		entryData = data;
		holder.tv_column.setOnClickListener(this);
		// The server's tip replaces the stored or default tip only when it is non-empty.
		if(!TextUtils.isEmpty(data.Model.tip)){
			holder.tv_tip.setText(Html.fromHtml(data.Model.tip));
		}
	}

	private void showColumn() {
		// A second tap while the popup is showing does nothing. A popup that is no longer
		// showing is replaced by a fresh one.
		if (popupWindow==null || !popupWindow.isShowing()) {
			// Recording the button lets closePopupWindow reset this view's arrow.
			currentButton = holder.tv_column;
			setArrow(R.drawable.arrow_up3);
			View view = LayoutInflater.from(this).inflate(R.layout.column_list, null, false);
			new ColumnHolder(view);
			popupWindow = new PopupWindow(view);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// Any touch on the popup's content closes it. Returning false leaves the event to the
			// view's own handling.
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					closePopupWindow();
					return false;
				}
			});
			// The popup is focusable, so the back key reaches this listener and closes the popup
			// along with resetting the arrow.
			view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						closePopupWindow();
					}
					return false;
				}
			});
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();
			// The full-size popup is anchored below popwin_location.
			popupWindow.showAsDropDown(holder.popwin_location);
		}
	}
	
	class ColumnHolder{
		private ListView listView1;
		/**
		 * Every count and item call reads entryData.Model.columns directly, so the list always
		 * shows the current config's columns.
		 */
		private ColumnAdapter adapter = new ColumnAdapter(AddActivity.this);
		public ColumnHolder(View v) {
			listView1 = (ListView) ViewUtils.findViewById(v, R.id.listView1);
			listView1.setAdapter(adapter);
			listView1.setOnItemClickListener(AddActivity.this);
		}
	}
	
	class ColumnAdapter extends BaseAdapter{

		private Context context;
		
		public ColumnAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return entryData.Model.columns.size();
		}
		@Override
		public Column getItem(int position) {
			return entryData.Model.columns.get(position);
		}
		@Override
		public long getItemId(int position) {
			// onItemClick looks the column up by position, so no row id is needed.
			return 0;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Column item = getItem(position);
			// A newly inflated row stores its ItemHolder as the view tag, and a recycled row
			// reuses that tag instead of searching for its views again.
			if (view==null) {
				view = LayoutInflater.from(context).inflate(R.layout.column_item10, null);
				new ItemHolder(view).DataBind(item);
			}else{
				((ItemHolder)view.getTag()).DataBind(item);
			}
			return view;
		}
		
		class ItemHolder{
			private TextView tv_title;
			public ItemHolder(View v) {
				tv_title = (TextView) ViewUtils.findViewById(v, R.id.tv_title);
				v.setTag(this);
			}
			public void DataBind(Column item) {
				tv_title.setText(item.title);
			}
		}
		
	}
	
	private void selFile() {
		 Intent intentFromGallery = new Intent();
         intentFromGallery.setType("*/*"); // 设置文件类型
         intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
         // The request code is matched in onActivityResult to recognise this picker's result.
         startActivityForResult(intentFromGallery, 2013);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code and a non-null intent are checked before the picked Uri is used.
		if(requestCode==2013 && data!=null){
			 // The Uri is converted to a filesystem path so that the file can be kept as a File,
			 // checked with exists() and sent in doUpload.
			 String filePath = FileUtils.getPath(this, data.getData());
			 upFile = new File(filePath);
			 holder.tv_up.setText(upFile.getName());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_column) {
			showColumn();
		} else if (id == R.id.button1) {
			saveData();
		} else if (id == R.id.tv_up) {
			selFile();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Column item = (Column) parent.getItemAtPosition(position);
		// The chosen title is shown, the popup is closed and its arrow reset, and selColumn
		// becomes the value saveData's first check tests.
		holder.tv_column.setText(item.title);
		closePopupWindow();
		selColumn = item;
	}
	
	/**
	 * Checks run in order and stop at the first failure: column, title, description, then an
	 * existing file. Nothing is sent until the config has arrived.
	 */
	private void saveData() {
		if (selColumn==null) {
			showMessage("请选择文档类型");
		}else if(TextUtils.isEmpty(holder.et_title.getText() )){
			holder.et_title.setError("请输入文档标题");
			holder.et_title.requestFocus();
		}else if(TextUtils.isEmpty(holder.et_description.getText() )){
			holder.et_description.setError("请输入文档描述");
			holder.et_description.requestFocus();
		}else if(upFile==null || !upFile.exists()){
			showMessage("请选择要上传的文件");
		}else if (entryData!=null){
			RequestParams data = new RequestParams();
			data.put("method", "doAdd");
			data.put("userid", app.getUserid());
			// The column id is sent boxed as an Integer, in the same way doUpload sends it.
			data.put("columnid", Integer.valueOf(selColumn.columnid)); 
			data.put("title", holder.et_title.getText());
			data.put("detail", holder.et_description.getText());
			// First stage: the metadata is posted without the file. Only a Code 200 reply leads to
			// the upload, and its Jump value becomes the callback for the second stage.
			GoTo(new Api("post", Config.getApiUrl()+"media"), data, new ResponseHandler() {
				@Override
				public void onSuccess(Response response, String responseBody) {
					Log.d(tag, responseBody);
					try {
						Msg msg = JsonUtils.fromJson(responseBody, Msg.class);
						if (msg.Code!=200) {
							showError(msg.Message);
						}else{
							doUpload(msg.Jump);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	class Msg{
		private int Code;
		private String Message;
		private String Jump;
	}
	
	/**
	 * Called only from saveData's success path, so selColumn, upFile and entryData have all passed
	 * saveData's checks by the time this runs.
	 */
	private void doUpload(String callBack) {
		RequestParams data = new RequestParams();
		data.put("userid", app.getUserid()); 
		data.put("columnid", Integer.valueOf(selColumn.columnid));
		data.put("notify_url", callBack);
		// The file goes in the file1 field alongside the user, the column and the notify_url taken
		// from the first stage.
		data.put("file1", upFile);
		GoTo(new Api("post", entryData.Model.uppath), data, new ResponseHandler() {
			@Override
			public void onStart() {
			}
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				try {
					Msg msg = JsonUtils.fromJson(responseBody, Msg.class);
					if (msg.Code!=200) {
						showError(msg.Message);
					}else{
						showSuccess("上传成功");
						// After a successful upload the screen closes, and onDestroy still saves
						// the form fields as a draft.
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (responseBody!=null) {
					// The body is only logged, decoded with the platform default charset. No
					// message is shown to the user.
					String tmp = new String(responseBody); 
					Log.d(tag, tmp);
				}
			}
		});
	}
}
