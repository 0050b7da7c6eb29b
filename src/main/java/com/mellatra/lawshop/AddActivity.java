/*
 * Lets a lawyer create a legal product and submit it to the server. Picking a service column
 * through SelectColumnActivity drives setAttr, which chooses the visible inputs: a name row, a
 * bookable-time row, and either one price field or a checkbox-and-price row per service type. The
 * unit, buy-mode and listing-status dialogs write straight into the shared EProduct model.
 * CheckData validates the form and copies prices into that model, then doSave posts it through the
 * API found by InitApi or through HttpHelper. On success it inserts the product locally,
 * broadcasts a message and closes the screen.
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
import com.mellatra.utils.IntentUtils;
import com.mellatra.utils.Power;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen that builds one EProduct in memory. Both the save button in the layout (onSave) and
 * the action-bar action (doSaveAction) end in doSave.
 */
public class AddActivity extends BaseActivity implements View.OnClickListener{

	private Product product;
	private ProductColumn pc;
	private EProduct model;
	private LoadingDialog loading;
	private ActionBar actionBar;

	/**
	 * Set from bit 0x800 of the chosen column's tag; when true, CheckData requires a non-empty
	 * description.
	 */
	private boolean NeedDetails;
	private ViewHolder holder;
	/**
	 * Last non-empty ProductData seen by setAttr, so that switching back to a time-bookable column
	 * restores the schedule instead of losing it.
	 */
	private String oldData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_product_add);
		loading = new LoadingDialog(this);
		loading.setlayoutId(com.mellatra.libs.doc.R.layout.tips_loading_small);
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());
		actionBar.setTitle("添加法律产品");
		actionBar.addAction(new doSaveAction());

		userinfo = UserInfo.getInstance(this);
		product = Product.getInstance(this);
		pc = ProductColumn.getInstance(this);

		// Built after setContentView, because its field initializers and constructor call
		// findViewById on this layout.
		holder = new ViewHolder();

		model = new EProduct();
		// 1028 is 0x400 + 0x4, so both the buy-mode bit and the status bit tested by onSetBuyMode
		// and onSelStatus start set; the dialogs therefore preselect their first option.
		model.Status = 1028;
		model.UserID = app.getUserID();
		//定义buymode默认值
		holder.tv_buymode.setText("用户购买前需先咨询");
		// An empty JSON config keeps config non-null, so the minprice lookup in CheckData can run
		// without a configuration entry.
		config = Config.getInstance(this).getItem("law_config_v1");
		if(config==null)
		{
			config = new EConfig();
			config.ConfData ="{}";
		}
		// rawResponse is only replaced here, on the new-version path; doSave's new-version branch
		// resolves its upload URI from it.
		if(app.isNewVersion())
		{
			InitApi(IntentUtils.getString(getIntent(), "ApiUri"));
		}

	}
	/**
	 * Stores the server response for ApiUri so later calls can look up named endpoints such as
	 * lawyer_product_doadd.
	 */
	private void InitApi(String ApiUri) {
		GoTo(ApiUri, null, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				rawResponse = response;
			}
		});
	}
	/**
	 * Reconfigures the form for a chosen column from its tag bits and its setting JSON, and
	 * decides whether ProductData and prices are kept or cleared.
	 */
	private void setAttr(EProductColumn item) {
		// The time row is hidden first, so a null item or a column without a time attribute leaves
		// it hidden.
		holder.ll_settime.setVisibility(View.GONE);
		if (item == null) return;
		// The tag is treated as a bit set: OR-ing 0x400 leaves it unchanged only when that bit is
		// already on. For example, tag 0xC00 shows the name row and also sets NeedDetails.
		if ((item.tag | 0x400) == item.tag) {
			holder.ll_productname.setVisibility(View.VISIBLE);
		} else {
			holder.ll_productname.setVisibility(View.GONE);
		}
		NeedDetails = (item.tag | 0x800) == item.tag;
	
		if (!TextUtils.isEmpty(model.ProductData)) {
			oldData = model.ProductData;
		}
		JSONObject set = null;
		if (item.getSetting() != null) {
			set = item.getSetting();
			if (!set.isNull("Attribute")) {
				try {
					JSONObject att = set.getJSONObject("Attribute");
					int AttrType = att.isNull("AttrType") ? 0 : att
							.getInt("AttrType");
					// AttrType 1 means bookable times; if ProductData was cleared by an earlier
					// column, the saved oldData is put back.
					if (AttrType == 1) {// 可预约时间
						holder.ll_settime.setVisibility(View.VISIBLE);
						if (TextUtils.isEmpty(model.ProductData)) {
							model.ProductData = oldData;
						}
					} else {
						holder.ll_settime.setVisibility(View.GONE);
						model.ProductData = "";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				model.ProductData = "";
			}
			// A non-empty serviceTypes array switches to multi-price mode: the single price field
			// is hidden and one ItemHolder row is added per dictionary entry.
			if (!set.isNull("serviceTypes")) {
				try {
					JSONArray arr = set.getJSONArray("serviceTypes");
					if (arr.length() > 0) {
						holder.ll_box.setVisibility(View.VISIBLE);
						holder.ll_prices.removeAllViews();
						holder.ll_price.setVisibility(View.GONE);
						// The ids are joined for the dictionary query, e.g. [3,5] becomes "3,5".
						List<String> _ids = new ArrayList<String>();
						for (int i = 0; i < arr.length(); i++) {
							_ids.add(String.valueOf(arr.getInt(i)));
						}
						for (EDictionary tmp : Dictionary.getInstance(this)
								.getItems(1, TextUtils.join(",", _ids.toArray()))) {
							Fetch.Debug(TAG, "key=" + tmp.key + ";" + model.getPrice(tmp.key));
							// A price the model already holds for this key is prefilled only when
							// it is above zero; DataBind then pre-checks that row.
							Float p = model.getPrice(tmp.key);
							if (p > 0) {
								tmp.setData(String.valueOf(p));
							}
							AddPrice(tmp);
						}
						// Return here so the lines below cannot hide the service box again.
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached when serviceTypes is missing, empty or fails to parse: the form falls back
			// to single-price mode and drops any per-type prices.
			holder.ll_box.setVisibility(View.GONE);
			holder.ll_price.setVisibility(View.VISIBLE);
			model.prices = "";

		} else {
			model.ProductData = "";
			holder.ll_box.setVisibility(View.GONE);
			holder.ll_price.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Inflates one service-type row and appends it to ll_prices; CheckData later reads each row
	 * back through its view tag.
	 */
	private void AddPrice(EDictionary model) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.product_price_item, null);
		// the holder attaches itself to the view as its tag
		new ItemHolder(view, model);
		holder.ll_prices.addView(view);
	}

	/**
	 * Binds one price row; key is the dictionary key used both in the prices JSON and for
	 * serviceType.
	 */
	class ItemHolder {
		public EditText et_price;
		public CheckBox cb_title;
		public String key;

		public ItemHolder(View v, EDictionary item) {
			cb_title = (CheckBox) v.findViewById(R.id.cb_title);
			et_price = (EditText) v.findViewById(R.id.et_price);
			// The price field is editable only while its checkbox is checked.
			cb_title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					et_price.setEnabled(isChecked);
					if (isChecked) {
						et_price.requestFocus();
					}
				}
			});
			DataBind(item);
			v.setTag(this);
		}
		/**
		 * Returns 0 for empty or non-numeric text instead of throwing, so CheckData sees bad input
		 * as a zero price.
		 */
		public Float getPrice(){
			Float price = 0F;
			if (!TextUtils.isEmpty(et_price.getText().toString())) {
				try {
					price =  Float.valueOf(et_price.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			return price;
		}

		public void DataBind(EDictionary item) {
			key = item.key;
			cb_title.setText(item.value);
			et_price.setText(item.getData());
			// A row is checked only when its stored data is a positive number, e.g. "200" gives
			// checked and "" gives unchecked.
			float val = TextUtils.isEmpty(item.getData()) ? 0 : Float
					.valueOf(item.getData());
			item.setEnabled(val > 0);
			cb_title.setChecked(item.isEnabled());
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
				// A top-level column (parentID 0) is accepted only if it carries the 0x400 name
				// bit; any other top-level pick is ignored.
				if (item.parentID == 0
						&& (item.tag | 0x400) != item.tag)
					break;
				setAttr(item);
				if ((item.tag | 0x400) == item.tag) {
					holder.ll_productname.setVisibility(View.VISIBLE);
				} else {
					holder.ll_productname.setVisibility(View.GONE);
				}
				NeedDetails = (item.tag | 0x800) == item.tag;
				holder.tv_column.setText(data.getStringExtra("Name"));
				// The chosen column resets the unit to its first listed unit, or to "" when it has
				// none; CheckData rejects an empty unit in single-price mode.
				model.ColumnID = Integer.valueOf(item.columnId.toString());
				String[] units = item.getUnits();
				model.PriceUnit = units.length > 0 ? units[0] : "";
				holder.tv_unit.setText(model.PriceUnit);
			}
			break;
		// Result from SetFreeTimeActivity: the returned array is wrapped as
		// {"AttrItems":[...],"AttrTitle":...,"AttrType":1}. On a parse error ProductData stays as
		// it was.
		case 4008:
			if (data != null) {
				try {
					JSONObject json = new JSONObject();
					JSONArray arr = new JSONArray(
							data.getStringExtra("JsonData"));
					json.put("AttrItems", arr);
					json.put("AttrTitle", "可预约时间");
					json.put("AttrType", 1);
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
	/**
	 * Returns the first index whose entry contains val as a substring, or -1. For example,
	 * ["次","小时"] with "小时" gives 1; an empty val matches index 0.
	 */
	private int getIndex(String[] data,String val)
	{
		int  r = -1;
		for (int i = 0; i < data.length; i++) {
			if(data[i].contains(val))
			{
				r= i;
				break;
			}
		}
		return r;
	}

	/**
	 * Unit choice needs a column first, because the options come from that column's units.
	 */
	public void onSelUnit(View v) {
		if (model.ColumnID<1) {
			showMessage("请选择服务类别");
			return;
		}
		final String[] _text = pc.getItem(model.ColumnID).getUnits();
		final Alert d = Alert.create(this, "选择产品单位", "",false);
		d.setSingleChoiceItems(getIndex(_text, model.PriceUnit) , new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

					}
				}, _text);
		d.setRightButtonText("确定");
		d.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected radio index maps directly into _text, so the list order and the
				// dialog order must stay the same.
				model.PriceUnit = _text[d.getRadioSelectID()];
				holder.tv_unit.setText(model.PriceUnit);
				d.dismiss();
			}
		});
		d.show();
	}
	public void onSetBuyMode(View v)
	{
		// Bit 0x400 set maps to option 0, consult before buying; clear maps to option 1, direct
		// purchase.
		int val = (model.Status | 0x400) == model.Status ? 0 : 1;
		final String[] _text = new String[] { "用户购买前需先咨询", "用户可直接购买" };
		final Alert d = Alert.create(this, "设置购买方式",Html.fromHtml("咨询购买：当您某些商品不常有空接单时设置成此模式<br />直接购买：用户无需确认直接可下定单."), false);
		d.setSingleChoiceItems(val , new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

					}
				}, _text);
		d.setRightButtonText("确定");
		d.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (d.getRadioSelectID() == 0) {
					// 咨询
					model.Status = Power.PlusValue(model.Status,
							10);
				} else {
					// 直接
					model.Status = Power.MinusValue(model.Status,
							10);
				}
				holder.tv_buymode.setText(_text[d.getRadioSelectID()]);
				d.dismiss();
			}
		});
		d.show();
		
	}
	public void onSelStatus(View v) {
		// Bit 4 set preselects option 0, list now; otherwise option 1.
		int val = (model.Status | 4) == model.Status ? 0
				: 1;
		final String[] _text = new String[] { "立即上架", "暂不上架" };
		final Alert d = Alert.create(this, "设置上架状态",
				"请设置产品上架状态，暂不上架的产品用户无法查询.", false);
		d.setSingleChoiceItems(val, new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

			}
		}, _text);
		d.setRightButtonText("确定");
		d.setRightButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice adjusts model.Status through Power with a pair of values, one
				// removed and the other added.
				if (d.getRadioSelectID() == 0) {
					// 立即上架
					model.Status = Power.MinusValue(model.Status,
							1);
					model.Status = Power.PlusValue(model.Status,
							2);
				} else {
					// 暂不上架
					model.Status = Power.MinusValue(model.Status,
							2);
					model.Status = Power.PlusValue(model.Status,
							1);
				}
				holder.tv_status.setText(_text[d.getRadioSelectID()]);
				d.dismiss();
			}
		});
		d.show();
	}

	public void onSave(View v) {
		doSave();
	}

	/**
	 * Checks run in order and stop at the first failure, which shows an error and focuses the
	 * field. On success the model also carries Price, prices, serviceType, minPrice and maxPrice.
	 */
	private boolean CheckData() {
		boolean r = true;
		if (model.ColumnID < 1) {
			showMessage("请选择服务类别");
			return false;
		} else {
			if (holder.ll_productname.getVisibility() == View.VISIBLE
					&& TextUtils.isEmpty(holder.et_productname.getText())) {
				holder.et_productname.setError("请输入产品名称");
				holder.et_productname.requestFocus();
				return false;
			} else {
				// The 50-character limit applies even when the name row is hidden.
				if (holder.et_productname.getText().length() > 50) {
					holder.et_productname.setError("产品名称不能超过50个字符");
					holder.et_productname.requestFocus();
					return false;
				}
			}
			// minprice stays 0 when the config lookup throws, and a floor of 0 turns the
			// minimum-price checks off.
			float minprice = 0;
			try {
				minprice = config.getFloat("minprice");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String minpricetip = String.format("价格不能低于%1$s元", minprice);
			if (holder.ll_price.getVisibility() == View.VISIBLE) {
				if (TextUtils.isEmpty(holder.et_price.getText())) {
					holder.et_price.setError("请输入产品价格");
					holder.et_price.requestFocus();
					return false;
				} else {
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
					// Upper limit is 10,000,000, matching the message text.
					if (model.Price > 10000000F) {
						holder.et_price.setError("价格不能超过1000万");
						holder.et_price.requestFocus();
						return false;
					}
				}
				// A unit is required only in single-price mode.
				if (TextUtils.isEmpty(model.PriceUnit)) {
					showMessage("请设置产品单位");
					return false;
				}
			}
			if (NeedDetails && holder.et_details.getVisibility() == View.VISIBLE
					&& TextUtils.isEmpty(holder.et_details.getText())) {
				holder.et_details.setError("请填写产品描述");
				holder.et_details.requestFocus();
				return false;
			} else {
				// The 4000-character limit applies whether or not a description is required.
				if (holder.et_details.getText().length() > 4000) {
					holder.et_details.setError("产品描述不能超过4000个字符");
					holder.et_details.requestFocus();
					return false;
				}
			}
			// Reset before the per-type loop so values from an earlier failed attempt do not carry
			// over.
			model.serviceType = 0L;
			model.minPrice = 0F;
			model.maxPrice = 0F;
			if (holder.ll_box != null
					&& holder.ll_box.getVisibility() == View.VISIBLE) {
				JSONObject _json = new JSONObject();
				int _count = 0;
				for (int i = 0; i < holder.ll_prices.getChildCount(); i++) {
					View itemv = holder.ll_prices.getChildAt(i);
					ItemHolder h = (ItemHolder) itemv.getTag();
					Float p = h.getPrice();
					if (h.cb_title.isChecked()) {
						// With a positive floor, a checked row below it, including an empty one
						// read as 0, is an error; with no floor, non-positive rows are silently
						// skipped.
						if (minprice > 0) {
							if (p < minprice) {
								h.et_price.setError(minpricetip);
								h.et_price.requestFocus();
								return false;
							} else if (p > 10000000F) {
								h.et_price.setError("价格不能超过1000万");
								h.et_price.requestFocus();
								return false;
							}
						} else {
							if (p <= 0)
								continue;
							if (p > 10000000F) {
								h.et_price.setError("价格不能超过1000万");
								h.et_price.requestFocus();
								return false;
							}
						}
						// Tracks the price range over accepted rows. For example, 100 and 300 give
						// minPrice 100 and maxPrice 300.
						if (model.minPrice <= 0 || p < model.minPrice)
							model.minPrice = p;
						if (p > model.maxPrice)
							model.maxPrice = p;
						// Each accepted row's key is added into serviceType through
						// Power.PlusValueLong.
						model.serviceType = Power.PlusValueLong(
								model.serviceType, Long.valueOf(h.key));
						try {
							// Stored as a string, so 100 becomes "100.0" in the prices JSON.
							_json.put(h.key, String.valueOf(h.getPrice()));
							_count++;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						continue;
					}
				}
				model.prices = _json.toString();
				if (_count < 1) {
					showMessage("请至少设置一项目产品价格.");
					return false;
				} else if (_count == 1 || model.maxPrice == model.minPrice) {
					model.Price = model.maxPrice;
				}
			}
		}
		return r;
	}

	/**
	 * Fills in the remaining fields only after validation passes, then uploads through the new API
	 * or HttpHelper, depending on app version.
	 */
	private void doSave() {
		if (CheckData()) {
			model.UserID = app.getUserID();
			model.Details = holder.et_details.getText().toString();
			model.ProductName = holder.et_productname.getText().toString();
			model.Created = TimeHelper.getDate();
			model.Updated = TimeHelper.getDate();
			// An empty product name falls back to the chosen column's display name.
			if (TextUtils.isEmpty(model.ProductName)) {
				model.ProductName = holder.tv_column.getText().toString();
			}
			if(app.isNewVersion())
			{
				RequestParams data =new RequestParams();
				// If reflection fails, the empty RequestParams created above is sent instead.
				try {
					data = RequestParams.fromObject(model, "");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				GoTo(rawResponse.getApiUri("lawyer_product_doadd"),data,"post",new ResponseHandler() {
					@Override
					public void onSuccess(Response response, String responseBody) {
						if(response.getCode()==200)
						{
							// The model is replaced by the server's result before the local
							// insert, so the stored copy matches what the server saved.
							model =new EProduct(response.getResult());
							product.Insert(model);
							app.SendMessage(2009L,
									2008);
							finish();
							showTips(com.mellatra.core.R.drawable.tips_success, "添加成功");
						}else
						{
							showTips(com.mellatra.libs.doc.R.drawable.tips_error, response.getMessage());
						}
					}
				});
			}else{
				com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
				try {
					params = HttpHelper.toRequestParams(model, "");
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
				// Older path: the loading dialog shows during the request and is dismissed on both
				// failure and success.
				HttpHelper.invoke("product", "add", true, "", params,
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
								showMessage("网络异常，建议确认网络通畅后重试.");
							}
		
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								String res = new String(responseBody);
								System.out.println(res);
								EMessage msg;
								// A body that is not JSON becomes a code-500 message carrying the
								// parse error text, so the user still sees a message.
								try {
									msg = new EMessage(new JSONObject(res));
								} catch (JSONException e) {
									e.printStackTrace();
									msg = new EMessage();
									msg.Code = 500;
									msg.Message = e.getMessage();
								}
								showMessage(msg.Message);
								loading.dismiss();
								// Only code 200 stores the new ItemID, inserts locally, sends the
								// 2009/2008 message and closes the screen.
								if (msg.Code == 200) {
									model.ProductID = msg.ItemID;
									product.Insert(model);
									app.SendMessage(2009L,
											2008);
									finish();
								}
							}
		
						});
			}

		}
	}

	/**
	 * Caches the form's views; the field initializer for ll_buymode runs before the constructor
	 * body, so it is already set when checked there.
	 */
	class ViewHolder {
		private View ll_column;
		private View ll_productname;
		private LinearLayout ll_prices;
		private View ll_settime;
		private View ll_buymode = findViewById(R.id.ll_buymode);
		private View ll_box;
		private TextView tv_column;
		private TextView tv_buymode;
		private TextView tv_status;
		private View ll_price;
		private EditText et_productname;
		private EditText et_price;
		private TextView tv_unit;
		private EditText et_details;

		public ViewHolder() {
			// buy mode row is only shown when the config enables consultation
			String need_consult = app.getConfigValue("law_config_v1", "need_consult");
			// The check is case-insensitive, so "TRUE" also shows the row; an empty or missing
			// value hides it.
			if (!TextUtils.isEmpty(need_consult) && need_consult.equalsIgnoreCase("true")) {
				ll_buymode.setVisibility(View.VISIBLE);
			} else {
				ll_buymode.setVisibility(View.GONE);
			}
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
			// Only the column and time rows route clicks to onClick; the other handlers are public
			// methods such as onSelUnit.
			ll_column.setOnClickListener(AddActivity.this);
			ll_settime.setOnClickListener(AddActivity.this);
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_column:
			intent = new Intent(AddActivity.this, SelectColumnActivity.class);
			startActivityForResult(intent, Define.SelColumn);
			break;
		// Passes the current schedule so SetFreeTimeActivity can edit it; the result comes back
		// under request code 4008.
		case R.id.ll_settime:
			intent = new Intent(AddActivity.this, SetFreeTimeActivity.class);
			intent.putExtra("JsonData", model.ProductData);
			startActivityForResult(intent, 4008);
			break;
		}
	}

	/**
	 * Action-bar save button; it takes the same validate-and-upload path as onSave.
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
	/**
	 * Set in onCreate and replaced with an empty config if no entry exists, so it is non-null
	 * after onCreate.
	 */
	private EConfig config;
	/**
	 * Starts as an empty Response and is replaced when InitApi succeeds.
	 */
	private Response rawResponse=new Response();
	
}
