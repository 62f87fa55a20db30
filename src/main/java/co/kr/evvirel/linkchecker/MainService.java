/*
 * Receives broadcasts about checked SMS and MMS messages, saves each result as a properties file
 * under the app's files directory, and shows it as a floating overlay window with exit, share,
 * delete and copy actions. onCreate must run first: it registers the receiver, sets mRootPath for
 * SaveLog and creates the ad manager, while onStartCommand only moves the service to the
 * foreground. Each broadcast goes through ReceiveMessage to SaveLog and then AddAlarmPage, which
 * adds one window and raises mIntPageCount. The button listeners remove their window and lower
 * that count, and the service stops itself when it reaches zero.
 */
package co.kr.evvirel.linkchecker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mocoplex.adlib.AdlibAdViewContainer;
import com.mocoplex.adlib.AdlibManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class MainService extends Service {

	/**
	 * Broadcast actions the receiver listens for; which one arrived decides whether a message is
	 * treated as MMS.
	 */
	public static final String		SMS_RECEIVED_TO_SERVICE = "SMS_RECEIVED_TO_SERVICE";	
	public static final String		MMS_RECEIVED_TO_SERVICE = "MMS_RECEIVED_TO_SERVICE";
	// 검사 결과 방송은 이 앱과 같은 서명을 가진 앱만 보내고 받을 수 있다.
	public static final String		RESULT_PERMISSION = "co.kr.evvirel.linkchecker.permission.RESULT";

	/**
	 * Created and registered in onCreate, then unregistered and cleared in onDestroy.
	 */
	private GlobalReceiver            mGlobalReceiver = null;

	/**
	 * Holds the ad view of the most recently added page only, because AddAlarmPage overwrites it
	 * on every call.
	 */
	private AdlibAdViewContainer	  mAdlibAdViewContainer = null;
	private AdlibManager              mAdlibManager = null;
	/**
	 * Becomes true once an ad is bound, so every later page hides its ad view and at most one ad
	 * is bound per service lifetime.
	 */
	private boolean                   mAlreadyAds = false;
	private int                       mIntPageCount = 0;	// 떠 있는 알림 화면 수. 모두 닫히면 서비스를 멈춘다.
	
	/**
	 * Set in onCreate by SetDirectories with a trailing slash, so SaveLog can append a file name
	 * directly.
	 */
	private String					  mRootPath = "";
	
	/**
	 * Closes the page holding the pressed button. If no root view is returned, it climbs four
	 * parents to reach the view that was added to the WindowManager. Any exception is only logged,
	 * and the count is then left unchanged.
	 */
	private View.OnClickListener mAlarmPageExitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {				
			try
			{
				View vRoot = v.getRootView();
				if(vRoot == null)
				{
					ViewParent v1 = v.getParent();
					ViewParent v2 = v1.getParent();
					ViewParent v3 = v2.getParent();
					ViewParent v4 = v3.getParent();
										
					WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
					wManager.removeView((View)v4);
				}
				else
				{
					WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
					wManager.removeView(vRoot);
				}
				
				// Pre-decrement: with two pages open, the first close leaves 1 and the service
				// keeps running, and the second gives 0 and stops it. The <= check also covers a
				// count that has dropped below zero.
				if(--mIntPageCount <= 0)
					MainService.this.stopSelf();
			}
			catch(Exception err)
			{
				Log.d("test", "mAlarmPageExitClickListener Exception");
			}
		}
	};
	
	/**
	 * The tag is "1" for a safe link, and such a page stays open with a toast. Otherwise the page
	 * is captured as a JPEG, handed to FacebookActivity, and then closed like the exit button.
	 */
	private View.OnClickListener mAlarmPageFacebookClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {					
			Log.d("test", "mAlarmPageFacebookClickListener");
						
			boolean bSafeLink = ((String)v.getTag()).equalsIgnoreCase("1");
			if(bSafeLink == true)
			{
				Toast.makeText(getApplicationContext(), 
						getApplicationContext().getString(R.string.facebook_no_unsafe), 
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// 누른 알림 화면을 찍는다.
				LinearLayout llPage = (LinearLayout)v.getRootView().findViewById(R.id.alarmpage_layout);
				// With the drawing cache on, getDrawingCache returns a bitmap of the page, and
				// transparent areas are filled white.
				llPage.setDrawingCacheEnabled(true);
				llPage.setDrawingCacheBackgroundColor(Color.WHITE);
				
				Bitmap bmp = llPage.getDrawingCache();
				int iWidth = bmp.getWidth();
				int iHeight = bmp.getHeight();
				Log.e("test", "iWidth : " + iWidth + ", " + iHeight);
				
				// Scales to 720 pixels wide and keeps the aspect ratio, e.g. a 1080x1620 capture
				// becomes 720x1080 (720*1620/1080).
				int iNewImageSize = 720;
				bmp = Bitmap.createScaledBitmap(bmp, iNewImageSize, (iNewImageSize * iHeight) / iWidth, true);
				byte[] bt = BitmapToByteArray(bmp);
				
				Log.e("test", "iWidth 2 : " + bmp.getWidth() + ", " + bmp.getHeight() + ", " + bt.length);
				
				Intent it = new Intent(getApplicationContext(), FacebookActivity.class);
				// A service has no activity task of its own, so the activity must be started in a
				// new task.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				it.removeExtra("ScreenShot");
				it.putExtra("ScreenShot", bt);
				startActivity(it);
				
				// Released only after the bitmap has been scaled and compressed into bt.
				llPage.setDrawingCacheEnabled(false);
							
				try
				{
					View vRoot = v.getRootView();
					// This fallback climbs only two parents, unlike the four used by the exit
					// listener.
					if(vRoot == null)
					{
						ViewParent v1 = v.getParent();
						ViewParent v2 = v1.getParent();
						
						WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
						wManager.removeView((View)v2);
					}
					else
					{
						WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
						wManager.removeView(vRoot);
					}
					
					if(--mIntPageCount <= 0)
						MainService.this.stopSelf();
				}
				catch(Exception err)
				{
					Log.d("test", "mAlarmPageFacebookClickListener Exception");
				}
			}
		}
	};
	
	/**
	 * Decodes the tag written by AddAlarmPage, scans the SMS or MMS provider newest first, deletes
	 * the first row whose number and date match, and closes the page. If nothing matches or a
	 * query fails, a failure toast is shown and the page stays open.
	 */
	private View.OnClickListener mAlarmPageDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {					
			Log.d("test", "mAlarmPageDeleteClickListener");

			String strTag = (String)v.getTag();
			
			// Tag layout: safe<CR>mms<CR>number<CR>date
			final int iDIF = 4;
			// Each index is the start of a "<CR>" separator, and iDIF skips its four characters.
			// E.g. "1<CR>0<CR>123<CR>456" gives iStart1=1, iStart2=6, iStart3=13, so safe="1",
			// mms="0", number="123", date="456". This assumes neither the number nor the date
			// contains "<CR>".
			int iStart1 = strTag.indexOf("<CR>");
			int iStart2 = strTag.substring(iStart1 + iDIF).indexOf("<CR>") + iStart1 + iDIF;
			int iStart3 = strTag.substring(iStart2 + iDIF).indexOf("<CR>") + iStart2 + iDIF;
			
			Log.d("test", "iStart1 : " + iStart1 + ", iStart2 : " + iStart2 + ", iStart3 : " + iStart3);
			
			boolean bSafeLink = strTag.substring(0, iStart1).equalsIgnoreCase("1");
			boolean bMMS = strTag.substring(iStart1 + iDIF, iStart2).equalsIgnoreCase("1");
			String strNumber = strTag.substring(iStart2 + iDIF, iStart3);
			String strDateOrg = strTag.substring(iStart3 + iDIF);			
			
			Log.d("test", "TAG : " + strTag);
			
			// With neither a number nor a date there is nothing to match against, so the search is
			// skipped.
			if(strNumber.equals("") && strDateOrg.equals(""))
			{
				Toast.makeText(getApplicationContext(), 
						getApplicationContext().getString(R.string.delete_fail1), 
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			Log.e("test", "mAlarmPageDeleteClickListener : " + bSafeLink + ", " + bMMS  + ", " + strNumber + ", " + strDateOrg);
			
			if(bMMS == true)
			{
				final int iSkip = 3;
				// Drops the last three characters before comparing with the MMS date column, e.g.
				// "123456789" becomes "123456".
				strDateOrg = strDateOrg.substring(0, strDateOrg.length() - iSkip);
				
				// GetMmsNumber runs one extra address query for every MMS row visited.
				Cursor cursor = getApplicationContext().getContentResolver().query(Uri.parse("content://mms/"),
						new String[] { "_id", "date" }, null, null, "date DESC");
				try 
				{
					while(cursor.moveToNext()) 
					{
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						String address = GetMmsNumber(id);		
						String dateOrg = cursor.getString(cursor.getColumnIndex("date"));
						
						// A row whose address cannot be resolved is matched on date alone.
						// Otherwise both number and date must be equal as strings.
						if((address == null && dateOrg.equals(strDateOrg) == true) || 
								(address != null && address.equals(strNumber) == true && dateOrg.equals(strDateOrg) == true))
						{
							// Deletes through the inbox path using the row id found above.
							getApplicationContext().getContentResolver().delete(Uri.parse("content://mms/inbox/" + id), null,
									null);

							Toast.makeText(getApplicationContext(), 
									getApplicationContext().getString(R.string.delete_ok), 
									Toast.LENGTH_SHORT).show();
							
							try
							{
								View vRoot = v.getRootView();
								if(vRoot == null)
								{
									ViewParent v1 = v.getParent();
									ViewParent v2 = v1.getParent();
									
									WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
									wManager.removeView((View)v2);
								}
								else
								{
									WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
									wManager.removeView(vRoot);
								}
								
								// Unlike the exit and share listeners, the delete path also leaves
								// the foreground state before stopping.
								if(--mIntPageCount <= 0)
								{
									MainService.this.stopForeground(true);
									MainService.this.stopSelf();
								}
							}
							catch(Exception err)
							{
								Log.d("test", "mAlarmPageDeleteClickListener Exception");
							}
							
							// Returning here skips the failure toast, and the finally block still
							// closes the cursor.
							return;
						}
					}
				}
				catch(Exception e) 
				{
				}
				finally
				{
					if(cursor != null) cursor.close();
				}
			}
			else 
			{				
				Cursor cursor = getApplicationContext().getContentResolver().query(Uri.parse("content://sms/"), new String[] { "_id", "address", "date" }, null, null, "date DESC");

				try {
					while (cursor.moveToNext()) {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						String address = cursor.getString(cursor.getColumnIndex("address"));
						String dateOrg = cursor.getString(cursor.getColumnIndex("date"));
						
						Log.e("test", "cursor : " + address + ", " + dateOrg + ", " + id);
						
						// Calling equals on strNumber keeps a null address from throwing, and such
						// a row simply does not match.
						if(strNumber.equals(address) == true && dateOrg.equals(strDateOrg) == true)
						{
							getApplicationContext().getContentResolver().delete(Uri.parse("content://sms/"+id), null, null);	
							
							Toast.makeText(getApplicationContext(), 
									getApplicationContext().getString(R.string.delete_ok), 
									Toast.LENGTH_SHORT).show();
							
							try
							{
								View vRoot = v.getRootView();
								if(vRoot == null)
								{
									ViewParent v1 = v.getParent();
									ViewParent v2 = v1.getParent();
									
									WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
									wManager.removeView((View)v2);
								}
								else
								{
									WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
									wManager.removeView(vRoot);
								}
								
								if(--mIntPageCount <= 0)
								{
									MainService.this.stopForeground(true);
									MainService.this.stopSelf();
								}
							}
							catch(Exception err)
							{
								Log.d("test", "mAlarmPageDeleteClickListener Exception");
							}
							
							return;
						}
					}
				}
				catch (Exception e) 
				{
				}
				finally
				{
					if(cursor != null) cursor.close();
				}
			}
			
			// Reached when no row matched or the scan was cut short by an exception.
			Toast.makeText(getApplicationContext(), 
					getApplicationContext().getString(R.string.delete_fail2), 
					Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Copies the page text to the clipboard. toString() drops the HTML styling, so only plain text
	 * is copied.
	 */
	private View.OnClickListener mAlarmPageTextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{			
			ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
			cm.setText(((EditText)v).getText().toString());

			Toast.makeText(getApplicationContext(), 
					getApplicationContext().getString(R.string.alarmpage_clipboard), 
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Returning null means clients cannot bind, so the service runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate() 
	{
		Log.d("test", "MainService onCreate");

		super.onCreate();

		// The receiver must exist before SetGlobalReceiver registers it, and SetDirectories must
		// run before any broadcast reaches SaveLog.
		mGlobalReceiver = new GlobalReceiver();
		SetGlobalReceiver();
		SetDirectories();

		mAdlibManager = new AdlibManager();
		mAdlibManager.onCreate(this);
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		// Both start callbacks do the same foreground setup. onStartCommand is overridden without
		// calling super, so its path does not go through onStart.
		Start(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Start(intent, startId);
		
		// If the process is killed, the system restarts the service and delivers the last intent
		// again.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Ignores the intent and startId, and only puts the service in the foreground with an empty
	 * notification under id 7182. A failure here is ignored and the service keeps running in the
	 * background.
	 */
	private void Start(Intent intent, int startId)
	{
		try
		{
			Notification ni = new Notification();
			startForeground(7182, ni);
		}
		catch(Exception err) {}
	}

	@Override
	public void onDestroy() 
	{
		Log.d("test", "MainService onDestroy");

		// The container exists only if at least one page was added, so the destroy call is skipped
		// otherwise.
		if(mAdlibAdViewContainer != null)
		{
			mAdlibManager.destroyAdsContainer();
			mAdlibAdViewContainer = null;
		}

		mAdlibManager.onDestroy(this);

		UnsetGlobalReceiver();
		DeleteGlobalValue();

		this.stopForeground(true);
		
		super.onDestroy();
	}

	private void SetGlobalReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SMS_RECEIVED_TO_SERVICE);
		intentFilter.addAction(MMS_RECEIVED_TO_SERVICE);
		// Only broadcasters holding RESULT_PERMISSION are delivered. The null handler means
		// onReceive, and so the window work, runs on the main thread.
		registerReceiver(mGlobalReceiver, intentFilter, RESULT_PERMISSION, null);
	}

	private void UnsetGlobalReceiver()
	{
		// The null check and the empty catch let a second call, or a receiver that was never
		// registered, pass without crashing.
		if(mGlobalReceiver != null)
		{
			try
			{
				unregisterReceiver(mGlobalReceiver);
				mGlobalReceiver = null;					
			}
			catch(Exception err)
			{
			}
		}
	}

	private void DeleteGlobalValue()
	{
		mGlobalReceiver = null;
	}

	/**
	 * Ignores a null intent. For the two known actions, every extra read below must be present,
	 * because get(...).toString() is called without a check. Any other action stops the service.
	 */
	public class GlobalReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent == null)
				return; 

			String action = intent.getAction();

			Log.d("test", "GlobalReceiver onReceive : " + action);

			if(action.equalsIgnoreCase(SMS_RECEIVED_TO_SERVICE) || 
					action.equalsIgnoreCase(MMS_RECEIVED_TO_SERVICE) )
			{
				boolean bSafeLink = intent.getExtras().getBoolean("bSafeLink");
				String strNumber = intent.getExtras().get("strNumber").toString();
				String strMessage = intent.getExtras().get("strMessage").toString();
				String strDateOrg = intent.getExtras().get("strDateOrg").toString();
				String strDate = intent.getExtras().get("strDate").toString();
				String strShortLink = intent.getExtras().get("strShortLink").toString();
				String strLongLink = intent.getExtras().get("strLongLink").toString();

				// The MMS flag is taken from the action, not from an extra.
				ReceiveMessage(bSafeLink, action.equalsIgnoreCase(MMS_RECEIVED_TO_SERVICE), 
						strNumber, strDateOrg, strDate, strMessage, 
						strShortLink, strLongLink);
			}
			else
			{
				MainService.this.stopSelf();
			}
		}
	}

	private void ReceiveMessage(boolean bSafeLink, boolean bMMS, String strNumber, String strDateOrg, String strDate,
			String strMessage, String strShortLink, String strLongLink)
	{
		// The log is written before the window is shown, so a result is saved even if adding the
		// overlay fails.
		SaveLog(
				bSafeLink, bMMS, strNumber, strDateOrg, strDate,
				strMessage, strShortLink, strLongLink);

		AddAlarmPage(
				bSafeLink, bMMS, strNumber, strDateOrg, strDate,
				strMessage, strShortLink, strLongLink);
	}

	/**
	 * Builds one overlay page: background, title and button colors come from bSafeLink, the text
	 * is HTML, and the delete button's tag carries what the delete listener needs. The ad area is
	 * sized, and the window is added before the page count goes up.
	 */
	private void AddAlarmPage(boolean bSafeLink, boolean bMMS, String strNumber, String strDateOrg, String strDate,
			String strMessage, String strShortLink, String strLongLink)
	{		
		View v = ((LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_alarmpage, null);

		LinearLayout llPage = (LinearLayout)v.findViewById(R.id.alarmpage_layout);
		llPage.setBackgroundDrawable(
				getResources().getDrawable(bSafeLink == true ? R.drawable.alarmpage_safe : R.drawable.alarmpage_unsafe)
				);

		// TYPE_PHONE shows the page above other apps. FLAG_NOT_FOCUSABLE sends key input to the
		// window behind it, while touches on the page still reach its buttons.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT
				);

		lp.gravity = Gravity.CENTER;

		xTextView tvTitle = (xTextView)v.findViewById(R.id.alarmpage_title);
		tvTitle.setText(getApplicationContext().getString(bSafeLink ? R.string.alarmpage_safe : R.string.alarmpage_unsafe));
		tvTitle.setTextColor(Color.parseColor(bSafeLink ? "#000088" : "#880000"));

		Button btnExit = (Button)v.findViewById(R.id.alarmpage_exit);
		btnExit.setOnClickListener(mAlarmPageExitClickListener);
		
		// Only the message body has its angle brackets turned into square brackets, so markup
		// inside it shows as text in Html.fromHtml. The other fields are inserted as they are.
		String strText =
		"<font color='black'><b>" + getApplicationContext().getString(R.string.alarmpage_text_type) + "</b></font><font color='#666666'> " + 
			(bMMS == true ? getApplicationContext().getString(R.string.alarmpage_mms) : getApplicationContext().getString(R.string.alarmpage_sms)) + 
		"</font><br><br>" +
		"<font color='black'><b>" + getApplicationContext().getString(R.string.alarmpage_text_number) + "</b></font><font color='#666666'> " + 
			strNumber + 
		"</font><br><br>" + 
		"<font color='black'><b>" + getApplicationContext().getString(R.string.alarmpage_text_date) + "</b></font><font color='#666666'> " + 
			strDate + 
		"</font><br><br>" +
		"<font color='black'><b>" + getApplicationContext().getString(R.string.alarmpage_text_shortlink) + "</b></font><font color='#666666'> " +  
			strShortLink + 
		"</font><br><br>" +
		"<font color='black'><b>" + getApplicationContext().getString(R.string.alarmpage_text_longlink) + "</b></font><font color='#" + (bSafeLink == true ? "0000ff" : "ff0000") + "'> " + 
			strLongLink + 
		"</font><br><br>" +
		"<font color='black'><b>" + getApplicationContext().getString(R.string.alarmpage_text_message) + "</b></font><font color='#666666'> " + 
			strMessage.replaceAll("<", "[").replaceAll(">", "]") + 
		"</font>";

		// The notice line is added only for safe links.
		strText += (bSafeLink ? 
				("<br><br><font color='black'>" + getApplicationContext().getString(R.string.alarmpage_notice) + "</font>") : 
					"");
				
		EditText etText = (EditText)v.findViewById(R.id.alarmpage_text);
		etText.setText(Html.fromHtml(strText));
		
		Button btnFacebook = (Button)v.findViewById(R.id.alarmpage_facebook);
		btnFacebook.setBackgroundDrawable(
				getResources().getDrawable(bSafeLink == true ? R.drawable.btn4 : R.drawable.btn3)
				);

		// Read by the share listener to decide whether capturing is allowed.
		btnFacebook.setTag(bSafeLink ? "1" : "0");
		btnFacebook.setOnClickListener(mAlarmPageFacebookClickListener);
		
		Button btnDelete = (Button)v.findViewById(R.id.alarmpage_delete);
		btnDelete.setBackgroundDrawable(
				getResources().getDrawable((bSafeLink == true ? R.drawable.btn2 : R.drawable.btn3))
				);
		
		// Parsed back by the delete listener. strDateOrg is stored here unchanged, and the MMS
		// branch trims it only when deleting.
		String strTag = bSafeLink ? "1" : "0"; 
		strTag += "<CR>" + (bMMS ? "1" : "0");
		strTag += "<CR>" + strNumber;
		strTag += "<CR>" + strDateOrg;
		btnDelete.setTag(strTag);			
		btnDelete.setOnClickListener(mAlarmPageDeleteClickListener);

		etText.setOnClickListener(mAlarmPageTextClickListener);

		// Overwrites the field, so onDestroy only sees the ad container of the last page added.
		mAdlibAdViewContainer = (AdlibAdViewContainer)v.findViewById(R.id.alarmpage_ads);

		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

		// Screen width less 10dp on each side, by 50dp tall. E.g. 1080px at density 3 gives
		// 1080-60=1020 by 150 pixels.
		LinearLayout.LayoutParams AdlibAdViewLayoutParams = new LinearLayout.LayoutParams(
				(int)(dm.widthPixels - (10 * 2) * dm.density),
				(int)(50 * dm.density));

		mAdlibAdViewContainer.setLayoutParams(AdlibAdViewLayoutParams);

		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);	

		// The top activity of the most recent task decides whether this app is currently in front.
		ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;

		// Ads are shown only once, and not while this app is in the foreground
		if(mAlreadyAds == false && topActivity.getPackageName().equalsIgnoreCase("co.kr.evvirel.linkchecker") == false)
		{
			mAdlibManager.bindAdsContainer(mAdlibAdViewContainer);

			mAlreadyAds = true;
		}
		else
		{
			mAdlibAdViewContainer.setVisibility(View.GONE);
		}

		((WindowManager)getSystemService(Context.WINDOW_SERVICE)).addView(v, lp);
		// Counted only after addView returns, so a failed add never raises the count.
		mIntPageCount++;
	}

	/**
	 * Compresses to JPEG at quality 80 and returns the encoded bytes.
	 */
	public byte[] BitmapToByteArray(Bitmap bitmap ) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream() ;
		bitmap.compress( Bitmap.CompressFormat.JPEG, 80, stream) ;
		byte[] byteArray = stream.toByteArray() ;
		return byteArray ;
	}
	
	/**
	 * Reads every address row of one MMS. A numeric address replaces any earlier choice, and a
	 * non-numeric one is kept only if nothing was found before. E.g. "abc" then "123-456" returns
	 * "123-456", because dashes are removed before parsing. Returns null if no rows exist or the
	 * query returns null.
	 */
	private String GetMmsNumber(int id) 
	{
		String name = null;

		String selectionAdd = "msg_id=" + id;
		// The message id appears both in the URI path and in the msg_id selection.
		String uriStr = MessageFormat.format("content://mms/{0}/addr", String.valueOf(id));
		Uri uriAddress = Uri.parse(uriStr);
		Cursor cAdd = this.getContentResolver().query(uriAddress, null,
				selectionAdd, null, null);
		
		if(cAdd != null)
		{
			if(cAdd.moveToFirst())
			{
				do 
				{
					String number = cAdd.getString(cAdd.getColumnIndex("address"));
					if (number != null) 
					{
						// Prefer a numeric address; otherwise keep the first one found
						try 
						{
							Long.parseLong(number.replace("-", ""));
							name = number;
						}
						catch (NumberFormatException nfe) 
						{
							if (name == null) 
								name = number;
						}
					}				
				}
				while(cAdd.moveToNext());
			}

			cAdd.close();
		}

		return name;
	}
	
	/**
	 * Creates the log directory. mkdirs' result is ignored, and an existing directory is left as
	 * it is.
	 */
	public void SetDirectories()
	{
		String strFilesPath = getFilesDir().getAbsolutePath();
		mRootPath = strFilesPath + "/.LinkChecker/";
		File flDir = new File(mRootPath);
		flDir.mkdirs();		
	}
	
	/**
	 * Names each log file strDateOrg plus one digit from 0 to 9 and writes the first free one.
	 * E.g. if "D0" and "D1" exist, "D2" is written. So at most ten logs share the same date
	 * string, and any further one is not saved.
	 */
	private void SaveLog(boolean bSafeLink, boolean bMMS, String strNumber, String strDateOrg, String strDate,
			String strMessage, String strShortLink, String strLongLink)
	{
		final int iMax = 9;
		for(int i=0; i<=iMax; i++)
		{
			String strFilePath = mRootPath + strDateOrg + Integer.toString(i);
			File flFile = new File(strFilePath);
			
			if(flFile.exists() == true)
			{
				continue;
			}
			else
			{
				try
				{
					// An error here is ignored, because FileOutputStream below creates the file
					// anyway.
					flFile.createNewFile();
				}
				catch(Exception err)
				{
				}
				
				try
				{
					FileOutputStream fos = new FileOutputStream(flFile);
					Properties ini = new Properties();
					
					ini.put("SafeLink", bSafeLink ? "TRUE" : "FALSE");
					ini.put("MMS", bMMS ? "TRUE" : "FALSE");
					ini.put("Number", strNumber);
					ini.put("Date", strDate);
					ini.put("ShortLink", strShortLink);
					ini.put("LongLink", strLongLink);
					ini.put("Message", strMessage);
					
					// Properties writes key=value lines with escaping, after this header and a
					// timestamp comment.
					ini.store(fos, "LinkChecker Log File");
	
					fos.close();
				}
				catch(Exception err)
				{
					
				}
				
				// Stops after the first free slot even if writing failed, so a failed write is not
				// retried under the next name.
				break;
			}
		}
	}
}
