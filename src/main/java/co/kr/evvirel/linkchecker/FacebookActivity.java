/*
 * Shows a JPEG screenshot passed in the "ScreenShot" byte-array extra. When the share button is
 * pressed, it writes those bytes to LinkChecker.jpg on external storage and hands the file Uri to
 * one fixed package with ACTION_SEND. onCreate fills mScreenShot before the click listener can
 * read it. If no activity takes the send, a toast appears and the screen stays open; other
 * failures are only logged.
 */
package co.kr.evvirel.linkchecker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

// 위험한 링크 알림 화면의 캡처(JPEG)를 페이스북 앱으로 보낸다.
public class FacebookActivity extends Activity
{
	private byte[] mScreenShot = null;

	private View.OnClickListener mShareClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// 로그 폴더(/.LinkChecker)의 파일은 모두 로그로 읽히므로 그 밖에 저장한다.
			File flImage = new File(Environment.getExternalStorageDirectory(), "LinkChecker.jpg");
			try
			{
				// The file is written before the intent starts because the intent carries only its
				// path; each share overwrites the previous file.
				FileOutputStream fos = new FileOutputStream(flImage);
				fos.write(mScreenShot);
				fos.close();

				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("image/jpeg");
				it.setPackage("com.facebook.katana");
				it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(flImage));
				startActivity(it);
				// Reached only when startActivity did not throw, so a missing target leaves this
				// screen up.
				FacebookActivity.this.finish();
			}
			catch(ActivityNotFoundException e)
			{
				Toast.makeText(FacebookActivity.this, getString(R.string.facebook_no_app), Toast.LENGTH_SHORT).show();
			}
			catch(Exception e)
			{
				Log.d("test", "FacebookActivity share Exception");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("test", "FacebookActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mScreenShot = getIntent().getByteArrayExtra("ScreenShot");
		ImageView ivScreenShot = (ImageView)findViewById(R.id.facebook_image);
		ivScreenShot.setImageBitmap(BitmapFactory.decodeByteArray(mScreenShot, 0, mScreenShot.length));

		Button btnShare = (Button)findViewById(R.id.facebook_share);
		btnShare.setOnClickListener(mShareClickListener);
	}
}
