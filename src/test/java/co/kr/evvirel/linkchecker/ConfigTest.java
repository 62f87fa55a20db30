package co.kr.evvirel.linkchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/**
 * Robolectric tests of the settings screen. Config() builds the usual state: consent, then two SMS
 * checked by the running service, a safe local route and then an apk link a minute later, each
 * awaited until its log file exists. It then starts the settings screen from MainActivity's config
 * button using that intent. Row() asks the adapter for a fresh row view, so rows are read without
 * any layout pass.
 */
public class ConfigTest extends Host {
	/** Two checked messages, logged by MainService: a safe one, then an unsafe one a minute later. */
	private ConfigActivity Config() throws Exception {
		// The route must exist before the first SMS, since its check fetches it from the local
		// server.
		routes.put("/ok", "200 <html>ok</html>");
		Consent();
		Sms("0101111", 1400000000000L, "안내 " + base + "/ok");
		Await(() -> Logs().length == 1);
		// Sent only after the first log exists, so the two logs appear one at a time.
		Sms("0102222", 1400000060000L, "설치 http://x.example.com/a.apk");
		Await(() -> Logs().length == 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_config).performClick();
		// Built from the intent MainActivity started, as a real launch would be.
		return Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private View Row(ConfigActivity config, int position) {
		ListView list = config.findViewById(R.id.config_log_listview);
		// A null convertView makes the adapter inflate a new row on each call.
		return list.getAdapter().getView(position, null, list);
	}

	private String Text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void LogListShowsTheLogsNewestFirst() throws Exception {
		ConfigActivity config = Config();
		assertEquals(2, ((ListView) config.findViewById(R.id.config_log_listview)).getAdapter().getCount());
		// Newest first: the 1400000060000 message comes before the 1400000000000 one, so row 0 is
		// 0102222.
		assertEquals("0102222", Text(Row(config, 0), R.id.config_listview_row_number));
		assertEquals("http://x.example.com/a.apk", Text(Row(config, 0), R.id.config_listview_row_shortlink));
		// Rows are told apart by the drawable their background was created from.
		assertEquals(R.drawable.listview_unsafe, shadowOf(Row(config, 0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.listview_safe, shadowOf(Row(config, 1).getBackground()).getCreatedFromResId());
		assertEquals("0101111", Text(Row(config, 1), R.id.config_listview_row_number));

		config.findViewById(R.id.config_back).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void KakaoShareStartsTheKakaoLink() throws Exception {
		ConfigActivity config = Config();
		config.findViewById(R.id.config_kakao).performClick();
		// Nothing resolves the link's scheme yet, so no activity is started.
		assertNull(shadowOf(config).getNextStartedActivity());

		ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Link");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("kakaolink");
		// Registers an activity with a VIEW filter for the kakaolink scheme so the second click
		// resolves.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(talk);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(talk, filter);
		config.findViewById(R.id.config_kakao).performClick();
		String link = shadowOf(config).getNextStartedActivity().getDataString();
		assertTrue(link, link.startsWith("kakaolink://sendurl?"));
		// Each query part must appear somewhere in the link; text values are URL-encoded as UTF-8.
		for (String part : new String[] {"msg=" + URLEncoder.encode(config.getString(R.string.config_kakao_message), "UTF-8"), "appid=co.kr.evvirel.linkchecker", "appver=1.0.0", "appname=" + URLEncoder.encode(config.getString(R.string.config_kakao_title), "UTF-8"), "metainfo="})
			assertTrue(part, link.contains(part));
	}

	@Test
	public void RowDetailDialogCopiesItsText() throws Exception {
		ConfigActivity config = Config();
		Row(config, 0).performClick();
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(config.getString(R.string.alarmpage_unsafe), shadowOf(detail).getTitle());
		String message = shadowOf(detail).getMessage().toString();
		assertTrue(message, message.contains("0102222") && message.contains("설치 http://x.example.com/a.apk"));
		detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the looper runs work the click posted before the clipboard and toast are read.
		looper.idle();
		assertEquals(message, app.getSystemService(ClipboardManager.class).getText().toString());
		assertEquals(config.getString(R.string.alarmpage_clipboard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void DeleteOneInDeleteModeThenAll() throws Exception {
		ConfigActivity config = Config();
		ListView list = config.findViewById(R.id.config_log_listview);
		config.findViewById(R.id.config_log_delete).performClick();
		// Item 1 of the chooser enters one-by-one delete mode; item 0, used below, deletes all
		// logs.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(View.VISIBLE, config.findViewById(R.id.config_log_delete_back).getVisibility());
		// In delete mode a row click removes that log from the list and its file from disk.
		Row(config, 0).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, Logs().length);
		assertEquals("0101111", Text(Row(config, 0), R.id.config_listview_row_number));
		config.findViewById(R.id.config_log_delete_back).performClick();
		assertEquals(View.VISIBLE, config.findViewById(R.id.config_log_delete).getVisibility());

		config.findViewById(R.id.config_log_delete).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, Logs().length);
		assertEquals(config.getString(R.string.config_log_alldelete_alert), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void AlarmTypeUpdateLogAndGoPro() throws Exception {
		Consent();
		// Stored before the screen is built so the spinner starts at position 2.
		app.getSharedPreferences("GlobalValues", 0).edit().putInt("AlarmType", 2).commit();
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		Spinner type = config.findViewById(R.id.config_config_alarm_type);
		assertEquals(2, type.getSelectedItemPosition());
		type.setSelection(1);
		// Idling lets the posted selection callback run and save AlarmType.
		looper.idle();
		assertEquals(1, app.getSharedPreferences("GlobalValues", 0).getInt("AlarmType", 0));

		config.findViewById(R.id.config_appinfo_updatelog).performClick();
		assertEquals(config.getString(R.string.config_appinfo_updatelog_comment), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		config.findViewById(R.id.config_appinfo_gopro).performClick();
		// Confirming the dialog opens a market details URI.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		looper.idle();
		assertEquals("market://details?id=co.kr.evvirel.linkcheckerpro", shadowOf(config).getNextStartedActivity().getDataString());
	}
}
