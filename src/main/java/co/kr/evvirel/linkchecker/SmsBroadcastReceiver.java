/*
 * Handles the SMS_RECEIVED broadcast. When the stored preferences allow it and a network is
 * connected, it rebuilds the message text from the intent's PDUs and asks GlobalUtils for a URL in
 * it. If a URL is found, it starts MainService and passes the text, URL, sender and time to
 * xCheckUrl. The fields are cleared at the start of each onReceive, so no values carry over
 * between broadcasts.
 */
package co.kr.evvirel.linkchecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

public class SmsBroadcastReceiver extends BroadcastReceiver {

	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private Context mContext = null;

	private String mStrNumber = "";
	private String mStrDateOrg = "";
	private String mStrDate = "";
	private String mStrMessage = "";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(context == null || intent == null) return;
    	mContext = context;
    	
		mStrNumber = "";
		mStrDateOrg = "";
		mStrDate = "";
		mStrMessage = "";
		
		String action = intent.getAction();
		Log.d("test", "SmsBroadcastReceiver onReceive : " + action);
		if(action.equalsIgnoreCase(ACTION_SMS_RECEIVED)) {
			// 현재 설정 값 가져오기
			SharedPreferences pref = context.getSharedPreferences("GlobalValues", Context.MODE_PRIVATE);
			// Both flags default to true, so when no values are stored nothing below runs.
			boolean bFirstExecute = pref.getBoolean("FirstExecute", true);
			boolean bServiceOnOff = pref.getBoolean("ServiceOnOff", true);

			// 설치 후 첫 실행이 아니고, Service Manager 값이 On 일 때만 작업수행
			if( !bFirstExecute && bServiceOnOff ) {
				// 인터넷 연결 체크
				ConnectivityManager connect  = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Requires mobile, Wi-Fi or WiMAX to report CONNECTED; only WiMAX is null-checked,
				// because getNetworkInfo returns null for a type the device lacks.
				if ( (connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) 
						|| (connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) 
						|| (connect.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null 
							&& connect.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).getState() == NetworkInfo.State.CONNECTED) ) {
					Bundle bd = intent.getExtras();
					if(bd != null) {
						Object[] obj = (Object[])bd.get("pdus");
						if(obj != null) {
							SmsMessage[] msgs = new SmsMessage[obj.length];
							mStrMessage = "";
							// Each PDU is one segment of a possibly multi-part SMS, and their
							// bodies are appended in array order to rebuild the full text.
							for (int i = 0; i < obj.length; i++){
								msgs[i] = SmsMessage.createFromPdu((byte[])obj[i]);
								mStrMessage += msgs[i].getDisplayMessageBody();
							}
							Log.d("test", "mStrMessage : " + mStrMessage);
							// Message 내에 Url이 포함되어 있는지 확인. 없으면 넘어간다.
							if(mStrMessage.length() > 0) {
								String strRetUrl = GlobalUtils.GetUrlFromMessage(mStrMessage);
								// A URL result of seven characters or fewer, including an empty
								// one, ends handling without starting the service.
								if(strRetUrl.length() > 7) {
									// Service 시작
									Intent it = new Intent(mContext, MainService.class);
									mContext.startService(it);

									// Sender and timestamp come from the first PDU only; the raw
									// time is kept as a millisecond string (1234 becomes "1234")
									// next to the formatted form.
									mStrNumber = msgs[0].getOriginatingAddress();
									mStrDateOrg = msgs[0].getTimestampMillis() + "";
									mStrDate = GlobalUtils.GetFormatDate(msgs[0].getTimestampMillis());
									
									Log.d("test", "SMS Number : " + mStrNumber + "\nSMS Date : " + mStrDate + "\nSMS Message : " + mStrMessage);

									// SMS URL 체크
									new xCheckUrl(mContext, 0, mStrMessage, strRetUrl, mStrNumber, mStrDateOrg, mStrDate);
								}
							}
						}
					}
				}
				else {
					// Without a connection the user only sees a toast, and the message is not
					// checked.
					Toast ts = Toast.makeText(mContext, mContext.getString(R.string.alarmpage_network), Toast.LENGTH_LONG);
					ts.show();
				}
			}
		}
	}
 }
