/*
 * Tests, with Robolectric, the campaign screens reached from the main menu's campaign entry. They
 * cover paging the campaign list, the photo wall with its detail, upload and share, voting with
 * its checks, forwarding with points, and the draw and lucky-draw pages. campaigns opens the list
 * and waits for its first five panels. open taps the panel whose model has the wanted activity
 * type, so tests pick campaigns by type rather than by position: 1 forward, 2 photos, 3 vote, 4
 * draw. Sharing goes through a dialog fragment tagged dialog, whose buttons chooseShare presses.
 */
package cn.ixritia.mmi.hongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.cache.maskCache.MaskImageLoader;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.views.HorizontalGallery;
import cn.ixritia.mmi.hongta.views.LazyScrollView;
import cn.ixritia.mmi.hongta.views.MaskImage;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.app.ht.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CampaignTest extends HostTest {

	/** The campaign list from RayMenu, with its first page shown. */
	private ViewGroup campaigns() {
		MainActivity main = startApp();
		menu(main.getString(R.string.huodong_cn));
		DoSomeThings list = host.front(DoSomeThings.class);
		// The panels are the first child of the first HorizontalGallery in the window.
		ViewGroup panels = (ViewGroup) first(list.getWindow().getDecorView(), HorizontalGallery.class).getChildAt(0);
		// Five panels make the first page, which the list loads asynchronously.
		host.await("campaigns", () -> panels.getChildCount() == 5);
		return panels;
	}

	/** Taps the middle of the panel of the campaign of that type. */
	private void open(ViewGroup panels, int activityType) {
		for (int i = 0; i < panels.getChildCount(); i++) {
			MaskImage panel = (MaskImage) panels.getChildAt(i);
			if (panel.model.activityType == activityType) {
				// An ACTION_UP at x MaskImageLoader.topx and half the screen height counts as a
				// tap on the panel; settling lets the started screen come to the front.
				touch(panel, MotionEvent.ACTION_UP, MaskImageLoader.topx, HongTaApp.screenHeight / 2);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no campaign of type " + activityType);
	}

	private void chooseShare(int button) {
		host.settle();
		// The share dialog belongs to a support DialogFragment tagged dialog on the front
		// activity, so that activity must be a FragmentActivity.
		AlertDialog share = (AlertDialog) ((android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) host.front())
				.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		// The button constant chooses which share target runs; the tests check the result through
		// the platform's record or through a toast.
		share.getButton(button).performClick();
		host.settle();
	}

	@Test
	public void campaignListPagesAndOpensEachTypesScreen() {
		ViewGroup panels = campaigns();
		View gallery = (View) panels.getParent();
		// Scrolling to the far end and then releasing asks for the next page, which adds two
		// panels to make seven.
		gallery.scrollTo(panels.getWidth() - gallery.getWidth(), 0);
		touch(gallery, MotionEvent.ACTION_UP, 10, 10);
		host.await("second page", () -> panels.getChildCount() == 7);
		open(panels, 3);
		assertTrue(host.front() instanceof VoteActivity);
		host.front().finish();
		host.settle();
		open(panels, 2);
		assertTrue(host.front() instanceof WaterFallActivity);
	}

	@Test
	public void photoCampaignWallDetailTakeUploadAndShare() {
		loginAsNewUser();
		open(campaigns(), 2);
		WaterFallActivity wall = host.front(WaterFallActivity.class);
		ViewGroup columns = (ViewGroup) wall.findViewById(R.id.waterfall_container);
		// Fifteen photos, counted across all columns, make the first page.
		host.await("first page", () -> photos(columns) == 15);
		LazyScrollView scroll = (LazyScrollView) wall.findViewById(R.id.waterfall_scroll);
		// The scroll is clamped to its last position, where top plus view height reaches the
		// content height, so LazyScrollView calls onBottom and the wall loads two more photos.
		scroll.scrollTo(0, scroll.getView().getHeight());
		host.await("next page", () -> photos(columns) == 17);

		click(((ViewGroup) columns.getChildAt(0)).getChildAt(0).findViewById(R.id.waterfall_image));
		ActivitesItemDetial detail = host.front(ActivitesItemDetial.class);
		View bars = detail.findViewById(R.id.top_menu);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		host.await("photo", () -> first(pager, android.widget.ImageView.class) != null);
		// Tapping the photo in the pager hides the top bar.
		click(first(pager, android.widget.ImageView.class));
		assertEquals(View.GONE, bars.getVisibility());
		detail.finish();
		host.settle();

		// The camera button shows the take and choose options; take opens the upload screen.
		click(wall.findViewById(R.id.camera));
		click(wall.findViewById(R.id.take));
		UploadPicActivity upload = host.front(UploadPicActivity.class);
		((TextView) upload.findViewById(R.id.editText)).setText("秋天");
		click(upload.findViewById(R.id.submit));
		host.await("uploaded", () -> host.front() instanceof UploadResultActivity);
		click(host.front().findViewById(R.id.share));
		chooseShare(DialogInterface.BUTTON_NEGATIVE);
		Platform wechat = ShareSDK.getPlatform(host.front(), "WechatMoments");
		// The last entry in the platform's shared list is the share just made; it must be an image
		// share whose text ends with the caption typed above.
		WechatMoments.ShareParams shared = (WechatMoments.ShareParams) wechat.shared.get(wechat.shared.size() - 1);
		assertEquals(Platform.SHARE_IMAGE, shared.shareType);
		assertTrue(shared.text.endsWith("秋天"));
	}

	private static int photos(ViewGroup columns) {
		int n = 0;
		for (int i = 0; i < columns.getChildCount(); i++) {
			n += ((ViewGroup) columns.getChildAt(i)).getChildCount();
		}
		return n;
	}

	@Test
	public void choosingAPhotoFromTheGalleryOpensTheUpload() {
		loginAsNewUser();
		open(campaigns(), 2);
		WaterFallActivity wall = host.front(WaterFallActivity.class);
		host.await("camera", () -> wall.findViewById(R.id.camera).getVisibility() == View.VISIBLE);
		click(wall.findViewById(R.id.camera));
		click(wall.findViewById(R.id.choose));
		UploadPicActivity upload = host.front(UploadPicActivity.class);
		// The chosen photo's path reaches the upload screen through the photo_path extra.
		assertTrue(upload.getIntent().getStringExtra("photo_path").endsWith("gallery.jpg"));
		upload.finish();
		host.settle();
		// a picker whose photo has no file path
		wall.onActivityResult(2, Activity.RESULT_OK, new android.content.Intent().setData(
				android.net.Uri.parse("content://cn.ixritia.elsewhere/photo/1")));
		// The wall stays in front instead of opening the upload screen.
		assertEquals("无法读取这张图片", ShadowToast.getTextOfLatestToast());
		assertTrue(host.front() instanceof WaterFallActivity);
	}

	@Test
	public void voteCountsTheChoiceGivesPointsAndShares() {
		loginAsNewUser();
		open(campaigns(), 3);
		VoteActivity vote = host.front(VoteActivity.class);
		ListView options = (ListView) vote.findViewById(R.id.listView);
		host.await("options", () -> options.getChildCount() == 3);
		// performItemClick with the first row's view selects that option before submitting.
		options.performItemClick(options.getChildAt(0), 0, 0);
		click(vote.findViewById(R.id.submit));
		// The points toast follows the server's reply, so it is awaited.
		host.await("points", () -> "投票成功，获得10积分".equals(latestToast()));
		// The results take over the same list, so the wait reads the row views again until a count
		// view exists and shows one vote.
		host.await("results", () -> options.getChildCount() == 3 && options.getChildAt(0).findViewById(R.id.count) != null
				&& ((TextView) options.getChildAt(0).findViewById(R.id.count)).getText().toString().startsWith("1票"));
		click(vote.findViewById(R.id.share));
		chooseShare(DialogInterface.BUTTON_POSITIVE);
		assertEquals(vote.getString(R.string.shared), latestToast());
	}

	@Test
	public void voteChecksLoginChoicesAndNetwork() {
		open(campaigns(), 3);
		VoteActivity vote = host.front(VoteActivity.class);
		ListView options = (ListView) vote.findViewById(R.id.listView);
		host.await("options", () -> options.getChildCount() == 3);
		click(vote.findViewById(R.id.submit));
		// Submitting while logged out sends the user to the login screen first.
		assertTrue(host.front() instanceof LoginActivity);
		host.front().finish();
		host.settle();

		loginAsNewUser();
		// After login, the panels are looked up again in the window now in front.
		open((ViewGroup) first(host.front().getWindow().getDecorView(), HorizontalGallery.class).getChildAt(0), 3);
		VoteActivity again = host.front(VoteActivity.class);
		ListView rows = (ListView) again.findViewById(R.id.listView);
		host.await("options", () -> rows.getChildCount() == 3);
		click(again.findViewById(R.id.submit));
		// Submitting with nothing chosen gives the null_vote toast; choosing all three then
		// triggers the toast formatted with 2, the number of options allowed.
		assertEquals(again.getString(R.string.null_vote), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++) {
			rows.performItemClick(rows.getChildAt(i), i, i);
		}
		click(again.findViewById(R.id.submit));
		assertEquals(again.getString(R.string.format_opt_number, 2), ShadowToast.getTextOfLatestToast());
		again.finish();
		host.settle();

		ConnectivityManager cm = (ConnectivityManager) again.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the vote screen started with activity id 3 shows its offline
		// tip.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = host.start(new android.content.Intent(again, VoteActivity.class).putExtra("activityId", 3));
		assertEquals("请开启您的手机网络", ((TextView) offline.findViewById(R.id.noVoteTip)).getText().toString());
	}

	@Test
	public void weiboForwardSharesAndGivesPoints() {
		loginAsNewUser();
		open(campaigns(), 1);
		WeiboForwardActivity weibo = host.front(WeiboForwardActivity.class);
		ViewPager pager = (ViewPager) weibo.findViewById(R.id.pager);
		// Three images in the pager show that the detail has loaded before share is tapped.
		host.await("images", () -> pager.getAdapter().getCount() == 3);
		click(weibo.findViewById(R.id.share));
		chooseShare(DialogInterface.BUTTON_POSITIVE);
		host.await("points", () -> latestToast() != null && latestToast().startsWith("转发成功"));
		// the share dialog can be made again, as the framework does when its screen is recreated
		assertNotNull(android.support.v4.app.Fragment.instantiate(weibo, cn.ixritia.mmi.hongta.util.ShareDialogFragment.class.getName()));
		// share tapped before any detail came: there is nothing to share yet
		Activity bare = host.start(new android.content.Intent(weibo, WeiboForwardActivity.class));
		click(bare.findViewById(R.id.share));
		// No dialog fragment is added when share is tapped on this screen.
		assertNull(((WeiboForwardActivity) bare).getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	@Test
	public void campaignDrawNeedsLoginThenLoadsTheDrawPage() {
		ViewGroup panels = campaigns();
		// Opening the draw campaign while logged out leads to login; after login the same panels
		// open the draw screen.
		open(panels, 4);
		assertTrue(host.front() instanceof LoginActivity);
		host.front().finish();
		host.settle();
		loginAsNewUser();
		open(panels, 4);
		WebView web = first(host.front(ActiveGetLuck.class).getWindow().getDecorView(), WebView.class);
		// The URL must carry campaign id 4 and the current user id; String.valueOf keeps the wait
		// from failing before any URL has loaded.
		host.await("draw page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/hongta/draw?activityId=4&userId=" + HongTaApp.userId));
	}

	@Test
	public void luckyDrawFromTheMenuLoadsThePrizePage() {
		loginAsNewUser();
		MainActivity main = startApp();
		menu(main.getString(R.string.choujiang_cn));
		WebView web = first(host.front(GetLuck.class).getWindow().getDecorView(), WebView.class);
		// The prize page URL is checked right away, without a wait, and carries the user's id.
		assertEquals(HongtaAsyncHttpClient.getAbsoluteUrl("/hongta/prizeInit?userId=" + HongTaApp.userId), shadowOf(web).getLastLoadedUrl());
	}
}
