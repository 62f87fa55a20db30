package co.kr.evvirel.linkchecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start, on the Robolectric host: mvn -q test -Dtest=RunApp [-Dsms="text" -Dfrom=number].
 * Starts the app from its launcher intent as the home screen does, prints each screen's texts and
 * taps the consent's OK; with -Dsms it delivers that text as an incoming SMS and prints the alarm
 * page and the log file that the check ends in.
 */
public class RunApp extends Host {
	@Test
	public void Run() throws Exception {
		Activity screen = Open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Print(screen.getWindow().getDecorView());
		View ok = screen.findViewById(R.id.apply_ok);
		if (ok != null) {
			ok.performClick();
			screen = Open(shadowOf(screen).getNextStartedActivity());
			Print(screen.getWindow().getDecorView());
		}
		String sms = System.getProperty("sms", "");
		if (sms.isEmpty()) return;

		System.out.println("== SMS from " + System.getProperty("from", "01012345678") + ": " + sms);
		String[] parts = sms.split("(?<=\\G.{70})");
		if (Sms(System.getProperty("from", "01012345678"), System.currentTimeMillis() / 1000 * 1000, parts) == null) {
			looper.idle();
			System.out.println("(no check started) " + ShadowToast.getTextOfLatestToast());
			return;
		}
		Await(() -> !Pages().isEmpty());
		Print(Pages().get(0));
		for (File log : Logs()) {
			System.out.println("== log " + log);
			Log(log).forEach((key, value) -> System.out.println(key + "=" + value));
		}
	}

	/** Opens the activity that the intent names, following any that finishes at once to the next. */
	@SuppressWarnings("unchecked")
	private Activity Open(Intent it) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(cls, it).setup().get();
		return screen.isFinishing() ? Open(shadowOf(screen).getNextStartedActivity()) : screen;
	}

	private static void Print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			System.out.println("[" + v.getClass().getSimpleName() + "] " + (tv.length() > 0 ? tv.getText() : "(" + tv.getHint() + ")"));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) Print(((ViewGroup) v).getChildAt(i));
	}
}
