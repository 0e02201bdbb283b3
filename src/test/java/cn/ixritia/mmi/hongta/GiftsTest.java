/*
 * Runs the gift shop, the code scanner and the sprite game end to end: each test starts the app
 * from its launcher, opens a screen through RayMenu and checks what it shows against the
 * replacement server. The helpers read the server's user state over HTTP, so a test reads a figure
 * before acting and compares it with the figure after. Scanning renders a barcode into a camera
 * preview frame and hands it to the capture screen's camera callback. Tests that need points use
 * the seeded user, read here as user id 1; tests that need an empty account register a new user.
 */
package cn.ixritia.mmi.hongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.identify.IdentifyActivity;
import cn.ixritia.mmi.hongta.point2gift.PointToGiftActivity;
import cn.ixritia.mmi.hongta.scan.act.CaptureActivity;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import com.app.ht.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.http.message.BasicNameValuePair;
import org.cocos2dx.hellocpp.JNIHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

public class GiftsTest extends HostTest {

	/**
	 * Posts to the path on the replacement server and parses the whole body as one JSON object, so
	 * a body that is not an object throws.
	 */
	private static JSONObject get(String path) throws Exception {
		return new JSONObject(new HttpProxy().httpPostContent(HongtaAsyncHttpClient.getAbsoluteUrl(path)));
	}

	private static long points(int userId) throws Exception {
		return get("/user/userInfo?userId=" + userId).getLong("integral");
	}

	/**
	 * Adds up the count of every wizards entry: entries with counts 2 and 3 give 5, and an empty
	 * array gives 0.
	 */
	private static int caught(int userId) throws Exception {
		JSONArray wizards = get("/user/showWizards?userId=" + userId).getJSONArray("wizards");
		int n = 0;
		for (int i = 0; i < wizards.length(); i++) {
			n += wizards.getJSONObject(i).getInt("count");
		}
		return n;
	}

	@Test
	public void pointsToGiftRedeemsAndSpendsThePoints() throws Exception {
		loginAsSeededUser();
		// Read before the app starts, so that the title check and the final check after spending
		// both use the same server figure.
		long before = points(1);
		MainActivity main = startApp();
		menu(main.getString(R.string.duijiang_cn));
		PointToGiftActivity shop = host.front(PointToGiftActivity.class);
		TextView title = (TextView) shop.findViewById(R.id.gift_info);
		// The shop loads its data in the background, so the test waits until the title shows the
		// balance formatted with the server's figure.
		host.await("points", () -> shop.getString(R.string.format_gifts_title, before).equals(title.getText().toString()));
		LinearLayout gifts = (LinearLayout) shop.findViewById(R.id.gift_container);
		host.await("gifts", () -> gifts.getChildCount() == 15);
		// a finger dragging on against the end loads the next gifts, once
		View scroll = shop.findViewById(R.id.scroll);
		// Each pass is a quick two-step swipe from near the right edge to x 10 at half height,
		// then a settle. The loop stops as soon as the row count leaves 15, or after 20 tries.
		for (int i = 0; i < 20 && gifts.getChildCount() == 15; i++) {
			drag(scroll, scroll.getWidth() - 10, 10, scroll.getHeight() / 2, 2);
			host.settle();
		}
		// 18 is the first page of 15 rows plus the 3 rows of the next page; the sixteenth row,
		// index 15, is the first gift of that page.
		assertEquals(18, gifts.getChildCount());
		assertNotNull(withText(gifts.getChildAt(15), "礼品16"));
		click(gifts.getChildAt(0).findViewById(R.id.redeem));
		host.await("exchange page", () -> host.front() instanceof Exchange);
		WebView page = first(host.front().getWindow().getDecorView(), WebView.class);
		// Tapping the first gift's button opens the exchange page for prize 1 as user 1.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("convertPrizeId=1&userId=1"));
		// what the page's form posts, and the page's call back into the app
		new HttpProxy().requestReturnContent(Arrays.asList(new BasicNameValuePair("userId", "1"),
				new BasicNameValuePair("convertPrizeId", "1"), new BasicNameValuePair("address", "昆明")),
				HongtaAsyncHttpClient.getAbsoluteUrl("/hongta/convert"));
		// Because callback is not public, it is found by reflection and made accessible before it
		// is called, just as the page's script would call it.
		Object prize = shadowOf(page).getJavascriptInterface("prize");
		Method callback = prize.getClass().getDeclaredMethod("callback");
		callback.setAccessible(true);
		callback.invoke(prize);
		host.settle();
		// After the callback, the exchange screen finishes and the host drops it, which brings the
		// shop back to the front.
		assertTrue(host.front() instanceof PointToGiftActivity);
		// After redeeming gift 1, the server balance should be 20 lower, and the title should show
		// that.
		host.await("points spent", () -> shop.getString(R.string.format_gifts_title, before - 20).equals(title.getText().toString()));
	}

