package co.kr.evvirel.linkchecker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.providers.telephony.TelephonyProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, played for the tests and RunApp: the SMS/MMS store (registered as "sms" and
 * "mms"), an HTTP server on 127.0.0.1 whose routes answer "code text" (text is the Location of a
 * 3xx, else the body), a home screen in front, SMS PDUs, and the service that Android would start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final Map<String, String> routes = new HashMap<>();
	protected final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	protected String base;
	private HttpServer server;
	protected ServiceController<MainService> service;

	@Before
	public void StartHost() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String route = routes.getOrDefault(ex.getRequestURI().getPath(), "404 ");
			int code = Integer.parseInt(route.substring(0, 3));
			byte[] body = code == 200 ? route.substring(4).getBytes(UTF_8) : new byte[0];
			ex.getResponseHeaders().add(code / 100 == 3 ? "Location" : "Content-Type", code / 100 == 3 ? route.substring(4) : "text/html");
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Robolectric.setupContentProvider(TelephonyProvider.class, "sms");
		Robolectric.setupContentProvider(TelephonyProvider.class, "mms");
		Front("com.android.launcher");
	}

	@After
	public void StopHost() {
		server.stop(0);
	}

	protected void Consent() {
		app.getSharedPreferences("GlobalValues", 0).edit().putBoolean("FirstExecute", false).commit();
	}

	/** Puts a task of that package in front, as getRunningTasks reports it. */
	protected void Front(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
	}

	/** A GSM SMS-DELIVER PDU: sender, time (whole seconds, UTC), UCS2 body of up to 70 chars. */
	protected static byte[] Pdu(String from, long millis, String body) {
		List<Integer> b = new ArrayList<>(List.of(0x00, 0x04, from.length(), 0x81));
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			b.add(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		b.addAll(List.of(0x00, 0x08));
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		for (int v : new int[] {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0})
			b.add((v % 10) * 16 + v / 10);
		b.add(body.length() * 2);
		for (char ch : body.toCharArray()) {
			b.add(ch >> 8);
			b.add(ch & 0xff);
		}
		byte[] pdu = new byte[b.size()];
		for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) (int) b.get(i);
		return pdu;
	}

	/** The network delivers an SMS in one PDU a part; the service it asks for is run (or null). */
	protected ServiceController<MainService> Sms(String from, long millis, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) pdus[i] = Pdu(from, millis, parts[i]);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		return Service();
	}

	/**
	 * Runs the main looper a task at a time until a service start is asked, then starts the service
	 * as Android does (created once, while it runs), before the check's result on the looper is handled.
	 */
	protected ServiceController<MainService> Service() {
		while (shadowOf(app).peekNextStartedService() == null && !looper.isIdle()) looper.runOneTask();
		Intent it = shadowOf(app).getNextStartedService();
		if (it == null) return null;
		if (service == null) {
			service = Robolectric.buildService(MainService.class, it);
			service.get().onCreate();
		}
		service.get().onStartCommand(it, 0, 1);
		return service;
	}

	/**
	 * An MMS arrives: the WAP push, then the phone's messaging app stores it (the pdu, its sender and
	 * its text in a part's file), or stores it before the push when storedFirst. Runs the service asked for.
	 */
	protected void Mms(long id, long seconds, String from, String text, boolean storedFirst) throws Exception {
		File file = File.createTempFile("part", ".txt");
		Files.writeString(file.toPath(), text);
		ContentValues pdu = new ContentValues(), addr = new ContentValues(), part = new ContentValues();
		pdu.put("_id", id);
		pdu.put("ct_t", "application/vnd.wap.multipart.related");
		pdu.put("date", seconds);
		addr.put("msg_id", id);
		addr.put("address", from);
		part.put("mid", id);
		part.put("ct", "text/plain");
		part.put("_data", file.getPath());
		Runnable store = () -> {
			app.getContentResolver().insert(Uri.parse("content://mms/inbox"), pdu);
			app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), addr);
			app.getContentResolver().insert(Uri.parse("content://mms/part"), part);
		};
		if (storedFirst) store.run();
		// Robolectric registers manifest receivers by action alone, so the push comes without its MMS type
		app.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED"));
		looper.runOneTask();
		if (!storedFirst) store.run();
		Service();
	}

	/** Idles the main looper while background checks run, until the condition holds. */
	protected void Await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			looper.idle();
			Thread.sleep(10);
		}
	}

	protected static File[] Logs() {
		File[] logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".LinkChecker").listFiles();
		return logs == null ? new File[0] : logs;
	}

	protected static Properties Log(File file) throws Exception {
		Properties ini = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			ini.load(in);
		}
		return ini;
	}

	/** The alarm pages that MainService added to the window manager. */
	protected List<View> Pages() {
		List<View> pages = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
		pages.removeIf(v -> v.findViewById(R.id.alarmpage_layout) == null);
		return pages;
	}
}
