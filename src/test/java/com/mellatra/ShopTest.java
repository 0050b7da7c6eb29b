package com.mellatra;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.mellatra.lawshop.DetailsActivity;
import com.mellatra.lawshop.ProductDetailsActivity;
import com.mellatra.lawshop.SettingActivity;
import com.mellatra.lawshop.SettingIntegralActivity;
import com.mellatra.lawshop.SettingJoinPromotionActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.widget.Alert;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopTest extends AppTest {
	static JsonObject lawyer(long id) {
		return backend.store.find("lawyers", "UserID", id);
	}

	static int tag() {
		JsonObject l = lawyer(10001);
		return l.has("ActivityTag") ? l.get("ActivityTag").getAsInt() : 0;
	}

	/** The text of the last toast, plain or with the app's own view. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : t.getView() != null ? texts(t.getView()) : ShadowToast.getTextOfLatestToast();
	}

	/** Clicks the choice of the shown Alert, then its button. */
	static void choose(String choice, String button) {
		Alert d = (Alert) ShadowDialog.getLatestDialog();
		click(findText(d.getWindow().getDecorView(), choice));
		click(findText(d.getWindow().getDecorView(), button));
	}

	@Test
	public void myShopShowsProductsAndRatings() {
		View view = ProductTest.shop(signIn(LAWYER));
		waitFor("the ratings", () -> texts(view).contains("李华评价"));
		String shop = texts(view);
		assertTrue(shop, shop.contains("电话咨询\n[已上架]\n￥100.00/次"));
		assertTrue(shop, shop.contains("企业常年法律顾问\n[未上架]\n￥20,000.00/年"));
		assertTrue(shop, shop.contains("李华评价：\n审查很仔细，指出了几处风险。"));
	}

	@Test
	public void priceKeptSecretFromShopSettings() {
		View shop = ProductTest.shop(signIn(LAWYER));
		ListView products = (ListView) shop.findViewById(R.id.lv_service);
		products.performItemClick(null, 0, 0);
		ProductDetailsActivity product = follow(ProductDetailsActivity.class);
		click(product.findViewById(R.id.btn_shop));
		DetailsActivity page = follow(DetailsActivity.class);
		click(ProductTest.described(page.getWindow().getDecorView(), "icon_setting"));
		SettingActivity settings = follow(SettingActivity.class);
		ListView items = (ListView) settings.findViewById(R.id.listView1);
		items.performItemClick(items.getChildAt(0), 0, 0);
		choose("价格保密", "确定");
		waitFor("the saved setting", () -> lawyer(10001).get("PriceTag").getAsInt() == 2);
		waitFor("the tip", () -> toast().contains("设置成功"));
	}

	@Test
	public void visitorSeesListedProductsAndAddsFriend() throws Exception {
		ConsultTest.post("Lawyer", "SetInfo", "userid", "10001", "PriceTag", "2", "_Fields", "PriceTag");
		signIn("13800000003");
		DetailsActivity page = start(DetailsActivity.class, new Intent(app(), DetailsActivity.class).putExtra("UserID", 10001));
		View root = page.getWindow().getDecorView();
		waitFor("the lawyer's products", () -> texts(root).contains("合同审查"));
		String shown = texts(root);
		assertTrue(shown, shown.contains("电话咨询\n[已上架]\n价格保密"));
		assertFalse(shown, shown.contains("企业常年法律顾问"));
		waitFor("the ratings on a first visit", () -> texts(root).contains("李华评价：\n审查很仔细，指出了几处风险。"));
		click(findText(root, "加为好友"));
		waitFor("the friend request", () -> !backend.store.where("friends", f -> f.get("UserID").getAsLong() == 10003
				&& f.get("PeerUserID").getAsLong() == 10001).isEmpty());
		waitFor("the tip", () -> toast().contains("好友请求已发送"));
	}

	@Test
	public void joinAndExitPromotion() {
		View shop = ProductTest.shop(signIn(LAWYER));
		click(shop.findViewById(R.id.button4));
		SettingJoinPromotionActivity promotion = follow(SettingJoinPromotionActivity.class);
		assertTrue(shadowOf((android.webkit.WebView) promotion.findViewById(R.id.webView1)).getLastLoadedUrl().contains("agreement_org"));
		View agree = promotion.findViewById(R.id.cb_agree), join = promotion.findViewById(R.id.button1);
		click(agree);
		assertFalse("join needs the agreement", join.isEnabled());
		click(agree);
		click(join);
		waitFor("joined", () -> (tag() & 4) != 0);
		waitFor("the exit button", () -> promotion.findViewById(R.id.button3).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, join.getVisibility());
		click(promotion.findViewById(R.id.button3));
		click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定退出"));
		waitFor("left", () -> (tag() & 4) == 0);
		waitFor("the join button", () -> join.getVisibility() == View.VISIBLE);
	}

	@Test
	public void pointsPaymentOpenedAndClosed() {
		signIn(LAWYER);
		SettingIntegralActivity points = start(SettingIntegralActivity.class);
		assertNull(lawyer(10001).get("DefIntegralRatio"));
		click(points.findViewById(R.id.iv_plus));
		click(findText(points.getWindow().getDecorView(), "同意开通"));
		waitFor("opened", () -> (tag() & 2) != 0);
		waitFor("the answer on the screen", () -> toast().contains("设置成功"));
		assertEquals(11, lawyer(10001).get("DefIntegralRatio").getAsInt());
		click(points.findViewById(R.id.rl_enabled));
		choose("关闭", "确定");
		waitFor("closed", () -> (tag() & 2) == 0);
	}
}
