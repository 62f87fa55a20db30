package co.kr.evvirel.linkchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public class IncomingTest extends Host {
	@Test
	public void SmsInTwoPdusEndsInLogAndSafePage() throws Exception {
		routes.put("/s", "302 " + base + "/final");
		routes.put("/final", "200 <html>ok</html>");
		Consent();
		Sms("01012345678", 1400000000000L, "택배가 도착했습니다. 조회: ", base + "/s");
		Await(() -> !Pages().isEmpty());

		Properties log = Log(Logs()[0]);
		assertEquals("14000000000000", Logs()[0].getName());
		assertEquals("TRUE", log.getProperty("SafeLink"));
		assertEquals("FALSE", log.getProperty("MMS"));
		assertEquals("01012345678", log.getProperty("Number"));
		assertEquals(base + "/s", log.getProperty("ShortLink"));
		assertEquals(base + "/final", log.getProperty("LongLink"));
		assertEquals("택배가 도착했습니다. 조회: " + base + "/s", log.getProperty("Message"));
		assertEquals(app.getString(R.string.alarmpage_safe), ((TextView) Pages().get(0).findViewById(R.id.alarmpage_title)).getText().toString());
	}

	@Test
	public void NewMmsIsFoundInTheStoreAndLogged() throws Exception {
		Consent();
		Mms(1234, 1400000000, "01099998888", "새 앱 설치 http://m.example.com/a.apk", false);
		Await(() -> Logs().length > 0);

		Properties log = Log(Logs()[0]);
		assertEquals("TRUE", log.getProperty("MMS"));
		assertEquals("01099998888", log.getProperty("Number"));
		assertEquals("새 앱 설치 http://m.example.com/a.apk", log.getProperty("Message"));
		assertEquals("FALSE", log.getProperty("SafeLink"));
	}

	private List<Intent> Results() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "SMS_RECEIVED_TO_SERVICE".equals(i.getAction())).collect(Collectors.toList());
	}

	private Intent Verdict(String message, String url) throws Exception {
		int n = Results().size();
		new xCheckUrl(app, 0, message, url, "01012345678", "1400000000000", "2014-05-13 16:53:20");
		Await(() -> Results().size() > n);
		return Results().get(Results().size() - 1);
	}

	@Test
	public void VerdictsOfTheWalk() throws Exception {
		routes.put("/zip", "200 PK\u0003\u0004 app");
		routes.put("/ok", "200 <html>ok</html>");
		routes.put("/rel", "302 /ok");
		assertEquals(app.getString(R.string.alarmpage_noexist_web_address), Verdict("m", base + "/gone").getStringExtra("strLongLink"));
		assertEquals(app.getString(R.string.alarmpage_download_web_address), Verdict("m", base + "/zip").getStringExtra("strLongLink"));
		Intent apk = Verdict("m", "http://x.example.com/a.apk");
		assertFalse(apk.getBooleanExtra("bSafeLink", true));
		assertEquals("http://x.example.com/a.apk", apk.getStringExtra("strLongLink"));
		Intent market = Verdict("m", "market://details?id=x.y");
		assertFalse(market.getBooleanExtra("bSafeLink", true));
		assertEquals(app.getString(R.string.alarmpage_alert_market_address), market.getStringExtra("strLongLink"));
		Intent spam = Verdict("저금리 대출 " + base + "/ok", base + "/ok");
		assertFalse(spam.getBooleanExtra("bSafeLink", true));
		assertEquals(app.getString(R.string.alarmpage_spam_web_address1) + "대출" + app.getString(R.string.alarmpage_spam_web_address2), spam.getStringExtra("strLongLink"));
		// a relative Location takes the scheme, host and port of the link
		Intent rel = Verdict("m", base + "/rel");
		assertTrue(rel.getBooleanExtra("bSafeLink", false));
		assertEquals("/ok → " + base + "/ok", rel.getStringExtra("strLongLink"));
	}

	@Test
	public void AlarmTypeDropsTheOtherKind() throws Exception {
		routes.put("/ok", "200 <html>ok</html>");
		app.getSharedPreferences("GlobalValues", 0).edit().putInt("AlarmType", 1).commit();
		new xCheckUrl(app, 0, "m", "http://x.example.com/a.apk", "", "", "");
		new xCheckUrl(app, 0, "대출 " + base + "/ok", base + "/ok", "", "", "");	// spam counts as unsafe
		assertTrue(Verdict("m", base + "/ok").getBooleanExtra("bSafeLink", false));
		assertEquals(1, Results().size());

		app.getSharedPreferences("GlobalValues", 0).edit().putInt("AlarmType", 2).commit();
		new xCheckUrl(app, 0, "m", base + "/ok", "", "", "");
		assertFalse(Verdict("m", "http://x.example.com/a.apk").getBooleanExtra("bSafeLink", true));
		assertEquals(2, Results().size());
	}

	@Test
	public void ReceiversGuards() {
		assertNull(Sms("01012345678", 1400000000000L, "http://a.example.com/x.apk"));

		Consent();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		assertNull(Sms("01012345678", 1400000000000L, "http://a.example.com/x.apk"));
		assertEquals(app.getString(R.string.alarmpage_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void UrlFromMessage() {
		assertEquals("market://details?id=a.b", GlobalUtils.GetUrlFromMessage("설치하세요 market://details?id=a.b 지금"));
		assertEquals("http://www.example.com/t?x=1", GlobalUtils.GetUrlFromMessage("조회 www.example.com/t?x=1 확인"));
		assertEquals("", GlobalUtils.GetUrlFromMessage("링크 없는 문자"));
	}

	@Test
	public void WebViewWalkFollowsRedirectsUntilTheSameUrl() throws Exception {
		xCheckUrl check = new xCheckUrl(app, 0, "m", "market://details?id=x", "", "", "");
		Await(() -> Results().size() == 1);
		check.GetRedirectUrl("http://a.example.com/1");
		Field field = xCheckUrl.class.getDeclaredField("mWebView");
		field.setAccessible(true);
		WebView web = (WebView) field.get(check);

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://b.example.com/2/"));
		assertEquals("http://b.example.com/2", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onReceivedError(web, -2, "error", "http://b.example.com/2");
		assertEquals(2, Results().size());
		assertEquals("http://a.example.com/1 → http://b.example.com/2", Results().get(1).getStringExtra("strLongLink"));
	}
}
