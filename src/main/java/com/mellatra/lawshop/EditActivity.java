/*
 * Lets a user edit an existing legal product and save it. onCreate binds the product found locally
 * under the ProductID extra; on new app versions it also fetches the product from the ApiUri extra
 * and binds again. Dialogs, the column picker and the time picker all write into the shared model
 * field. setAttr shows either a single price field or one price row per service type, depending on
 * the chosen column's settings. doSave always runs checkData first, which copies the form into
 * model, then sends model through the new API or the legacy HttpHelper endpoint and stores the
 * result locally.
 */
package com.mellatra.lawshop;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.bll.Config;
import com.mellatra.bll.Dictionary;
import com.mellatra.bll.Product;
import com.mellatra.bll.ProductColumn;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EConfig;
import com.mellatra.model.EDictionary;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.EProductColumn;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.Power;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The product being edited. The dialogs, onActivityResult and checkData all write into this
	 * one object, and doSave sends it unchanged.
	 */
	private EProduct model;
	private Product product;
	private ProductColumn pc;
	private ViewHolder holder;
	private ActionBar actionBar;
	/**
	 * Set by setAttr when the column tag has bit 2048. checkData requires a description only when
	 * this is true.
	 */
	private boolean NeedDetails;
	private LoadingDialog loading;
	private EConfig config;
	/**
	 * Keeps the product's ProductData so setAttr can put it back when a column of attribute type 1
	 * is chosen after another column has cleared it.
	 */
	private String oldData;
	/**
	 * Starts as an empty Response so doSave can still ask it for the update URI before IniApi's
	 * request has succeeded. IniApi replaces it with the server's response.
	 */
	private Response rawResponse = new Response();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_product_add);
		loading = new LoadingDialog(this);
		loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
		actionBar.setTitle("编辑法律产品");
		actionBar.addAction(new doSaveAction());
		userinfo = UserInfo.getInstance(this);
		product = Product.getInstance(this);
		pc = ProductColumn.getInstance(this);
		// Must come after setContentView, because ViewHolder's field initializer and constructor
		// both call findViewById.
		holder = new ViewHolder();
		config = Config.getInstance(this).getItem(
				"law_config_v1");
		// With no stored entry, an empty JSON config is used, so checkData falls back to a minimum
		// price of 0.
		if (config == null) {
			config = new EConfig();
			config.ConfData = "{}";
		}
		// The ProductID extra defaults to 0. When no local product matches, DataBind gets null and
		// starts a blank model owned by the current user.
		DataBind(product.getItem(getIntent().getIntExtra("ProductID", 0)));
		if (app.isNewVersion())
			IniApi(getIntent().getStringExtra("ApiUri"));
	}
	
	/**
	 * 初始化API接口
	 */
	private void IniApi(String ApiUri){
		// The request is sent with no parameters. A successful reply replaces both the local copy
		// and the form contents.
		GoTo(ApiUri, null,new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody) {
				// Stored whatever the result code is, because doSave reads the update endpoint
				// from this response.
				rawResponse=response;
				if(response.getCode()==200){
					EProduct pro=new EProduct(response.getResult());
					// Written to the local store before binding, so the local copy matches what
					// the form shows.
					product.Insert(pro);
					DataBind(pro);
				}
				
			}
			
		});
	}
	
	@Override
	protected void onDestroy() {
		if (loading != null && loading.isShowing())
			loading.dismiss();
		super.onDestroy();
	}

	/**
	 * A null model gives a fresh product with only UserID set, and the form is left as laid out.
	 * Otherwise each field is filled. The shelf text is chosen by bit 4 of Status: Status 6 gives
	 * 6|4 == 6, so "立即上架"; Status 2 gives 6 ≠ 2, so "暂不上架".
	 */
	private void DataBind(EProduct model) {
		if (model == null) {
			this.model = new EProduct();
			this.model.UserID = app.getUserID();
		} else {
			this.model = model;
			holder.et_details.setText(model.Details);
			// Always shows two decimals; for example, a price of 12.5 appears as "12.50".
			DecimalFormat df = new DecimalFormat("0.00");
			holder.et_price.setText(df.format(model.Price));
			holder.et_productname.setText(model.ProductName);
			holder.tv_column.setText(pc.getName(model.ColumnID));
			holder.tv_unit.setText(model.PriceUnit);
			holder.tv_status.setText((model.Status | 4) == model.Status ? "立即上架"
					: "暂不上架");
			holder.tv_buymode
					.setText((model.Status | 1024) == model.Status ? "用户购买前需先咨询"
							: "用户可直接购买");
			// Runs last, because it may swap the single price field for per-service rows and may
			// clear ProductData.
			setAttr(pc.getItem(model.ColumnID));
		}
	}

	/**
	 * Returns the index of the first entry that contains val as a substring, or -1 when none does.
	 * The result becomes the preselected choice in onSelUnit.
	 */
	private int getIndex(String[] data, String val) {
		for (int i = 0; i < data.length; i++) {
			if (data[i].contains(val))
				return i;
		}
		return -1;
	}

	/**
	 * 选择产品单位
	 * 
	 * @param v
	 */
	public void onSelUnit(View v) {
		// Units come from the selected column, so a column has to be chosen before units can be
		// listed.
		if (model.ColumnID < 1) {
			showMessage("请选择服务类别");
			return;
		}
		final String[] texts=pc.getItem(model.ColumnID).getUnits();
		final Alert d = Alert.create(this, "选择产品单位", "", false);
		d.setSingleChoiceItems(getIndex(texts, model.PriceUnit),
				new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						
					}
				}, texts);
		d.setRightButtonText("确定");
		d.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An index outside texts leaves the unit empty. checkData rejects an empty unit
				// when the single price field is visible.
				model.PriceUnit = (d.getRadioSelectID() >= 0&&d.getRadioSelectID()<texts.length)?texts[d.getRadioSelectID()]
						: "";
				holder.tv_unit.setText(model.PriceUnit);
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * 设置上架状态
	 * 
	 * @param v
	 */
	public void onSelStatus(View v) {
		// Preselects index 0 ("立即上架") when bit 4 of Status is set, otherwise index 1.
		int val = (model.Status | 4) == model.Status ? 0 : 1;
		final String[] texts = { "立即上架", "暂不上架" };
		final Alert d = Alert
				.create(this, "设置上架状态",
						"请设置产品上架状态，暂不上架的产品用户无法查询.",
						false);
		d.setSingleChoiceItems(val, new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

			}
		}, texts);
		d.setRightButtonText("确定");
		d.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Index 0 matches texts[0]. Both choices make the same two Power calls with the
				// arguments 1 and 2 swapped.
				if (d.getRadioSelectID() == 0) {
					model.Status = Power.MinusValue(model.Status, 1);// 移除禁止状态
					model.Status = Power.PlusValue(model.Status, 2);// 改为启用状态
				} else {
					model.Status = Power.MinusValue(model.Status, 2);
					model.Status = Power.PlusValue(model.Status, 1);
				}
				holder.tv_status.setText(texts[d.getRadioSelectID()]);
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * 设置购买方式
	 * 
	 * @param v
	 */
	public void onSetBuyMode(View v) {
		// Preselects the consult option (index 0) when bit 1024 of Status is set.
		int val = (model.Status | 1024) == model.Status ? 0 : 1;
		final String[] texts = { "用户购买前需先咨询", "用户可直接购买" };
		final Alert d = Alert
				.create(this,
						"设置购买方式",
						Html.fromHtml("咨询购买：当您某些商品不常有空接单时设置成此模式<br />"
								+ "直接购买：用户无需确认直接可下定单."),
						false);
		d.setSingleChoiceItems(val, new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			}
		}, texts);
		d.setRightButtonText("确定");
		d.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The consult choice calls PlusValue with 10 and direct purchase calls MinusValue
				// with 10. The label is set from the same chosen index.
				if (d.getRadioSelectID() == 0) {
					model.Status = Power.PlusValue(model.Status, 10);
				} else {
					model.Status = Power.MinusValue(model.Status, 10);
				}
				holder.tv_buymode.setText(texts[d.getRadioSelectID()]);
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * 保存按钮事件
	 * 
	 * @param v
	 */
	public void onSave(View v) {
		doSave();
	}

	/**
	 * Checks the form in order and stops at the first failure, putting focus or a message on the
	 * failing field. Values are written into model as it goes, so a failed check can leave model
	 * partly updated. It returns true only after every check has passed.
	 */
	private boolean checkData() {
		if (model.ColumnID < 1) {
			showMessage("请选择服务类别");
			return false;
		}
		if (holder.ll_productname.getVisibility() == View.VISIBLE
				&& TextUtils.isEmpty(holder.et_productname.getText())) {
			holder.et_productname.setError("请输入产品名称");
			holder.et_productname.requestFocus();
			return false;
		}
		// This length check runs even when the name row is hidden.
		if (holder.et_productname.getText().length() > 50) {
			holder.et_productname.setError("产品名称不能超过50个字符");
			holder.et_productname.requestFocus();
			return false;
		}
		// Stays 0 if the config has no readable minprice, and 0 turns off every lower-bound check
		// below.
		float minprice = 0;
		try {
			minprice = config.getFloat("minprice");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The float is formatted by %1$s; for example, a minprice of 50 gives "价格不能低于50.0元".
		String minpricetip = String.format("价格不能低于%1$s元", minprice);
		if (holder.ll_price.getVisibility() == View.VISIBLE) {
			if (TextUtils.isEmpty(holder.et_price.getText())) {
				holder.et_price.setError("请输入产品价格");
				holder.et_price.requestFocus();
				return false;
			}
			try {
				model.Price = Float.valueOf(holder.et_price.getText()
						.toString());
			} catch (Exception e) {
				holder.et_price.setError("价格只能是数字");
				holder.et_price.requestFocus();
				return false;
			}

			if (minprice > 0 && model.Price < minprice) {
				holder.et_price.setError(minpricetip);
				holder.et_price.requestFocus();
				return false;
			}

			// 10000 * 1000 = 10,000,000, which is the 1000万 in the message. The per-row checks
			// below use the same limit.
			if (model.Price > 10000 * 1000) {// 1000万
				holder.et_price.setError("价格不能超过1000万");
				holder.et_price.requestFocus();
				return false;
			}
			
			// A unit is required only in the single-price layout.
			if(TextUtils.isEmpty(model.PriceUnit)){
				showMessage("请设置产品单位");
				return false;
			}
		}

		if (NeedDetails && holder.et_details.getVisibility()==View.VISIBLE &&TextUtils.isEmpty(holder.et_details.getText())) {
			holder.et_details.setError("请填写产品描述");
			holder.et_details.requestFocus();
			return false;
		}
		if (holder.et_details.getText().length() > 4000) {
			holder.et_details.setError("产品描述不能超过4000个字符");
			holder.et_details.requestFocus();
			return false;
		}

		model.Details = holder.et_details.getText().toString();
		model.ProductName = holder.et_productname.getText().toString();
		// When the name row is hidden, the column's displayed name is used as the product name.
		if (holder.ll_productname.getVisibility() != View.VISIBLE)
			model.ProductName = holder.tv_column.getText().toString();
		model.Updated = TimeHelper.getDate();

		// The aggregates are reset so that a save after switching to single-price mode does not
		// keep values from earlier rows.
		model.minPrice = 0.0f;
		model.maxPrice = 0.0f;
		model.serviceType = 0L;
		if (holder.ll_box != null && holder.ll_box.getVisibility() == View.VISIBLE) {
			Fetch.Debug(TAG, "Count=" + holder.ll_prices.getChildCount());
			float p = 0;
			JSONObject json = new JSONObject();
			int count = 0;
			ItemHolder h;
			for (int i = 0; i < holder.ll_prices.getChildCount(); i++) {
				// Each row's ItemHolder is read from the view tag set in the ItemHolder
				// constructor.
				h = (ItemHolder) holder.ll_prices.getChildAt(i).getTag();
				p = h.getPrice();
				if (!h.cb_title.isChecked()) {
					continue;
				}

				// With a minimum set, every checked row must be between it and the cap. Without
				// one, checked rows at 0 or below are skipped silently and do not count.
				if (minprice > 0) {
					if (p < minprice) {
						h.et_price.setError(minpricetip);
						h.et_price.requestFocus();
						return false;
					}
					if (p > 10000 * 1000) {
						h.et_price.setError("价格不能超过1000万");
						h.et_price.requestFocus();
						return false;
					}
				} else if (p <= 0) {
					continue;
				} else if (p > 10000 * 1000) {
					h.et_price.setError("价格不能超过1000万");
					h.et_price.requestFocus();
					return false;
				}

				// A minPrice of 0 means no price has been seen yet. Checked rows of 80 and 120
				// give minPrice 80, maxPrice 120 and count 2.
				if (model.minPrice <= 0 || p < model.minPrice) {
					model.minPrice = p;
				}
				if (p > model.maxPrice)
					model.maxPrice = p;
				// Each accepted row's key is added into serviceType through Power.PlusValueLong.
				model.serviceType = Power.PlusValueLong(model.serviceType,
						Long.valueOf(h.key));
				try {
					// Maps the dictionary key to the price as a string; this becomes model.prices.
					json.put(h.key, String.valueOf(h.getPrice()));
					count++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			model.prices = json.toString();
			if (count < 1) {
				showMessage("请至少设置一项目产品价格.");
				return false;
			}

			// With one row, or all rows at the same price, Price becomes that value. Otherwise
			// Price keeps the value from the single price field.
			if (count == 1 || model.maxPrice == model.minPrice)
				model.Price = model.maxPrice;
		} else {
			model.prices = "";
		}
		return true;
	}

	private void doSave() {
		if (!checkData())
			return;
		if(app.isNewVersion()){
			RequestParams data=new RequestParams();
			try {
				// If reflection fails, data stays an empty RequestParams and the request is still
				// sent.
				data=RequestParams.fromObject(model, "");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// The endpoint is looked up by this key in rawResponse. On code 200 the server's copy
			// replaces model and the local store.
			GoTo(rawResponse.getApiUri("lawyer_product_doupate"), data,"post",new ResponseHandler(){
				@Override
				public void onSuccess(Response response, String responseBody) {
					if(response.getCode()==200){
						model=new EProduct(response.getResult());
						product.Insert(model);
						app.SendMessage(2009, 2009);
						showTips(com.mellatra.core.R.drawable.tips_success, "更新成功");
					}else{
						showTips(com.mellatra.libs.doc.R.drawable.tips_error, response.getMessage());
					}
				}
				
			});
		}else{
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			try {
				// ProductID is sent as a parameter but is left out of _fields and out of the
				// columns updated locally.
				params = HttpHelper
						.toRequestParams(
								model,
								"ProductName,Details,Status,Updated,Price,ColumnID,PriceUnit,ProductData,prices,minprice,maxprice,serviceType,ProductID");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			params.put(
					"_fields",
					"ProductName,Details,Status,Updated,Price,ColumnID,PriceUnit,ProductData,prices,minprice,maxprice,serviceType");
			HttpHelper.invoke("product", "edit", true, "", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							loading.setText("正在保存数据，请稍候...");
							loading.show();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							loading.dismiss();
							error.printStackTrace();
							showMessage("网络异常，建议确认网络通畅后重试.");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String res = new String(responseBody);
							EMessage msg;
							try {
								// A body that is not valid JSON becomes code 500 carrying the
								// parser's message, so the message is shown and nothing is stored.
								msg = new EMessage(new JSONObject(res));
							} catch (JSONException e) {
								e.printStackTrace();
								msg = new EMessage();
								msg.Code = 500;
								msg.Message = e.getMessage();
							}
							// The server's message is shown for success and error codes alike.
							// Only code 200 updates the local record and calls SendMessage.
							showMessage(msg.Message);
							loading.dismiss();

							if (msg.Code == 200) {
								product.Update(
										model,
										"",
										"ProductName,Details,Status,Updated,Price,ColumnID,PriceUnit,ProductData,prices,minprice,maxprice,serviceType",
										"");
								app.SendMessage(2009, 2009);
							}
						}
					});
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_column:
			Intent intent = new Intent(this, SelectColumnActivity.class);
			// The chosen column comes back through onActivityResult under Define.SelColumn.
			this.startActivityForResult(intent, Define.SelColumn);
			break;
		case R.id.ll_settime:
			Intent intent4 = new Intent(this, SetFreeTimeActivity.class);
			// The current ProductData is passed in. The edited list comes back under request code
			// 4008.
			intent4.putExtra("JsonData", model.ProductData);
			this.startActivityForResult(intent4, 4008);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置产品特征信息
	 * 
	 * @param item
	 */
	private void setAttr(EProductColumn item) {
		holder.ll_settime.setVisibility(View.GONE);
		if (item != null) {
			if ((item.tag | 1024) == item.tag)
				holder.ll_productname.setVisibility(View.VISIBLE);
			else
				holder.ll_productname.setVisibility(View.GONE);
			NeedDetails = (item.tag | 2048) == item.tag;
			// Saved before any branch below can clear ProductData.
			if (!TextUtils.isEmpty(model.ProductData)) {
				oldData = model.ProductData;
			}
			if (item.getSetting() != null) {
				JSONObject set = item.getSetting();
				
				if (!set.isNull("Attribute")) {
					try {
						JSONObject att = set.getJSONObject("Attribute");
						int attrType;
						if (att.isNull("AttrType")) {
							attrType = 0;
						} else {
							attrType = att.getInt("AttrType");
						}
						if (attrType == 1) {
							holder.ll_settime.setVisibility(View.VISIBLE);
							if (TextUtils.isEmpty(model.ProductData)) {
								model.ProductData = oldData;
							}
						} else {
							holder.ll_settime.setVisibility(View.GONE);
							model.ProductData="";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					model.ProductData="";
				}
				if (!set.isNull("serviceTypes")) {
					try {
						JSONArray arr = set.getJSONArray("serviceTypes");
						if (arr.length() > 0) {
							holder.ll_box.setVisibility(View.VISIBLE);
							// Old rows are removed so that switching columns does not stack rows.
							holder.ll_prices.removeAllViews();
							holder.ll_price.setVisibility(View.GONE);
							List<String> ids = new ArrayList<String>();
							for (int i = 0; i < arr.length(); i++) {
								// Ids are joined with commas, so [1,2] becomes "1,2" for the
								// Dictionary lookup with type 1.
								ids.add(String.valueOf(arr.getInt(i)));
							}
							EDictionary tmp;
							List<EDictionary> sers = Dictionary.getInstance(
									this).getItems(1,TextUtils.join(",", ids.toArray()));
							for (int i = 0; i < sers.size(); i++) {
								tmp = sers.get(i);
								Fetch.Debug(TAG, "key=" + tmp.key + ";"
										+ model.getPrice(tmp.key));
								// A row is prefilled only with a positive stored price.
								// ItemHolder.DataBind then checks exactly those rows.
								Float p = model.getPrice(tmp.key);
								if (p > 0)
									tmp.setData(String.valueOf(p));
								AddPrice(tmp);
							}
							// Returns early so the fallback below does not hide the rows just
							// built.
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				// Reached when serviceTypes is missing, empty or unreadable.
				holder.ll_box.setVisibility(View.GONE);
				holder.ll_price.setVisibility(View.VISIBLE);
				model.prices="";
			}else{
				model.ProductData="";
				holder.ll_box.setVisibility(View.GONE);
				holder.ll_price.setVisibility(View.VISIBLE);
			}
		}
	}

	private void AddPrice(EDictionary model) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.product_price_item, null);
		// The holder is kept only through the view tag that its constructor sets.
		new ItemHolder(view, model);
		holder.ll_prices.addView(view);
	}

	/**
	 * Because this is an inner class, the field initializer for ll_buymode runs findViewById
	 * before the constructor body, so the content view must already be set.
	 */
	class ViewHolder {
		private View ll_buymode = findViewById(R.id.ll_buymode);
		private View ll_price;
		private View ll_box;
		private LinearLayout ll_prices;
		private TextView tv_buymode;
		private View ll_settime;
		private View ll_productname;
		private View ll_column;
		private TextView tv_column;
		private TextView tv_unit;
		private EditText et_productname;
		private EditText et_price;
		private EditText et_details;
		private TextView tv_status;

		public ViewHolder() {
			String need_consult = app.getConfigValue(
					"law_config_v1",
					"need_consult");
			// The buy-mode row is shown only when this config value equals "true", ignoring case.
			if (!TextUtils.isEmpty(need_consult)
					&& need_consult.equalsIgnoreCase("true")) {
				ll_buymode.setVisibility(View.VISIBLE);
			} else
				ll_buymode.setVisibility(View.GONE);
			ll_price = findViewById(R.id.ll_price);
			ll_box = findViewById(R.id.ll_box);
			ll_prices = (LinearLayout) findViewById(R.id.ll_prices);
			tv_buymode = (TextView) findViewById(R.id.tv_buymode);
			ll_settime = findViewById(R.id.ll_settime);
			ll_productname = findViewById(R.id.ll_productname);
			ll_column = findViewById(R.id.ll_column);
			tv_column = (TextView) findViewById(R.id.tv_column);
			tv_unit = (TextView) findViewById(R.id.tv_unit);
			et_productname = (EditText) findViewById(R.id.et_productname);
			et_price = (EditText) findViewById(R.id.et_price);
			et_details = (EditText) findViewById(R.id.et_details);
			tv_status = (TextView) findViewById(com.mellatra.libs.doc.R.id.tv_status);
			ll_column.setOnClickListener(EditActivity.this);
			ll_settime.setOnClickListener(EditActivity.this);
		}
	}

	/**
	 * Holds one service-type price row: its dictionary key, a checkbox that decides whether the
	 * row counts, and the price field.
	 */
	class ItemHolder {
		public String key;
		public CheckBox cb_title;
		public EditText et_price;

		public ItemHolder(View v, EDictionary item) {
			cb_title = (CheckBox) v.findViewById(R.id.cb_title);
			et_price = (EditText) v.findViewById(R.id.et_price);
			cb_title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The price can be edited only while the row is checked.
					et_price.setEnabled(isChecked);
					if (isChecked)
						et_price.requestFocus();
				}
			});
			DataBind(item);
			v.setTag(this);
		}

		/**
		 * Returns 0 for empty or unparsable text. When no minimum is set, checkData treats 0 as
		 * unset.
		 */
		public float getPrice() {
			Float price = 0.0f;
			if (!TextUtils.isEmpty(et_price.getText().toString()))
				try {
					price = Float.valueOf(et_price.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			return price;
		}

		/**
		 * The row starts checked only when the item's data parses to a positive number.
		 * item.setEnabled changes the dictionary entry itself.
		 */
		public void DataBind(EDictionary item) {
			key = item.key;
			cb_title.setText(item.value);
			et_price.setText(item.getData());
			float val = 0;
			if (!TextUtils.isEmpty(item.getData())) {
				val = Float.valueOf(item.getData());
			}
			item.setEnabled(val > 0);
			cb_title.setChecked(item.isEnabled());
		}
	}

	/**
	 * Action-bar save button, which runs the same doSave path as onSave.
	 */
	public class doSaveAction extends ActionBar.AbstractAction {
		public doSaveAction() {
			super(0, R.string.btn_save);
		}

		@Override
		public void performAction(View view) {
			doSave();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Define.SelColumn:
			if (data != null) {
				long id = data.getLongExtra("ID", 0);
				EProductColumn item = pc.getItem(id);
				// A top-level column whose tag lacks bit 1024 is ignored, and the form stays
				// unchanged.
				if (item.parentID == 0
						&& (item.tag | 1024) != item.tag) {
					return;
				}
				holder.tv_column.setText(data.getStringExtra("Name"));
				if ((item.tag | 1024) == item.tag)
					holder.ll_productname.setVisibility(View.VISIBLE);
				else
					holder.ll_productname.setVisibility(View.GONE);
				// columnId is turned into a string and then parsed back into an int.
				model.ColumnID = Integer.valueOf(item.columnId.toString());
				String[] s = item.getUnits();
				// The unit resets to the new column's first unit, or to empty when the column has
				// none.
				model.PriceUnit = s.length > 0 ? s[0] : "";
				holder.tv_unit.setText(model.PriceUnit);
				setAttr(item);
			}
			break;
		case 4008:// 选择时间
			if (data != null) {
				try {
					// Wraps the returned array as
					// {"AttrItems":[...],"AttrTitle":"可预约时间","AttrType":1}. AttrType 1 is the same
					// value setAttr checks to show the time row.
					JSONObject json = new JSONObject();
					JSONArray arr = new JSONArray(data.getStringExtra("JsonData"));
					json.put("AttrItems", arr);
					json.put("AttrTitle", "可预约时间");
					json.put("AttrType", 1);//类型为1表示时间
					model.ProductData = json.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;
		default:
			break;
		}
	}
}
