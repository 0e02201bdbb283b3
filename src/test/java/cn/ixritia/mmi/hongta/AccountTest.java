/*
 * Drives the account screens end to end with Robolectric, against the server the app's HTTP client
 * points to. It covers login with its input checks, registration with an SMS code, the
 * forgot-password page, and the personal-info list. That list's rows edit the age, clear the
 * cache, log out, and open sprites, messages, campaigns, prizes and exchanges. Helpers reach the
 * login or personal-info screen through the main menu, and personal-info rows are picked by list
 * position, so the tests depend on the row order. Several tests first create server state with
 * direct HTTP calls, then use host.await to wait for the asynchronous screens.
 */
package cn.ixritia.mmi.hongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.model.Message;
import cn.ixritia.mmi.hongta.point2gift.PointToGiftActivity;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import com.app.ht.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Random;

public class AccountTest extends HostTest {

	/**
	 * Needs nobody to be logged in, because the same menu entry leads to PersonalInfo once a user
	 * is, as openPersonalInfo relies on.
	 */
	private LoginActivity openLogin() {
		MainActivity main = startApp();
		menu(main.getString(R.string.geren_cn));
		return host.front(LoginActivity.class);
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Personal info of the user logged in. */
	private PersonalInfo openPersonalInfo() {
		MainActivity main = startApp();
		menu(main.getString(R.string.geren_cn));
		PersonalInfo info = host.front(PersonalInfo.class);
		// Returns only once the list has an adapter, so callers can index its rows straight away.
		host.await("profile", () -> first(info.getWindow().getDecorView(), ListView.class).getAdapter() != null);
		return info;
	}

	private static ListView rows(Activity activity) {
		return first(activity.getWindow().getDecorView(), ListView.class);
	}

	@Test
	public void loginOpensPersonalInfo() {
		LoginActivity login = openLogin();
		type(login, R.id.input_name, "13800000000");
		type(login, R.id.input_password, "123456");
		click(login.findViewById(R.id.login_btn));
		host.await("personal info", () -> host.front() instanceof PersonalInfo);
		// These credentials belong to user id 1, the same id that userInfo reads back.
		assertEquals(1, HongTaApp.userId);
	}

	@Test
	public void loginChecksItsInputAndTellsAWrongPassword() {
		LoginActivity login = openLogin();
		View submit = login.findViewById(R.id.login_btn);
		// The checks run in order before any request is sent: empty phone, then a ten-digit phone,
		// then empty password. Each one shows its toast at once, so none of them is awaited.
		click(submit);
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.input_name, "1380000000");
		click(submit);
		assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
		type(login, R.id.input_name, "13800000000");
		click(submit);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.input_password, "wrong");
		click(submit);
		// Only the server can reject a wrong password, so this toast is awaited, and the user id
		// stays 0.
		host.await("wrong password", () -> "手机号或密码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, HongTaApp.userId);
	}

