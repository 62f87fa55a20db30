/*
 * Drives MainActivity under Robolectric against the paths set in routes under base. A typed
 * message with a link shows a progress dialog and then a verdict dialog. One without a link gives
 * only a toast. The service checkbox decides whether an incoming SMS starts a check.
 */
package co.kr.evvirel.linkchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends Host {
	private MainActivity Main() {
		// Consent() comes before the build, because StartTest shows that a first run without
		// consent finishes MainActivity and opens the consent screen instead.
		Consent();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void Check(MainActivity main, String message) {
		((EditText) main.findViewById(R.id.main_message)).setText(message);
		main.findViewById(R.id.main_check).performClick();
	}

	@Test
	public void HandCheckWalksTheLinkAndShowsTheVerdict() throws Exception {
		// Each route is a status then a body: /s answers 302 to /final, which answers 200, so the
		// verdict names both links.
		routes.put("/s", "302 " + base + "/final");
		routes.put("/final", "200 <html>ok</html>");
		MainActivity main = Main();
		Check(main, "택배 조회 " + base + "/s");
		// The progress dialog is already up when the click returns; Await then polls until another
		// dialog replaces it.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		Await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alarmpage_safe), shadowOf(dialog).getTitle());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains(base + "/s") && message.contains(base + "/final"));
	}

	@Test
	public void MessageWithoutLinkGivesToastAndNoDialog() {
		MainActivity main = Main();
		Check(main, "안녕하세요, 내일 뵙겠습니다.");
		assertEquals(main.getString(R.string.main_no_link), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ServiceSwitchReachesTheSmsReceiversGuard() {
		Consent();
		// This is written before the activity is built, so the checkbox starts unchecked.
		app.getSharedPreferences("GlobalValues", 0).edit().putBoolean("ServiceOnOff", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CheckBox service = main.findViewById(R.id.main_service);
		assertFalse(service.isChecked());
		// Sms gives null when the message starts no check; after the click, the same message does
		// start one.
		assertNull(Sms("01012345678", 1400000000000L, "http://a.example.com/x.apk"));

		service.performClick();
		assertNotNull(Sms("01012345678", 1400000000000L, "http://a.example.com/x.apk"));
	}
}
