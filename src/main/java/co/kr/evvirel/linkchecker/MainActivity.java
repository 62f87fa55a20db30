/*
 * Entry screen: on a first run it hands over to ApplyActivity at once. Otherwise it binds a
 * service on/off checkbox, a manual check of typed text and a button to the settings screen. All
 * three listeners read state set in onCreate, and every preference lives in the private
 * "GlobalValues" file.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class MainActivity extends Activity
{
	private SharedPreferences mSharedPreferences = null;
	private EditText mEditTextMessage = null;

	private CompoundButton.OnCheckedChangeListener mServiceCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			SharedPreferences.Editor mSharedPreferencesEditor = mSharedPreferences.edit();
			mSharedPreferencesEditor.putBoolean("ServiceOnOff", isChecked);
			// commit writes synchronously, so the new ServiceOnOff value is stored before the
			// handler returns.
			mSharedPreferencesEditor.commit();
		}
	};

	private View.OnClickListener mCheckClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String strMessage = mEditTextMessage.getText().toString();
			String strRetUrl = GlobalUtils.GetUrlFromMessage(strMessage);
			// 수신 문자와 같은 기준: 7글자 이하는 링크가 없는 것으로 본다.
			if(strRetUrl.length() > 7)
				new xCheckUrl(MainActivity.this, 2, strMessage, strRetUrl, "", "", "");
			else
				Toast.makeText(MainActivity.this, getString(R.string.main_no_link), Toast.LENGTH_SHORT).show();
		}
	};

	private View.OnClickListener mConfigClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent it = new Intent(v.getContext(), ConfigActivity.class);
			startActivity(it);
			overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_left);
			// Finishing drops this screen from the stack; the settings screen's back button starts
			// a new one.
			MainActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("test", "MainActivity onCreate");
		super.onCreate(savedInstanceState);

		mSharedPreferences = getSharedPreferences("GlobalValues", MODE_PRIVATE);
		// 설치 후 첫 실행이면 동의 화면부터 보여 준다.
		if(mSharedPreferences.getBoolean("FirstExecute", true))
		{
			startActivity(new Intent(this, ApplyActivity.class));
			finish();
			// Returning skips setContentView and the view lookups on an activity that is already
			// finishing.
			return;
		}

		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		CheckBox cbService = (CheckBox)findViewById(R.id.main_service);
		cbService.setChecked(mSharedPreferences.getBoolean("ServiceOnOff", true));
		// The listener is attached after setChecked, so restoring the saved state does not write
		// it back.
		cbService.setOnCheckedChangeListener(mServiceCheckedChangeListener);

		mEditTextMessage = (EditText)findViewById(R.id.main_message);

		Button btnCheck = (Button)findViewById(R.id.main_check);
		btnCheck.setOnClickListener(mCheckClickListener);

		Button btnConfig = (Button)findViewById(R.id.main_config);
		btnConfig.setOnClickListener(mConfigClickListener);
	}
}
