/*
 * Robolectric tests of the alert pages MainService adds to the window. A fake SMS or MMS arrives
 * through Host and the test waits for its page. It then clicks the page's buttons and checks
 * toasts, the message store, the clipboard, started activities and whether the service stopped
 * itself.
 */
package co.kr.evvirel.linkchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class AlarmPageTest extends Host {
	private static final Uri SMS = Uri.parse("content://sms/"), MMS = Uri.parse("content://mms/inbox");

	/** The page that an SMS with that link ends in. */
	private View SmsPage(String link) throws Exception {
		Consent();
		// Pages() keeps the order in which windows were added, so the page at the old count is the
		// one this SMS made.
		int n = Pages().size();
		Sms("01012345678", 1400000000000L, "확인하세요 " + link);
		Await(() -> Pages().size() > n);
		return Pages().get(n);
	}

	private int Count(Uri uri) {
		// Counts every row at the URI; the cursor is closed by try-with-resources.
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	private String Click(View page, int id) {
		page.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void DeleteRemovesTheSmsFromThePhone() throws Exception {
		// A stored SMS with the same number and millisecond date as the PDU, so delete has a row
		// to match.
		ContentValues sms = new ContentValues();
		sms.put("address", "01012345678");
		sms.put("date", 1400000000000L);
		app.getContentResolver().insert(SMS, sms);
		View page = SmsPage("http://x.example.com/a.apk");

		assertEquals(app.getString(R.string.delete_ok), Click(page, R.id.alarmpage_delete));
		assertEquals(0, Count(SMS));
		assertTrue(Pages().isEmpty());
		// Deleting the last open page also stops the service.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void FacebookShareHandsTheUnsafePageToFacebook() throws Exception {
		View page = SmsPage("http://x.example.com/a.apk");
		routes.put("/ok", "200 <html>ok</html>");
		SmsPage(base + "/ok");	// a newer page, taller with its notice
		page.findViewById(R.id.alarmpage_facebook).performClick();
		// Sharing closes the page it came from, leaving the newer one.
		assertEquals(1, Pages().size());
		Intent shot = shadowOf(app).getNextStartedActivity();
		byte[] jpeg = shot.getByteArrayExtra("ScreenShot");
		View shown = page.findViewById(R.id.alarmpage_layout);
		// The capture is scaled to 720 pixels wide with the layout's aspect kept, using integer
		// division: a 480 by 800 layout gives 720*800/480 = 1200 rows.
		assertEquals(720 * shown.getHeight() / shown.getWidth(), BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

		FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, shot).setup().get();
		facebook.findViewById(R.id.facebook_share).performClick();
		Intent send = shadowOf(facebook).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.facebook.katana", send.getPackage());
		assertEquals("image/jpeg", send.getType());
		// The file handed on holds exactly the bytes received in the extra.
		assertArrayEquals(jpeg, Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
		assertTrue(facebook.isFinishing());

		// no Facebook app installed
		shadowOf(app).checkActivities(true);
		facebook = Robolectric.buildActivity(FacebookActivity.class, shot).setup().get();
		// Clicking through the decor view reuses Click, returning the latest toast text.
		assertEquals(app.getString(R.string.facebook_no_app), Click(facebook.getWindow().getDecorView(), R.id.facebook_share));
	}

	@Test
	public void DeleteFailsWhenTheMessageIsNotFound() throws Exception {
		View page = SmsPage("http://x.example.com/a.apk");
		// No matching SMS was stored here, so delete reports delete_fail2 and the page stays.
		assertEquals(app.getString(R.string.delete_fail2), Click(page, R.id.alarmpage_delete));
		assertEquals(1, Pages().size());

		// an MMS that the store held before its push: its page knows no number and date
		Mms(7, 1400000000, "01099998888", "http://m.example.com/a.apk", true);
		Await(() -> Pages().size() == 2);
		assertEquals(app.getString(R.string.delete_fail1), Click(Pages().get(1), R.id.alarmpage_delete));
	}

	@Test
	public void DeleteRemovesTheMms() throws Exception {
		Consent();
		Mms(7, 1400000000, "01099998888", "http://m.example.com/a.apk", false);
		Await(() -> !Pages().isEmpty());
		assertEquals(app.getString(R.string.delete_ok), Click(Pages().get(0), R.id.alarmpage_delete));
		assertEquals(0, Count(MMS));
	}

	@Test
	public void ExitCopyAndSafePage() throws Exception {
		routes.put("/ok", "200 <html>ok</html>");
		View page = SmsPage(base + "/ok"), newer = SmsPage("http://x.example.com/a.apk");
		// The first page's link is safe, so sharing is refused with a toast and no activity
		// starts.
		assertEquals(app.getString(R.string.facebook_no_unsafe), Click(page, R.id.alarmpage_facebook));
		assertNull(shadowOf(app).getNextStartedActivity());

		assertEquals(app.getString(R.string.alarmpage_clipboard), Click(page, R.id.alarmpage_text));
		String text = ((EditText) page.findViewById(R.id.alarmpage_text)).getText().toString();
		assertTrue(text.contains(base + "/ok"));
		assertEquals(text, app.getSystemService(ClipboardManager.class).getText().toString());

		page.findViewById(R.id.alarmpage_exit).performClick();
		// The service keeps running while another page is still open.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		newer.findViewById(R.id.alarmpage_exit).performClick();
		assertTrue(Pages().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void AdBannerIsBoundOnceAndNotOverTheApp() throws Exception {
		// Front sets the task getRunningTasks reports; with this app in front no banner is shown.
		Front(app.getPackageName());
		assertEquals(View.GONE, SmsPage("http://x.example.com/a.apk").findViewById(R.id.alarmpage_ads).getVisibility());
		Front("com.android.launcher");
		assertEquals(View.VISIBLE, SmsPage("http://x.example.com/b.apk").findViewById(R.id.alarmpage_ads).getVisibility());
		// A third page after the banner was shown once gets none.
		assertEquals(View.GONE, SmsPage("http://x.example.com/c.apk").findViewById(R.id.alarmpage_ads).getVisibility());
	}
}