	@Test
	public void registerWithSmsCodeLogsTheNewUserIn() throws Exception {
		LoginActivity login = openLogin();
		click(login.findViewById(R.id.registe_btn));
		RegistActivity regist = host.front(RegistActivity.class);
		// The number is random on each run, 139 followed by eight digits, so it does not collide
		// with a user registered by an earlier run.
		String phone = "139" + (10000000 + new Random().nextInt(89999999));
		type(regist, R.id.input_number, phone);
		click(regist.findViewById(R.id.to_protool));
		PopupWindow licence = shadowOf(regist.getApplication()).getLatestPopupWindow();
		assertTrue(((TextView) licence.getContentView().findViewById(R.id.licence)).getText().toString()
				.startsWith("红塔用户协议"));
		click(licence.getContentView().findViewById(R.id.close));
		// The agree box is ticked after the licence popup is checked and closed.
		click(regist.findViewById(R.id.agree));
		click(regist.findViewById(R.id.next_step));
		host.await("step two", () -> regist.findViewById(R.id.step_second).getVisibility() == View.VISIBLE);
		// Only a two-character prefix of the timer text is compared with the text formatted for
		// 60.
		assertEquals(regist.getString(R.string.format_timer, 60).substring(0, 2),
				((TextView) regist.findViewById(R.id.get_validate_code)).getText().toString().substring(0, 2));
		type(regist, R.id.input_name, "新用户");
		type(regist, R.id.input_password, "yn#2024");
		// the server checks the code that was texted to the phone
		type(regist, R.id.input_validate, Host.sms(phone) + "1");
		click(regist.findViewById(R.id.next_step));
		// A code with an extra digit must fail first, which shows the server checks the code
		// before the correct one succeeds.
		host.await("wrong code", () -> "注册失败".equals(ShadowToast.getTextOfLatestToast()));
		type(regist, R.id.input_validate, Host.sms(phone));
		click(regist.findViewById(R.id.next_step));
		// A newly registered user is expected to get an id above the seeded user's 1.
		host.await("main screen", () -> host.front() instanceof MainActivity && HongTaApp.userId > 1);
		// the new user logs in with that password, # and all
		int registered = HongTaApp.userId;
		// The id is reset so that the wait below can only pass after a new login with the
		// registered phone and password.
		HongTaApp.userId = 0;
		Activity relogin = host.start(new android.content.Intent(regist, LoginActivity.class));
		type(relogin, R.id.input_name, phone);
		type(relogin, R.id.input_password, "yn#2024");
		click(relogin.findViewById(R.id.login_btn));
		host.await("logged in", () -> HongTaApp.userId == registered);
	}