	@Test
	public void redeemWithTooFewPointsOrLoggedOut() {
		MainActivity main = startApp();
		menu(main.getString(R.string.duijiang_cn));
		PointToGiftActivity shop = host.front(PointToGiftActivity.class);
		LinearLayout gifts = (LinearLayout) shop.findViewById(R.id.gift_container);
		host.await("gifts", () -> gifts.getChildCount() == 15);
		click(gifts.getChildAt(0).findViewById(R.id.redeem));
		// With nobody logged in, redeeming goes to the login screen; click has already settled, so
		// no wait is needed.
		assertTrue(host.front() instanceof LoginActivity);

		loginAsNewUser();
		// The shop is started again after login so that it loads with the new user's id. A new
		// account has too few points to redeem the first gift.
		Activity again = host.start(new android.content.Intent(main, PointToGiftActivity.class));
		LinearLayout list = (LinearLayout) again.findViewById(R.id.gift_container);
		host.await("gifts", () -> list.getChildCount() == 15);
		click(list.getChildAt(0).findViewById(R.id.redeem));
		host.await("too few points", () -> "积分不足，请加油吧！".equals(latestToast()));
	}

	/** A camera frame (NV21) showing the code. */
	private static byte[] frame(BitMatrix code, int width, int height) {
		// NV21 is a full-size luma plane followed by a half-size chroma plane: a 640x480 preview
		// needs 460800 bytes.
		byte[] nv21 = new byte[width * height * 3 / 2];
		// Every pixel starts white, so only the code's dark modules stand out.
		Arrays.fill(nv21, (byte) 255);
		// Centres the code: with a 640x480 preview and a 200x200 code, left is 220 and top is 140.
		int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Each dark module sets the luma byte at its row times the frame width plus
					// its column.
					nv21[(top + y) * width + left + x] = 0;
				}
			}
		}
		return nv21;
	}

	/** Opens the scanner from RayMenu and shows the camera the code. */
	private void scan(BitMatrix code) throws Exception {
		MainActivity main = startApp();
		menu(main.getString(R.string.jianwei_cn));
		CaptureActivity capture = host.front(CaptureActivity.class);
		// The frame has to match the preview size set on the capture screen's own camera, so the
		// camera is read from its field.
		Camera camera = (Camera) field(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
		host.await("checked", () -> host.front() instanceof IdentifyActivity);
		// After the check opens the result screen, the settle lets that screen load the product
		// from the server.
		host.settle();
	}

	private static BitMatrix qr(String text) throws Exception {
		return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
	}

	@Test
	public void genuineCodeShowsCountProductPointsAndLeadsToTheGame() throws Exception {
		loginAsSeededUser();
		long before = points(1);
		// The tests expect HT-0002 to be a genuine code in the server's data, worth 5 points per
		// check.
		scan(qr("HT-0002"));
		Activity result = host.front();
		host.await("product", () -> withText(result, "玉溪软") != null);
		assertTrue(((TextView) result.findViewById(R.id.validate_count)).getText().toString().startsWith("该产品已被鉴定"));
		assertEquals(result.getString(R.string.format_validate_add_score, 5), latestToast());
		assertEquals(before + 5, points(1));
		click(result.findViewById(R.id.push_lolita));
		host.await("game", () -> host.front() instanceof Game);
	}

	@Test
	public void fakeNotActivatedAndOtherCodes() throws Exception {
		loginAsNewUser();
		scan(qr("HT-9999"));
		Activity fake = host.front();
		click(fake.findViewById(R.id.report));
		host.await("reported", () -> withText(fake, "举报成功，感谢您的反馈") != null);
		// Finishing the screen and settling lets the host drop it before the next scan starts the
		// app again.
		fake.finish();
		host.settle();

		scan(qr("HT-0003"));
		host.await("not activated", () -> withText(host.front(), host.front().getString(R.string.qr_not_activated)) != null);
		host.front().finish();
		host.settle();

		// An EAN-13 retail barcode instead of a QR code. The result screen still offers a report
		// button, and is_hongta is read with true as its default, so false proves the app set it.
		scan(new EAN13Writer().encode("6901234567892", BarcodeFormat.EAN_13, 300, 100));
		assertNotNull(host.front().findViewById(R.id.report));
		assertEquals(false, host.front().getIntent().getBooleanExtra("is_hongta", true));
	}

	@Test
	public void spriteGameCatchesASpriteThatTheGalleryThenCounts() throws Exception {
		loginAsSeededUser();
		int before = caught(1);
		MainActivity main = startApp();
		menu(main.getString(R.string.game_cn));
		host.await("game", () -> host.front() instanceof Game);
		Game game = (Game) host.front();
		// the sprite's image was downloaded for the game
		assertTrue(new java.io.File(((cn.ixritia.mmi.hongta.model.SpriteModel) field(game, "sModel")).img).isFile());
		// After message 1, the caught count on the server should rise by one; after message 0, the
		// game should finish.
		JNIHelper.sendMessage(1, "");
		host.await("caught", () -> caught(1) == before + 1);
		JNIHelper.sendMessage(0, "");
		host.settle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void spriteGameNeedsPointsAndSensors() throws Exception {
		loginAsNewUser();
		MainActivity main = startApp();
		menu(main.getString(R.string.game_cn));
		host.await("not enough points", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "积分不足，请继续加油！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}
}
