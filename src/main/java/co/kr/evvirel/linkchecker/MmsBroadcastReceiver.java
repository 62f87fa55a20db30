/*
 * Reacts to the WAP push broadcast for an incoming MMS. It finds the new message in the MMS inbox
 * provider, extracts its sender, time and text, and passes any URL found in the text to xCheckUrl.
 * onReceive acts only when two stored preferences allow it and a network is connected. It then has
 * SetMmsData snapshot the ids already in the inbox, and posts a Runnable that later runs on the
 * same thread to look for an id missing from that snapshot. The instance fields carry the context,
 * the snapshot and the extracted data between these steps, so SetMmsData must run before the
 * Runnable.
 */
package co.kr.evvirel.linkchecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;

public class MmsBroadcastReceiver  extends BroadcastReceiver {

	private static final String ACTION_MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";

	private Context mContext = null;

	/**
	 * Data of the message being handled: SetMmsData resets these fields, and SeekRunnable fills
	 * them before handing them to xCheckUrl.
	 */
	private String mStrNumber = "";
	private String mStrDateOrg = "";
	private String mStrDate = "";
	private String mStrMessage = "";
	private String mStrOriginUrl = "";

	/**
	 * Holds the ids of the inbox messages present when the broadcast arrived, plus each id the
	 * Runnable has handled; an id in this list is never treated as new.
	 */
	private ArrayList<String> mArrMmsId = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(context == null || intent == null) return;
    	mContext = context;
		String action = intent.getAction();
		Log.d("test", "MmsBroadcastReceiver onReceive : " + action);
		if(action.equalsIgnoreCase(ACTION_MMS_RECEIVED)) {
			// 현재 설정 값 가져오기
			SharedPreferences pref = context.getSharedPreferences("GlobalValues", Context.MODE_PRIVATE);
			// Both flags default to true, so when no values are stored the condition below fails
			// and nothing is done.
			boolean bFirstExecute = pref.getBoolean("FirstExecute", true);
			boolean bServiceOnOff = pref.getBoolean("ServiceOnOff", true);

			// 설치 후 첫 실행이 아니고, Service Manager 값이 On 일 때만 작업수행
			if( !bFirstExecute && bServiceOnOff ) {
				// 인터넷 연결 체크
				ConnectivityManager connect  = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Work goes on only if mobile, Wi-Fi or WiMAX reports CONNECTED; the WiMAX entry
				// is null-checked because getNetworkInfo returns null for a network type the
				// device lacks.
				if ( (connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) 
						|| (connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) 
						|| (connect.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null 
							&& connect.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).getState() == NetworkInfo.State.CONNECTED) ) {
					SetMmsData();

					// onReceive가 끝난 뒤 Content Provider에 저장된 데이터를 가져와 본다.
	 				Handler hd = new Handler();
	 				// The Handler binds to the receiving thread's looper, and the snapshot just
	 				// taken is what the Runnable compares against.
	 				hd.post(SeekRunnable);
				}
				else {
					// Without a connection the user only sees this toast, and the message is not
					// checked.
					Toast ts = Toast.makeText(mContext, mContext.getString(R.string.alarmpage_network), Toast.LENGTH_LONG);
					ts.show();
				}
			}
		}
	}

	/**
	 * Records every _id currently in the MMS inbox into mArrMmsId, so that once the announced
	 * message is stored, its id is the one missing from the list. It then clears the message
	 * fields so that values from an earlier broadcast do not carry over.
	 */
	private void SetMmsData() {
		// 기존 MMS ID를 리스트에 저장 (전에 받은 문자는 배제)
		if(mArrMmsId == null) mArrMmsId = new ArrayList<String>();
		mArrMmsId.clear();
		String[] projection = new String[] {"_id"};
		Uri uri = Uri.parse("content://mms/inbox");
		Cursor query = mContext.getContentResolver().query(uri, projection, null, null, "date DESC");
		if(query.moveToFirst()) {
			do {
				mArrMmsId.add(query.getString(query.getColumnIndex("_id")));
			} while(query.moveToNext());
		}
		query.close();

		// MMS Data 초기화
		mStrNumber = "";
		mStrDateOrg = "";
		mStrDate = "";
		mStrMessage = "";
		mStrOriginUrl = "";
	}
	
	private Runnable SeekRunnable = new Runnable() {
		@Override
		public void run() {
			String strMmsNewId = "";
			int iCount = 0;
			// Requeries the inbox up to 1001 times (iCount 0 through 1000) until it finds a
			// multipart MMS whose id is not in the snapshot. Rows come newest first, so the first
			// such row is taken; the break leaves only the inner row loop, and the outer condition
			// then stops polling.
			do {
				String[] projection = new String[] {"_id", "ct_t", "date"};
				Uri uri = Uri.parse("content://mms/inbox");
				Cursor cur = mContext.getContentResolver().query(uri, projection, null, null, "date DESC");
				Log.d("test", "새로운 MMS 1 : " + cur.getCount());
				if(cur.moveToFirst()) {
					do {
						String strMmsId = cur.getString(cur.getColumnIndex("_id"));
						if(!mArrMmsId.contains(strMmsId)) {
							Log.d("test", "새로운 MMS 2 : " + strMmsId);
							String mmsType = cur.getString(cur.getColumnIndex("ct_t"));
							String mmsDate = cur.getString(cur.getColumnIndex("date"));
							Log.d("test", "새로운 MMS 3 : " + mmsType + ", " + mmsDate);
							// Only multipart content types are accepted; a new row with a null or
							// other type is skipped and the scan continues.
							if( mmsType != null && mmsType.startsWith("application/vnd.wap.multipart") ) {
								mStrNumber = GetMmsNumber(Integer.parseInt(strMmsId));
								// Addresses are also looked up for the two preceding ids: if id 57
								// has none, 56 and then 55 supply the sender, and if all three
								// fail the placeholder below is used.
								String strNumber2 = GetMmsNumber(Integer.parseInt(strMmsId) - 1);
								String strNumber3 = GetMmsNumber(Integer.parseInt(strMmsId) - 2);
								Log.d("test", "새로운 MMS 4 : " + mStrNumber + ", " + strNumber2 + ", " + strNumber3 + ", " + mStrDate);
								if(mStrNumber == null) {
									if(strNumber2 != null) mStrNumber = strNumber2;
									else if (strNumber3 != null) mStrNumber = strNumber3;
								}
								if(mStrNumber == null) mStrNumber = "?????";

								// The provider date is in seconds: a date of 1234 becomes the
								// string "1234000" and the value 1234000 passed for formatting,
								// both in milliseconds.
								mStrDateOrg = mmsDate + "000";
								mStrDate = GlobalUtils.GetFormatDate(Long.parseLong(mmsDate) * 1000);

								Log.d("test", "새로운 MMS 5 : " + mStrDateOrg + ", " + mStrDate);
								strMmsNewId = strMmsId;
								break;
							}
						}
					}while(cur.moveToNext());
				}
				cur.close();
				iCount++;
			}while(iCount <= 1000 && strMmsNewId.length() <= 0);

			// 혹시 MMS ID를 찾지 못했다면, 가장 최근 ID를 사용토록 한다.
			if(strMmsNewId.length() <= 0) {
				// This fallback ignores both the snapshot and the content type and takes the
				// newest inbox row, if there is one; with an empty inbox strMmsNewId stays empty
				// and nothing further happens.
				String[] projection = new String[] {"_id", "ct_t", "date"};
				Uri uri = Uri.parse("content://mms/inbox");
				Cursor cur = mContext.getContentResolver().query(uri, projection, null, null, "date DESC");
				if(cur.moveToFirst()) {
					strMmsNewId = cur.getString(cur.getColumnIndex("_id"));
				}
				cur.close();
			}
			if(strMmsNewId.length() > 0) {
				// 찾은 MMS_ID를 리스트에 추가 (다음번 조사때 방지를 위해)
				mArrMmsId.add(strMmsNewId);

				Uri partURI = Uri.parse("content://mms/part");
				// Selects the parts belonging to the message by their mid column. Every text/plain
				// part is read and overwrites mStrMessage, so the last such part in cursor order
				// is the one kept.
				Cursor cPart = mContext.getContentResolver().query(partURI, null, "mid = " + strMmsNewId, null, null);
				if(cPart.moveToFirst()) {
					do {
						String strContentType = cPart.getString(cPart.getColumnIndex("ct"));
						if("text/plain".equals(strContentType)) {
							String data = cPart.getString(cPart.getColumnIndex("_data"));
							// A non-null _data means the text is held in a stored file and is
							// streamed through GetMmsMessage; otherwise it is inline in the text
							// column.
							if(data != null) {
								mStrMessage = GetMmsMessage(cPart.getString(cPart.getColumnIndex("_id")));
							}
							else {
								mStrMessage = cPart.getString(cPart.getColumnIndex("text"));
							}
						}
					} while(cPart.moveToNext());
				}
				cPart.close();

				// Message 내에 Url이 포함되어 있는지 확인. 없으면 넘어간다.
				if(mStrMessage.length() > 0) {
					String strRetUrl = GlobalUtils.GetUrlFromMessage(mStrMessage);
					// Only a returned URL longer than seven characters leads to starting
					// MainService and running the check; a shorter or empty result ends handling.
					if(strRetUrl.length() > 7) {
						// Service 시작
						Intent it = new Intent(mContext, MainService.class);
						mContext.startService(it);

						// The second argument of 1 passed to xCheckUrl below sets this MMS path
						// apart from the SMS receiver, which passes 0.
						mStrOriginUrl = strRetUrl;

						Log.d("test", "MMS Number : " + mStrNumber + "\nMMS DateOrg : " + mStrDateOrg + "\nMMS Date : " + mStrDate + "\nMMS Message : " + mStrMessage);

						// MMS URL 체크
						new xCheckUrl(mContext, 1, mStrMessage, mStrOriginUrl, mStrNumber, mStrDateOrg, mStrDate);
					}
				}
			}
		}
   	};

    /**
     * Returns the sender address from the message's addr rows. An address that parses as a number
     * once dashes are removed replaces any earlier pick, so the last numeric one wins; a
     * non-numeric address is kept only if nothing was picked yet. For example, rows "abc" then
     * "12-34" give "12-34". Returns null if the query returns null or no row has an address.
     */
    private String GetMmsNumber(int id) {
        String strNumber = null;	// 초기값 설정
        String selectionAdd = "msg_id=" + id;
        String uriStr = MessageFormat.format("content://mms/{0}/addr", String.valueOf(id));
        Uri uriAddress = Uri.parse(uriStr); 
        Cursor cAdd  = mContext.getContentResolver().query(uriAddress, null, selectionAdd,null, null);
        if (cAdd != null) {
            if(cAdd.moveToFirst()) {
            	do {
		            String number = cAdd.getString(cAdd.getColumnIndex("address"));
		            if (number != null) {
		                try {
		                    Long.parseLong(number.replace("-",""));
		                    strNumber = number;
		                }
		                catch (NumberFormatException nfe) {
		                    if (strNumber == null) {
		                    	strNumber = number;
		                    }
		                }
		            }
		        } while(cAdd.moveToNext());
            }
            cAdd.close();
        }
        return strNumber;    
    }
  
    /**
     * Reads the part's stored content as UTF-8 lines and joins them without line breaks, so "a\nb"
     * yields "ab". On an IOException it returns the text read so far, which may be empty, and the
     * stream is still closed.
     */
    private String GetMmsMessage(String id) {
        Uri partURI = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = mContext.getContentResolver().openInputStream(partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }          
        } catch (IOException e) {}
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }              
        }
        return sb.toString();        
    }	
 }
