/*
 * Shows a one-time screen whose OK button records in the "GlobalValues" preferences that the first
 * run is done, then opens MainActivity with a slide animation and closes itself; leaving by Home
 * also closes it.
 */
package co.kr.evvirel.linkchecker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class ApplyActivity extends Activity
{
	private View.OnClickListener mApplyOKClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			SharedPreferences mSharedPreferences = getSharedPreferences("GlobalValues", MainActivity.MODE_PRIVATE);
            SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
            // commit writes synchronously, so the false flag is already stored before MainActivity
            // starts.
            mSharedPreferencesEditor.putBoolean("FirstExecute", false);
            mSharedPreferencesEditor.commit();
            Intent it = new Intent(v.getContext(), MainActivity.class);
    		startActivity(it);
    		overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_left);
    		// Finishing takes this screen off the back stack, so Back in MainActivity cannot
    		// return here.
    		ApplyActivity.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("test", "ApplyActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Button btnOK = (Button)findViewById(R.id.apply_ok);
		btnOK.setOnClickListener(mApplyOKClickListener);
	}

	@Override
	public void onDestroy()
	{
		Log.d("test", "ApplyActivity onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onUserLeaveHint()
	{
		Log.d("test", "ApplyActivity onUserLeaveHint");
		super.onUserLeaveHint();
		// Finishing when the user leaves by Home means this screen is not kept waiting in the
		// background.
		finish();
	}
}
