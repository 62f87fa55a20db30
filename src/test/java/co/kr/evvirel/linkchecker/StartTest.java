/*
 * Follows a first launch from the launcher intent. MainActivity finishes at once and starts
 * ApplyActivity, whose OK stores FirstExecute as false and starts a MainActivity that then stays
 * open.
 */
package co.kr.evvirel.linkchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends Host {
	@Test
	public void FirstRunShowsConsentWhoseOkOpensMain() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ApplyActivity.class.getName(), next.getComponent().getClassName());

		ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class, next).setup().get();
		apply.findViewById(R.id.apply_ok).performClick();
		// The default true would come back if OK had written nothing, so false proves the flag was
		// stored.
		assertFalse(app.getSharedPreferences("GlobalValues", 0).getBoolean("FirstExecute", true));
		Intent opened = shadowOf(apply).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(MainActivity.class, opened).setup().get().isFinishing());
	}
}
