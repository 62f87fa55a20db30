/*
 * Settings and history screen: it binds the alarm type spinner to the "GlobalValues" preferences,
 * loads each record file in the private .LinkChecker folder into a MessageInfo list sorted newest
 * first, and shows that list through MessageInfoListAdapter. SetDirectories must run before
 * GetMessageInfoArray, because the loader lists files under mRootPath. Tapping a row either shows
 * its details with a clipboard copy or, in delete mode, removes its file and row. mBooleanFinish
 * decides whether leaving the app closes the screen: actions that open another app clear it, and
 * onResume sets it again.
 */
package co.kr.evvirel.linkchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigActivity extends Activity
{
	private SharedPreferences mSharedPreferences = null;
	private SharedPreferences.Editor mSharedPreferencesEditor = null;
	private LayoutInflater mLayoutInflater = null;
	private Spinner mSpinnerAlarmType = null;
	private Button mBtnLogDelete = null;
	private Button mBtnLogDeleteBack = null;
	/**
	 * True means onUserLeaveHint finishes the screen; the store and share actions set it false so
	 * the screen survives while another app is in front.
	 */
	private boolean mBooleanFinish = true;
	
	/**
	 * Kept in the order the adapter shows, so list positions index straight into it; null from
	 * ClearMessageInfoArray until the next load.
	 */
	private ArrayList<MessageInfo> mMessageInfoArray = null;
	private ListView mMessageInfoList = null;
	private MessageInfoListAdapter mMessageInfoListAdapter = null;
	
	// LogList용 변수
	private boolean mBooleanDeleteLogMode = false;
	/**
	 * Kept as a field so the clipboard button of the detail dialog copies exactly the text the
	 * dialog shows.
	 */
	private String mStrLogMessage = "";	// listview용
	/**
	 * Ends with a slash, so appending a file name gives a full path, as RemoveSelectedLog does.
	 */
	private String mRootPath = "";
	
	/**
	 * One Toast object shared by ShowToastShort and ShowToastLong, its text and duration reset on
	 * each call.
	 */
	private static Toast mToastManager = null;

	private View.OnClickListener mBtnBackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent it = new Intent(v.getContext(), MainActivity.class);
			// This screen is not finished here, so it stays behind MainActivity.
			it.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_left);
		}
	};
	
	private View.OnClickListener mBtnLogDeleteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Positions 0, 1 and 2 mean delete all, delete some and cancel; the handler tests only
			// 0 and 1, so cancel just closes the dialog.
			final CharSequence[] items = {
					ConfigActivity.this.getString(R.string.config_log_alldelete),
					ConfigActivity.this.getString(R.string.config_log_partdelete),
					ConfigActivity.this.getString(R.string.cancel)};

			AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
			builder.setTitle(ConfigActivity.this.getString(R.string.config_log_delete_title));
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int item)
			    {
			    	if(item == 0)
			    	{
				    	ConfigActivity.this.DeleteAllLog();
				        Toast.makeText(getApplicationContext(), ConfigActivity.this.getApplicationContext().getString(R.string.config_log_alldelete_alert), Toast.LENGTH_SHORT).show();
			    	}
			    	else if(item == 1)
			    	{
			    		// Delete mode changes what a row tap does in listViewClickListener and
			    		// swaps the delete button for a back button that turns the mode off again.
			    		mBooleanDeleteLogMode = true;
			    		mBtnLogDelete.setVisibility(View.GONE);
			    		mBtnLogDeleteBack.setVisibility(View.VISIBLE);
				        Toast.makeText(getApplicationContext(), ConfigActivity.this.getApplicationContext().getString(R.string.config_log_delete_alert), Toast.LENGTH_SHORT).show();
			    	}
			    }
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	private View.OnClickListener mBtnLogDeleteBackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
    		mBooleanDeleteLogMode = false;
    		mBtnLogDelete.setVisibility(View.VISIBLE);
    		mBtnLogDeleteBack.setVisibility(View.GONE);
		}
	};
	
	private View.OnClickListener mAppInfoUpdateLogClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
			builder.setTitle(ConfigActivity.this.getString(R.string.config_appinfo_updatelog));
			builder.setMessage(ConfigActivity.this.getString(R.string.config_appinfo_updatelog_comment));
            builder.setPositiveButton(ConfigActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.show();
		}
	};
	
	private View.OnClickListener mAppInfoGoProClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
			builder.setTitle(ConfigActivity.this.getString(R.string.config_appinfo_gopro_title));
			builder.setMessage(ConfigActivity.this.getString(R.string.config_appinfo_gopro_text));
            builder.setPositiveButton(ConfigActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
        			// Opening the store puts another app in front, which triggers onUserLeaveHint;
        			// clearing the flag keeps this screen alive until onResume sets it back.
        			mBooleanFinish = false;
                	Intent it = new Intent(Intent.ACTION_VIEW);
            		// The two literals never match, so the else branch's market link is the one
            		// opened.
            		if("google".equalsIgnoreCase("tstore"))
            			it.setData(Uri.parse("http://tsto.re/0000643814"));
            		else
            			it.setData(Uri.parse("market://details?id=co.kr.evvirel.linkcheckerpro"));
            		startActivity(it);
            		overridePendingTransition(android.R.anim.slide_in_left, R.anim.slide_out_left);
                }
            });
            builder.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("test", "ConfigActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Must run before GetMessageInfoArray, which lists files under mRootPath; it also creates
		// the folder on a first run.
		SetDirectories();
		
		mSharedPreferences = getSharedPreferences("GlobalValues", MainActivity.MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();
        
		mToastManager = Toast.makeText(ConfigActivity.this, "", Toast.LENGTH_SHORT);
		
		mLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Button btnBack = (Button)findViewById(R.id.config_back);
		btnBack.setOnClickListener(mBtnBackClickListener);
		
		Button btnAppInfoUpdateLog = (Button)findViewById(R.id.config_appinfo_updatelog);
		btnAppInfoUpdateLog.setOnClickListener(mAppInfoUpdateLogClickListener);
		
		Button btnAppInfoGoPro = (Button)findViewById(R.id.config_appinfo_gopro);
		btnAppInfoGoPro.setOnClickListener(mAppInfoGoProClickListener);
		
		mBtnLogDelete = (Button)findViewById(R.id.config_log_delete);
		mBtnLogDelete.setOnClickListener(mBtnLogDeleteClickListener);
		mBtnLogDeleteBack = (Button)findViewById(R.id.config_log_delete_back);
		mBtnLogDeleteBack.setOnClickListener(mBtnLogDeleteBackClickListener);
		
		mSpinnerAlarmType = (Spinner)findViewById(R.id.config_config_alarm_type);
		// The spinner index is stored directly as AlarmType; the default 0 picks the first entry
		// when nothing was saved.
		mSpinnerAlarmType.setSelection(mSharedPreferences.getInt("AlarmType", 0));
		// onItemSelected can also fire for the initial selection, in which case it only writes
		// back the value just loaded.
		mSpinnerAlarmType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
				mSharedPreferencesEditor.putInt("AlarmType", mSpinnerAlarmType.getSelectedItemPosition());
	            mSharedPreferencesEditor.commit();
		    }

			@Override
		    public void onNothingSelected(AdapterView<?> arg0) {}		    
		});
		
		// Loaded before the adapter is attached, so getCount sees the full list on the first
		// layout.
		GetMessageInfoArray();
		
		mMessageInfoList = (ListView)findViewById(R.id.config_log_listview);
		
		mMessageInfoListAdapter = new MessageInfoListAdapter();
		mMessageInfoList.setAdapter(mMessageInfoListAdapter);
		if(mMessageInfoListAdapter != null) mMessageInfoListAdapter.notifyDataSetChanged();
		
		mBooleanFinish = true;
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("test", "ConfigActivity onDestroy");
		// ClearMessageInfoArray nulls the list, after which getCount reports zero rows.
		mSharedPreferences = null;
		mSharedPreferencesEditor = null;
		mToastManager = null;
		mLayoutInflater = null;
		mBtnLogDelete = null;
		mBtnLogDeleteBack = null;
		mSpinnerAlarmType = null;
		ClearMessageInfoArray();
		mMessageInfoList = null;
		mMessageInfoListAdapter = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// The constant comparison is false, so its negation is true and Back always finishes this
		// screen.
		if(!"google".equalsIgnoreCase("tstore"))
			finish();
	}
	
	@Override
	public void onResume()
	{
		mBooleanFinish = true;
		Log.d("test", "ConfigActivity onResume : " + mBooleanFinish);
		super.onResume();
	}

	@Override
	public void onUserLeaveHint()
	{
		Log.d("test", "ConfigActivity onUserLeaveHint : " + mBooleanFinish);
		super.onUserLeaveHint();
		// Home or a switch to another app closes this screen unless an outside action cleared the
		// flag first.
		if(mBooleanFinish)
			finish();
	}

	private void ShowToastShort(String strValue)
	{
		// Recreates the shared toast when onDestroy has nulled it or none exists yet.
		if(mToastManager == null) mToastManager = Toast.makeText(ConfigActivity.this, null, Toast.LENGTH_SHORT);
    	mToastManager.setDuration(Toast.LENGTH_SHORT);
    	mToastManager.setText(strValue);
    	mToastManager.show();
	}
	
	private void ShowToastLong(String strValue)
	{
		// Same lazy creation as ShowToastShort, with the long duration set on every call.
		if(mToastManager == null) mToastManager = Toast.makeText(ConfigActivity.this, null, Toast.LENGTH_LONG);
    	mToastManager.setDuration(Toast.LENGTH_LONG);
    	mToastManager.setText(strValue);
    	mToastManager.show();
	}
	
	/**
	 * One record file: bSafeLink and bMMS come from TRUE/FALSE properties, strFileName and
	 * strDateOrg both hold the file name, and the rest are raw property strings.
	 */
	public class MessageInfo
	{
		boolean bSafeLink;
		boolean bMMS;
		String strNumber;
		String strMessage;
		String strDateOrg;
		String strDate;
		String strShortLink;
		String strLongLink;
		String strFileName;
	}
	
	public void SetDirectories()
	{
	    String strFilesPath = getFilesDir().getAbsolutePath();
		// Records live in a dot-named subfolder of the app's private files directory.
		mRootPath = strFilesPath + "/.LinkChecker/";
		File Dir = new File(mRootPath);
		Dir.mkdirs();
	}
	
	@SuppressWarnings("resource")
	public ArrayList<MessageInfo> GetMessageInfoArray()
	{
		try
		{
			// Drops the old list first, so a reload never keeps stale or duplicate rows.
			ClearMessageInfoArray();
			mMessageInfoArray = new ArrayList<MessageInfo>();
			File fl = new File(mRootPath);
			// listFiles returns null if the folder is missing or unreadable; the loop then throws
			// and the outer catch returns the empty list created above.
			File[] flIn = fl.listFiles();
			for(File flClass : flIn)
			{
				// 읽지 못하는 기록 파일은 건너뛰고 나머지를 읽는다.
				try
				{
					FileInputStream fis = new FileInputStream(flClass);
					Properties ini = new Properties();
					// Each record is a Properties text file of key=value lines.
					ini.load(fis);
					fis.close();
					MessageInfo mi = new MessageInfo();
					mi.strFileName = flClass.getName();
					// A missing SafeLink or MMS key yields null, so equalsIgnoreCase throws and
					// the inner catch skips that file.
					mi.bSafeLink = ini.getProperty("SafeLink").equalsIgnoreCase("TRUE");
					mi.bMMS = ini.getProperty("MMS").equalsIgnoreCase("TRUE");
					mi.strNumber = ini.getProperty("Number");
					mi.strMessage = ini.getProperty("Message");
					// The file name doubles as the sort key, so it has to parse as a long.
					mi.strDateOrg = flClass.getName();
					mi.strDate = ini.getProperty("Date");
					mi.strShortLink = ini.getProperty("ShortLink");
					mi.strLongLink = ini.getProperty("LongLink");
					mMessageInfoArray.add(mi);
				}
				catch(Exception e)
				{
				}
			}
			// newest first; file names are timestamps
			Comparator<MessageInfo> comparator = new Comparator<MessageInfo>()
			{
				public int compare(MessageInfo info1, MessageInfo info2)
				{
			        if (info1 == null || info2 == null || info1.strDateOrg == null || info2.strDateOrg == null) return 1;
			        // A non-numeric name makes parseLong throw; the outer catch then returns the
			        // list without a completed sort.
			        long l1 = Long.parseLong(info1.strDateOrg);
			        long l2 = Long.parseLong(info2.strDateOrg);

			        // Descending order: for names 1800 and 1700, compare(1800, 1700) returns -1,
			        // so 1800 is placed first.
			        if(l1 > l2)
			        	return -1;
			        else if(l1 < l2)
			        	return 1;
			        else
			        	return 0;
			    }
			};
			Collections.sort(mMessageInfoArray, comparator);
		}
		catch(Exception e)
		{
			
		}
	    return mMessageInfoArray;
	}

	public void ClearMessageInfoArray()
	{
		if(mMessageInfoArray != null)
		{
			mMessageInfoArray.clear();
			mMessageInfoArray = null;
		}
	}
	
	public void RemoveSelectedLog(int iIndex)
	{
		// Guards against a tap whose position no longer exists after the list shrank.
		if(mMessageInfoArray == null || iIndex < 0 || iIndex >= mMessageInfoArray.size())
			return;

		MessageInfo mi = mMessageInfoArray.get(iIndex);
		String strFilePath = mRootPath + mi.strFileName;
		File flFile = new File(strFilePath);
		try
		{
			// The delete result is not checked; the row is dropped from the list either way.
			if(flFile.exists()) flFile.delete();
		}
		catch(Exception e) {}
		
		// Removing shifts later rows up by one, so the caller must notify the adapter, as
		// listViewClickListener does.
		mMessageInfoArray.remove(iIndex);
	}
	
	private void DeleteAllLog()
	{
		// After GlobalUtils.DeleteFolder the folder is recreated, so later loads still find it.
		GlobalUtils.DeleteFolder(mRootPath);
		File Dir = new File(mRootPath);
		Dir.mkdirs();
		// The list is cleared rather than nulled, keeping the adapter's source in place; it is
		// non-null here because GetMessageInfoArray assigns it before anything can throw.
		mMessageInfoArray.clear();
		if(mMessageInfoListAdapter != null)
			mMessageInfoListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Holds a row's views, each looked up once on first use and cached, so recycled rows skip
	 * repeated findViewById calls.
	 */
	private class mClassViewWrapper
	{
		View vBase = null;
		TextView tvNumber = null;
		TextView tvShortLink = null;
		ImageView ivMMS = null;
		mClassViewWrapper(View base) { vBase = base; }
		View getBase() { return vBase; }
		TextView getNumber()
		{
			if(tvNumber == null)
			{
				tvNumber = (TextView)vBase.findViewById(R.id.config_listview_row_number);
		    	// setSelected(true) is what lets a TextView with marquee ellipsizing scroll its
		    	// text.
		    	tvNumber.setSelected(true);
		    	tvNumber.setWidth(9999);
			}
			return tvNumber;
		}
		TextView getShortLink()
		{
			if(tvShortLink == null)
			{
				tvShortLink = (TextView)vBase.findViewById(R.id.config_listview_row_shortlink);
				tvShortLink.setSelected(true);
				tvShortLink.setWidth(9999);
			}
			return tvShortLink;
		}
		ImageView getMMS()
		{
			if(ivMMS == null)
				ivMMS = (ImageView)vBase.findViewById(R.id.config_listview_row_mms);
			return ivMMS;
		}
	}

	public class MessageInfoListAdapter extends BaseAdapter
	{
		/**
		 * Weak references to every inflated row, so recycle can pass each still-live row to
		 * GlobalUtils.recursiveRecycle without keeping rows alive.
		 */
		private List<WeakReference<View>> RecycleList = new ArrayList<WeakReference<View>>();

	    MessageInfoListAdapter() {}
	    
	    public void recycle()
	    {
	        for (WeakReference<View> ref : RecycleList)
	            GlobalUtils.recursiveRecycle(ref.get());
	        RecycleList.clear();
	        // After recycle the list is null; getView checks for that and stops tracking new rows.
	        RecycleList = null;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
		    View view = convertView;
    		try{
			    // Out-of-range positions return convertView exactly as passed in.
			    if(mMessageInfoArray == null || position < 0 || position >= mMessageInfoArray.size())
			    	return convertView;

			    if (convertView == null)
			    {
			        view = mLayoutInflater.inflate(R.layout.activity_config_listview, null);
			        mClassViewWrapper vw = new mClassViewWrapper(view);
			        // The wrapper rides in the view's tag, so a recycled convertView brings its
			        // cached lookups back.
			        view.setTag(vw);
			        if (RecycleList != null) RecycleList.add(new WeakReference<View>(view));
			    }
			    else
			    {
			    	view = convertView;
			    }

			    mClassViewWrapper vw = (mClassViewWrapper)view.getTag();

		        MessageInfo mi;
		        if(mMessageInfoArray != null)
		        {
		            mi = mMessageInfoArray.get(position);
		            // Background and icon are set on every bind because a recycled row still
		            // carries the previous row's drawables.
		            vw.getBase().setBackgroundDrawable(getResources().getDrawable(mi.bSafeLink ? R.drawable.listview_safe : R.drawable.listview_unsafe));
		            vw.getMMS().setImageDrawable(getResources().getDrawable(mi.bMMS ? R.drawable.config_mms : R.drawable.config_sms));
		            vw.getNumber().setText(mi.strNumber);
		            vw.getShortLink().setText(mi.strShortLink);
		            // A new listener per bind captures this position; the index is read again at
		            // click time, so it refers to whatever row then sits there.
		            view.setOnClickListener(new listViewClickListener(position));
		        }
		        
		        return view;
			}
			catch(Exception e){return view;}
	    }
	    
	    class listViewClickListener implements View.OnClickListener
	    {
	    	int position;
	    	public listViewClickListener(int pos) { position = pos; }
	    	@Override
	        public void onClick(View v)
	        {
			    if(mMessageInfoArray == null || position < 0 || position >= mMessageInfoArray.size())
		        {
			    	return;
		        }
		        else if(mBooleanDeleteLogMode)
		        {
		        	RemoveSelectedLog(position);
		        	// Notifying redraws the list so the rows after the deleted one move up.
		        	if(mMessageInfoListAdapter != null) mMessageInfoListAdapter.notifyDataSetChanged();
		        }
		        else
		        {
			        MessageInfo mi = mMessageInfoArray.get(position);
			        mStrLogMessage = ConfigActivity.this.getString(R.string.alarmpage_text_type) + " " +
			    	                 ConfigActivity.this.getString(mi.bMMS ? R.string.alarmpage_mms : R.string.alarmpage_sms) + "\n\n" +
			    		             ConfigActivity.this.getString(R.string.alarmpage_text_number) + " " + 
			    		             mi.strNumber + "\n\n" +
			    		             ConfigActivity.this.getString(R.string.alarmpage_text_date) + " " +
			    		             mi.strDate + "\n\n" +
			    		             ConfigActivity.this.getString(R.string.alarmpage_text_shortlink) + " " +
			    		             mi.strShortLink + "\n\n" +
			    		             ConfigActivity.this.getString(R.string.alarmpage_text_longlink) + " " +
			    		             mi.strLongLink + "\n\n" +
			    		             ConfigActivity.this.getString(R.string.alarmpage_text_message) + " " + 
			    		             mi.strMessage.replaceAll("<", "[").replaceAll(">", "]");
			    	
			    	AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);
			        builder.setTitle(ConfigActivity.this.getString(mi.bSafeLink ? R.string.alarmpage_safe : R.string.alarmpage_unsafe));
			        builder.setMessage(mStrLogMessage);
			        builder.setNegativeButton(ConfigActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int which) {}
			        });
			        builder.setPositiveButton(ConfigActivity.this.getString(R.string.config_log_clipboard), new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			            	cm.setText(mStrLogMessage);
			            	Toast.makeText(getApplicationContext(), ConfigActivity.this.getApplicationContext().getString(R.string.alarmpage_clipboard), Toast.LENGTH_SHORT).show();
			            }
			        });
			        builder.show();
		        }
	        }
	    }

		@Override
	    public final int getCount() { return mMessageInfoArray == null ? 0 : mMessageInfoArray.size(); }
	    @Override
	    public final Object getItem(int position) { return position; }
	    @Override
	    public final long getItemId(int position) { return position; }
	}
	
	/**
	 * Builds the Android install metadata and, only when KakaoLink reports its intent is
	 * available, opens the Kakao app with the store link, message, app id, version string and
	 * title; otherwise it does nothing.
	 */
	@SuppressWarnings("deprecation")
	public void sendKakao(View v) throws PackageManager.NameNotFoundException
	{
        final ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

        // Android 전용 속성
        final Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
        metaInfoAndroid.put("os", "android");
        metaInfoAndroid.put("devicetype", "phone");
        // The constant comparison is false, so the market install link is always used.
        if("google".equalsIgnoreCase("tstore"))
        	metaInfoAndroid.put("installurl", "http://tsto.re/0000415018");
        else
        	metaInfoAndroid.put("installurl", "market://details?id=co.kr.evvirel.linkchecker");
        metaInfoArray.add(metaInfoAndroid);

        // Kakao Link 속성
        final KakaoLink kakaoLink = KakaoLink.getLink(this.getApplicationContext());
        
        if (kakaoLink.isAvailableIntent())
        {
			// Cleared before handing off to the Kakao app, so onUserLeaveHint does not close this
			// screen.
			mBooleanFinish = false;
            kakaoLink.openKakaoAppLink(this, 
            							"google".equalsIgnoreCase("tstore") ? "http://tsto.re/0000415018" : 
            																			"http://play.google.com/store/apps/details?id=co.kr.evvirel.linkchecker", 
            							this.getString(R.string.config_kakao_message), 
            							"co.kr.evvirel.linkchecker", 
            							"1.0.0", 
            							this.getString(R.string.config_kakao_title), 
            							"UTF-8", 
            							metaInfoArray);
        }
   }
}