	@Test
	public void forgotPasswordOpensTheWebPage() {
		LoginActivity login = openLogin();
		click(withText(login, "忘记密码"));
		Activity forgot = host.front(ForgotPasswdActivity.class);
		WebView web = first(forgot.getWindow().getDecorView(), WebView.class);
		// The expected URL is built from the same client base, so the check holds for whichever
		// server is configured.
		assertEquals(HongtaAsyncHttpClient.getAbsoluteUrl("/findPwd.jsp"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void personalInfoChecksAgeSavesClearsAndLogsOut() throws Exception {
		loginAsSeededUser();
		PersonalInfo info = openPersonalInfo();
		ListView list = rows(info);
		// Row 4 holds the age field as its second child; the later positions, 13 to clear the
		// cache and 14 to log out, also follow the list order.
		EditText age = (EditText) ((ViewGroup) row(list, 4)).getChildAt(1);
		age.setText("16");
		// IME_ACTION_DONE triggers the check: 16 is refused with a toast, while 30 is saved and
		// then read back from the server.
		age.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("您还没到法定烟龄哦", ShadowToast.getTextOfLatestToast());
		age.setText("30");
		age.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.await("age saved", () -> userInfo().getInt("age") == 30);

		list.performItemClick(null, 13, 13);
		host.await("cache cleared", () -> "缓存已清空".equals(ShadowToast.getTextOfLatestToast()));
		list.performItemClick(null, 14, 14);
		// After settling, logout has cleared the user id and brought MainActivity to the front, so
		// no await is needed.
		host.settle();
		assertEquals(0, HongTaApp.userId);
		assertTrue(host.front() instanceof MainActivity);
	}

	/**
	 * Reads the seeded user's profile straight from the server, so the check does not depend on
	 * what the screen shows.
	 */
	private static JSONObject userInfo() throws Exception {
		return new JSONObject(new HttpProxy().httpPostContent(
				HongtaAsyncHttpClient.getAbsoluteUrl("/user/userInfo?userId=1")));
	}

	@Test
	public void spriteGalleryShowsTheUsersSprites() {
		loginAsNewUser();
		PersonalInfo info = openPersonalInfo();
		rows(info).performItemClick(null, 8, 8);
		host.settle();
		LolitaGalleryActivity gallery = host.front(LolitaGalleryActivity.class);
		LinearLayout sprites = (LinearLayout) gallery.findViewById(R.id.container);
		// A new user is expected to own three sprites.
		host.await("sprites", () -> sprites.getChildCount() == 3);
	}

	@Test
	public void messageCenterOpensEachMessageByType() {
		startApp();
		// Waits until the message poll has stored at least one message locally, because the
		// message center's row count must match that store.
		host.await("poll", () -> HongtaOpenHelper.getInstance(host.front()).getMSG().size() > 0);
		loginAsNewUser();
		PersonalInfo info = openPersonalInfo();
		rows(info).performItemClick(null, 10, 10);
		host.settle();
		MessageCenter center = host.front(MessageCenter.class);
		ListView list = rows(center);
		List<Message> messages = HongtaOpenHelper.getInstance(center).getMSG();
		assertEquals(messages.size(), list.getAdapter().getCount());
		// Rows are found by type rather than position: type 2 shows a dialog, type 1 with activity
		// type 3 opens the vote screen, and type 3 opens the gift screen.
		press(row(list, indexOf(messages, 2, 0)).findViewById(R.id.status));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		press(row(list, indexOf(messages, 1, 3)).findViewById(R.id.status));
		assertTrue(host.front() instanceof VoteActivity);
		// The opened screen is closed and settled so the message center is back in front before
		// the next press.
		host.front().finish();
		host.settle();
		press(row(list, indexOf(messages, 3, 0)).findViewById(R.id.status));
		assertTrue(host.front() instanceof PointToGiftActivity);
	}

	private static int indexOf(List<Message> messages, int type, int activityType) {
		for (int i = 0; i < messages.size(); i++) {
			// The activity type is compared only for type 1; for other types the first message of
			// that type is used.
			if (messages.get(i).type == type && (type != 1 || messages.get(i).activityType == activityType)) {
				return i;
			}
		}
		// Fails the test when the store holds no matching message.
		throw new AssertionError("no message of type " + type);
	}

	@Test
	public void myCampaignsOpenTheirCampaign() throws Exception {
		int user = loginAsNewUser();
		// Calls the campaign-4 draw detail endpoint for the new user, so the campaigns list has a
		// row to open.
		new HttpProxy().httpPostContent(HongtaAsyncHttpClient.getAbsoluteUrl("/hongta/drawDetail?activityId=4&userId=" + user));
		PersonalInfo info = openPersonalInfo();
		rows(info).performItemClick(null, 9, 9);
		host.settle();
		MyActivites mine = host.front(MyActivites.class);
		host.await("campaigns", () -> rows(mine) != null && rows(mine).getAdapter().getCount() > 0);
		press(row(rows(mine), 0).findViewById(R.id.status));
		assertTrue(host.front() instanceof ActiveGetLuck);
	}

	@Test
	public void myPrizesOpenAnUnclaimedPrizeAndExchangesList() throws Exception {
		int user = loginAsNewUser();
		// Calls the lottery endpoint for the user first, so there is a prize, and a fresh prize
		// reads as unclaimed.
		new HttpProxy().httpPostContent(HongtaAsyncHttpClient.getAbsoluteUrl("/hongta/lottery?userId=" + user));
		PersonalInfo info = openPersonalInfo();
		rows(info).performItemClick(null, 11, 11);
		host.settle();
		MyExChanges prizes = host.front(MyExChanges.class);
		ListView list = (ListView) prizes.findViewById(R.id.listView);
		host.await("prizes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		View status = row(list, 0).findViewById(R.id.status);
		assertEquals("未领取", ((TextView) status).getText().toString());
		press(status);
		assertTrue(host.front() instanceof GetLuck);
		host.front().finish();
		host.settle();
		// Both the prize screen and the draw screen are closed so the personal-info list is in
		// front again for row 12.
		prizes.finish();
		host.settle();
		rows(info).performItemClick(null, 12, 12);
		host.settle();
		MyExChanges exchanges = host.front(MyExChanges.class);
		// The expected text ends with a space and must match the screen's text exactly.
		host.await("no exchanges yet", () -> "您还没有换礼记录哦 ".equals(
				((TextView) exchanges.findViewById(R.id.nodata_tip)).getText().toString()));
	}
}
