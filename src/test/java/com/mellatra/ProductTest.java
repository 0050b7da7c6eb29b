package com.mellatra;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mellatra.bll.ProductColumn;
import com.mellatra.lawshop.AddActivity;
import com.mellatra.lawshop.EditActivity;
import com.mellatra.lawshop.ListActivity;
import com.mellatra.lawshop.ProductDetailsActivity;
import com.mellatra.lawshop.SelectColumnActivity;
import com.mellatra.lawshop.SetFreeTimeActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EProductColumn;
import com.mellatra.widget.Alert;
import com.mellatra.widget.DateTimeDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductTest extends AppTest {
	/** The lawyer's shop tab on the main screen. */
	static View shop(MainActivity main) {
		settle(1000);
		// the shop shows its ratings when the start-up load has stored the user, as it has by the time a user looks
		waitFor("the user's data", () -> com.mellatra.bll.UserInfo.getInstance(main).getItem(((MyApplication) main.getApplication()).getUserID()) != null);
		GridView tabs = (GridView) main.findViewById(R.id.gridView1);
		tabs.performItemClick(tabs.getChildAt(1), 1, 1);
		waitFor("the shop's products", () -> findText(main.getWindow().getDecorView(), "电话咨询") != null);
		return main.getWindow().getDecorView();
	}

	/** The view whose content description is desc (the action bar's icon buttons). */
	static View described(View root, String desc) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Hands the finished screen's result to the screen that asked for it, as Android does. */
	static void back(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle(200);
	}

	/** Opens the product categories from the add or edit screen and picks one by its name. */
	SelectColumnActivity pickColumn(Activity form, String name) {
		waitFor("the product columns", () -> ProductColumn.getInstance(app()).getCount() > 0);
		click(form.findViewById(R.id.ll_column));
		SelectColumnActivity columns = follow(SelectColumnActivity.class);
		ListView list = (ListView) columns.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((EProductColumn) list.getItemAtPosition(i)).name))
				list.performItemClick(null, i, 0);
		if (columns.isFinishing())
			back(columns, form);
		return columns;
	}

	static String error(Activity a, int id) {
		CharSequence e = ((EditText) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void addProductWithFreeTimes() {
		MainActivity main = signIn(LAWYER);
		View shop = shop(main);
		click(shop.findViewById(R.id.btn_add2));
		AddActivity add = follow(AddActivity.class);
		pickColumn(add, "电话咨询");
		waitFor("the unit", () -> "次".equals(((TextView) add.findViewById(R.id.tv_unit)).getText().toString()));
		assertEquals("次", ((TextView) add.findViewById(R.id.tv_unit)).getText().toString());
		click(add.findViewById(R.id.ll_settime));
		SetFreeTimeActivity times = follow(SetFreeTimeActivity.class);
		((ListView) times.findViewById(R.id.list)).performItemClick(null, 1, 0);
		click(((DateTimeDialog) ShadowDialog.getLatestDialog()).holder.left_button);
		click(described(times.getWindow().getDecorView(), "arrow_left"));
		back(times, add);
		type(add, R.id.et_price, "80");
		type(add, R.id.et_details, "周二电话答疑");
		click(findText(add.getWindow().getDecorView(), "保存"));
		waitFor("the new product in the shop", () -> texts(shop).contains("￥80.00/次"));
		assertTrue(add.isFinishing());
		JsonObject saved = backend.store.find("products", "ProductID", 4);
		assertEquals(10001, saved.get("UserID").getAsInt());
		assertEquals(11, saved.get("ColumnID").getAsInt());
		assertEquals("电话咨询", saved.get("ProductName").getAsString());
		assertEquals(80, saved.get("Price").getAsDouble(), 0);
		assertTrue(saved.get("ProductData").getAsString(), saved.get("ProductData").getAsString().contains("{\"id\":2,\"begin\":\"09:00\",\"end\":\"17:00\"}"));
	}

	@Test
	public void addRefusesMissingColumnNameAndPrice() {
		signIn(LAWYER);
		AddActivity add = start(AddActivity.class);
		click(findText(add.getWindow().getDecorView(), "保存"));
		assertEquals("请选择服务类别", ShadowToast.getTextOfLatestToast());
		assertFalse("a top category is no product category", pickColumn(add, "法律咨询").isFinishing());
		pickColumn(add, "专项服务");
		click(findText(add.getWindow().getDecorView(), "保存"));
		assertEquals("请输入产品名称", error(add, R.id.et_productname));
		type(add, R.id.et_productname, "股权架构设计");
		click(findText(add.getWindow().getDecorView(), "保存"));
		assertEquals("请输入产品价格", error(add, R.id.et_price));
		settle(500);
		assertFalse(add.isFinishing());
		assertEquals(3, backend.store.table("products").size());
	}

	@Test
	public void editThenDeleteProduct() {
		View shop = shop(signIn(LAWYER));
		((ListView) shop.findViewById(R.id.lv_service)).performItemClick(null, 1, 0);
		ProductDetailsActivity details = follow(ProductDetailsActivity.class);
		View root = details.getWindow().getDecorView();
		waitFor("the product", () -> texts(root).contains("审查合同条款并出具修改意见。"));
		assertTrue(texts(root), texts(root).contains("合同审查\n￥500.00/份"));
		waitFor("the product columns", () -> ProductColumn.getInstance(app()).getCount() > 0);
		click(details.findViewById(R.id.btn_edit));
		EditActivity edit = follow(EditActivity.class);
		assertEquals("500.00", ((EditText) edit.findViewById(R.id.et_price)).getText().toString());
		type(edit, R.id.et_details, "");
		click(findText(edit.getWindow().getDecorView(), "保存"));
		assertEquals("this category needs a description", "请填写产品描述", error(edit, R.id.et_details));
		type(edit, R.id.et_details, "审查合同并当面讲解风险。");
		type(edit, R.id.et_price, "600");
		click(findText(edit.getWindow().getDecorView(), "保存"));
		waitFor("the saved price", () -> backend.store.find("products", "ProductID", 2).get("Price").getAsDouble() == 600);
		assertEquals("审查合同并当面讲解风险。", backend.store.find("products", "ProductID", 2).get("Details").getAsString());
		waitFor("the new price shown", () -> texts(root).contains("￥600.00/份"));
		click(details.findViewById(R.id.btn_del));
		click(((Alert) ShadowDialog.getLatestDialog()).holder.left_button);
		waitFor("the deleted product", () -> details.isFinishing());
		assertEquals(8, backend.store.find("products", "ProductID", 2).get("Status").getAsInt() & 8);
		waitFor("the shop without it", () -> !texts(shop).contains("合同审查"));
	}

	@Test
	public void editKeepsTheLineBreaksOfTheDetails() {
		backend.store.find("products", "ProductID", 2).addProperty("Details", "审查合同条款。\n出具修改意见。");
		View shop = shop(signIn(LAWYER));
		((ListView) shop.findViewById(R.id.lv_service)).performItemClick(null, 1, 0);
		ProductDetailsActivity details = follow(ProductDetailsActivity.class);
		waitFor("the product", () -> texts(details.getWindow().getDecorView()).contains("出具修改意见。"));
		waitFor("the product columns", () -> ProductColumn.getInstance(app()).getCount() > 0);
		click(details.findViewById(R.id.btn_edit));
		EditActivity edit = follow(EditActivity.class);
		assertEquals("审查合同条款。\n出具修改意见。", ((EditText) edit.findViewById(R.id.et_details)).getText().toString());
	}

	@Test
	public void searchListsListedProducts() {
		signIn(LAWYER);
		ListActivity search = start(ListActivity.class);
		View root = search.getWindow().getDecorView();
		waitFor("the products found", () -> texts(root).contains("合同审查"));
		assertTrue(texts(root), texts(root).contains("张明"));
		assertTrue(texts(root), texts(root).contains("电话咨询"));
		assertFalse(texts(root), texts(root).contains("企业常年法律顾问"));
	}
}
