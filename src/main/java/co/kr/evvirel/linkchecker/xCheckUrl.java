/*
 * Follows a short link from a message to its final address and reports a safe or unsafe verdict.
 * The constructor starts CheckAsyncTask, which requests one hop at a time with redirects turned
 * off and chains a new task for each 301/302 Location, recording hops in mArrRedirectedUrl. A 200
 * response that matches none of the listed stream or first-line cases is handed to GetRedirectUrl,
 * which loads it in a WebView whose client feeds each navigation back through CheckRedirectUrl
 * until the same address repeats. Finished checks go to SendBroadcastToService, which shows a
 * dialog in mode 2 and otherwise broadcasts an Intent to MainService, filtered by the stored
 * AlarmType.
 */
package co.kr.evvirel.linkchecker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

// Webview 를 통해 긴 링크의 마지막 리다이렉션 주소를 구한다.
public class xCheckUrl {
	/**
	 * Used for resource strings, preferences, dialogs and broadcasts, so it must stay set until a
	 * result has been reported.
	 */
	private Context mContext = null;
	private int mIntMode = -1;	// 0 : SMS, 1 : MMS, 2 : Handmade
	private String mStrMessage = null;
	private String mStrNumber = null;
	private String mStrDateOrg = null;
	private String mStrDate = null;
	private String mStrOriginUrl = "";
	/**
	 * Ordered hops after the short link, each one normalized by GetValidUrl. The latest absolute
	 * entry resolves relative addresses, the last entry is the stop test in CheckRedirectUrl, and
	 * the report joins all entries with " → ".
	 */
	private ArrayList<String> mArrRedirectedUrl = null;
	/**
	 * Created up front but only loaded when a check falls through to GetRedirectUrl.
	 */
	private WebView mWebView = null;
	/**
	 * Exists only in mode 2 and is dismissed when ShowAlertDialog reports the result.
	 */
	private ProgressDialog mProgressDialog = null;
	
	public xCheckUrl(Context context, int int_mode, String str_message, String str_url, String str_num, String str_orgdate, String str_date) {
		mContext = context;
		mIntMode = int_mode;
		mStrMessage = str_message;
		mStrOriginUrl = str_url;
		mStrNumber = str_num;
		mStrDateOrg = str_orgdate;
		mStrDate = str_date;
		mArrRedirectedUrl = new ArrayList<String>();
		mWebView = new WebView(context);
		
		Log.d("test", "xCheckUrl 를 시작합니다. mIntMode : " + int_mode + ", mStrMessage : " + mStrMessage + ", mStrOriginUrl : " + mStrOriginUrl + ", mStrNumber : " + mStrNumber + ", mStrDateOrg : " + mStrDateOrg + ", mStrDate : " + mStrDate);

		if (mIntMode == 2) {
			mProgressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading));
			mProgressDialog.setCancelable(true);
		}
		
		// The check starts here, so every field above must already be set; onPostExecute later
		// continues the chain on the thread that called execute.
		new CheckAsyncTask().execute(mStrOriginUrl);
	}
	/**
	 * Drops the context and history. Pending task results and WebView callbacks read both, so call
	 * this only after a result has been reported.
	 */
	public void Clear() {
		mContext = null;
		if(mArrRedirectedUrl != null) {
			mArrRedirectedUrl.clear();
			mArrRedirectedUrl = null;
		}
		mWebView = null;
	}

	// 상대 주소이면 이전 주소(없으면 원래 주소)의 스킴과 호스트(포트 포함)를 붙이고, 마지막 '/' 를 떼어 반환한다.
	public String GetValidUrl(String strOldUrl) {
		Log.d("test", "strOldUrl 1 : " + strOldUrl);
		if(!IsMarketLink(strOldUrl)) {
			try {
				// The URI constructor throws on characters it rejects, and the empty catch below
				// then returns the input with only the trailing slash trimmed.
				URI u = new URI(strOldUrl);
				Log.d("test", "u.isAbsolute() : " + u.isAbsolute());
				if (!u.isAbsolute()) {
					// 가장 최근의 절대 주소를 이용해서 리턴
					int iCount = mArrRedirectedUrl.size();
					for(int i=iCount-1;i>=0;i--) {
						Uri u2 = Uri.parse(mArrRedirectedUrl.get(i));	// URI 가 거부하는 글자가 든 주소도 읽는다
						Log.d("test", "u2.isAbsolute() : " + u2.isAbsolute());
						if (u2.isAbsolute()) {
							Log.d("test", "u2.getScheme() : " + u2.getScheme() + ", u2.getHost() : " + u2.getHost() + ", strOldUrl : " + strOldUrl);
							strOldUrl = u2.getScheme() + "://" + u2.getAuthority() + strOldUrl;
							Log.d("test", "strOldUrl : " + strOldUrl);
							break;
						}
					}
					// When no recorded hop is absolute (for example on the first hop), the scheme
					// and authority come from the short link instead.
					URI u3 = new URI(strOldUrl);
					Log.d("test", "u3.isAbsolute() : " + u3.isAbsolute());
					if (!u3.isAbsolute()) {
						// 이전 짧은 주소를 이용해서 리턴
						URI u4 = new URI(mStrOriginUrl);
						if (u4.isAbsolute()) {
							Log.d("test", "u4.getScheme() : " + u4.getScheme() + ", u4.getHost() : " + u4.getHost() + ", strOldUrl : " + strOldUrl);
							strOldUrl = u4.getScheme() + "://" + u4.getAuthority() + strOldUrl;
							Log.d("test", "strOldUrl : " + strOldUrl);
						}
					}
				}
			} catch(Exception e) {}
		}

		Log.d("test", "strOldUrl 2 : " + strOldUrl);
		if(strOldUrl.endsWith("/"))
			strOldUrl = strOldUrl.substring(0, strOldUrl.length()-1);

		Log.d("test", "strOldUrl 3 : " + strOldUrl);
		return strOldUrl;
	}

	/**
	 * Returns false for the five verdict strings, so a verdict is never reported as a safe
	 * address, and for any link containing ".apk", "smishing" or "policy_spyware" in any letter
	 * case.
	 */
	private boolean IsSafeLink(String str_link) {
		if(!str_link.equalsIgnoreCase(mContext.getString(R.string.alarmpage_unknown_web_address)) && !str_link.equalsIgnoreCase(mContext.getString(R.string.alarmpage_noexist_web_address)) && !str_link.equalsIgnoreCase(mContext.getString(R.string.alarmpage_download_web_address)) && !str_link.equalsIgnoreCase(mContext.getString(R.string.alarmpage_alert_omms_address)) && !str_link.equalsIgnoreCase(mContext.getString(R.string.alarmpage_alert_market_address))) {
			if (str_link.toLowerCase().contains(".apk") || str_link.toLowerCase().contains("smishing") || str_link.toLowerCase().contains("policy_spyware"))
				return false;
			else
				return true;
		}
		else
			return false;
	}
	/**
	 * Matches the substring anywhere in the link. doInBackground then reports the omms verdict
	 * without making a request.
	 */
	private boolean IsOMMSLink(String str_link) {
		if(str_link.contains("nate.com:9083"))
			return true;
		else
			return false;
	}
	/**
	 * The scheme prefix is compared in lower case. Market links skip resolution in GetValidUrl and
	 * are never requested.
	 */
	private boolean IsMarketLink(String str_link) {
		boolean bMarket1 = str_link.toLowerCase().startsWith("market://");
		boolean bMarket2 = str_link.toLowerCase().startsWith("tstore://");
		boolean bMarket3 = str_link.toLowerCase().startsWith("cstore://");
		boolean bMarket4 = str_link.toLowerCase().startsWith("ozstore://");
		
		if(bMarket1 || bMarket2 || bMarket3 || bMarket4)
			return true;
		else
			return false;
	}

	/**
	 * Returns the first keyword found, or the literal "NO". Callers test for "NO" to decide
	 * whether the message overrides a safe link.
	 */
	private String IsSpamMessage(String str_message) {
		final String[] strArray = {"바카라", "횡재", "ㄱㅏ입", "0짜", "비법공개",
				"대출", "돈버는", "달러", "레이싱걸", "로얄", "19금", "바다이야기",
				"고소득", "고수익", "야동", "노출", "금리", "비아그라", "팔자", "섯다",
				"성인용품", "대행", "즉석만남", "추천인", "출장안마", "카지노", "콘돔",
				"토토", ".컴", "벤츠", "필승", "출금", "하지노", "쿠폰드려요", "부탁드려요",
				"가입시", "원금보장", "도착하였", "상담전화", "마감임박", "대담한", "나이트",
				"영상보기", "긴급입수", "연예인", "도박", "융자", "승률", "조작", "잭팟", "ㅂr", "맞고",
				"캐피탈", "무방문", "연체", "가은님이", "민지님이", "상담전화", "신혼부부",
				"영상보기", "유출", "x파일", "가입만", "츨굼", "출굼", "츨금", "공짜쿠폰"};
		int i;
		// 한글, 영문, 숫자, 공백만 남긴 문장과 원래 문장(".컴" 처럼 점이 든 문구)에서 찾는다.
		String strTemp = str_message.replaceAll("[^\u1100-\u11ff\u3131-\u318f\uac00-\ud7a3xfe0-9a-zA-Z\\s]", "");
		for(i=0;i<strArray.length;i++) 
			if(strTemp.toLowerCase().contains(strArray[i]) || str_message.toLowerCase().contains(strArray[i]))
				return strArray[i];
	 
		return "NO";
	}

	/**
	 * The normalized address is added to the history before loading, so CheckRedirectUrl can
	 * compare the next navigation against it. A market link reports the market verdict, and an
	 * unsafe link reports the address itself.
	 */
	public void GetRedirectUrl(String str_url) {
		String strNewUrl = GetValidUrl(str_url);
		Log.d("test", "GetRedirectUrl 를 시작합니다 : " + strNewUrl);
		mArrRedirectedUrl.add(strNewUrl);

		if(IsMarketLink(strNewUrl)) {
			SendBroadcastToService(mContext.getString(R.string.alarmpage_alert_market_address));
		} else if(!IsSafeLink(strNewUrl)) {
			SendBroadcastToService(strNewUrl);
		} else {
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

			// Each call installs a new client, so bRedirecting and strRedirectUrl belong to the
			// page that is loading now.
			mWebView.setWebViewClient(new WebViewClient() {
				private boolean bRedirecting = true;
				private String strRedirectUrl = null;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url) {
					Log.d("test", "shouldOverrideUrlLoading URL " + url);
					bRedirecting = true;
					strRedirectUrl = url;
					CheckRedirectUrl(strRedirectUrl);
					return true;
				}

				@Override
				public void onPageStarted(WebView view, final String url, Bitmap favicon) {
					Log.d("test", "onPageStarted URL " + url);
					// Cleared here so that a page with no further override is treated as settled
					// once it finishes.
					bRedirecting = false;
				}
				@Override
				public void onPageFinished(WebView view, final String url) {
					Log.d("test", "onPageFinished URL : " + url + ", " + strRedirectUrl + ", " + bRedirecting);
					// A page can redirect by script after it finishes loading, so the check waits
					// 3000 ms. If no override arrives in that time, the finished URL is taken as
					// the next hop.
					if(!bRedirecting) {
						Log.d("test", "onPageFinished : shouldOverrideUrlLoading 올지도 모르니 3초만 기다리겠습니다.");
						final String fUrl = url;
						// A Handler created without a Looper binds to the current thread's Looper,
						// so the delayed check runs on the WebView's thread.
						Handler hd = new Handler();
						hd.postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.d("test", "onPageFinished : 3초 지났습니다. bRedirecting : " + bRedirecting);
								if(!bRedirecting)
									CheckRedirectUrl(fUrl);
							}
						}, 3000);
					} 
					else {
						Log.d("test", "end 2");
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.d("test", "onReceivedError URL " + failingUrl);
					// The failing URL counts as a hop. If it equals the last hop, it becomes the
					// result.
					CheckRedirectUrl(failingUrl);
				}   
			});

			mWebView.loadUrl(strNewUrl);
		}
	}

	public void CheckRedirectUrl(String strUrl) {
		String strNewUrl = GetValidUrl(strUrl);

		int iCount = mArrRedirectedUrl.size();
		String strLastUrl = mArrRedirectedUrl.get(iCount - 1);
		Log.d("test", "CheckRedirectUrl mStrLongLinkLog add : " + strNewUrl + ", " + strLastUrl);
		if(strNewUrl.equalsIgnoreCase(strLastUrl)) {
			SendBroadcastToService(strLastUrl);
		} else {
			GetRedirectUrl(strNewUrl);
		}
	}

    private void SendBroadcastToService(String strResult) {
        Log.d("test", "SendBroadcastToService 를 시작합니다 : " + strResult);

		if(mIntMode == 2) {
			ShowAlertDialog(strResult);
		} else {
			// Safety is judged on the final result, then a spam keyword in the message overrides a
			// safe verdict. Clearing the history makes the report show only the spam text.
			boolean bSafeLink = IsSafeLink(strResult);

			String strSpamMessage = IsSpamMessage(mStrMessage);
			if(bSafeLink && !strSpamMessage.equalsIgnoreCase("NO")) {
				bSafeLink = false;
				mArrRedirectedUrl.clear();
				strResult = mContext.getString(R.string.alarmpage_spam_web_address1) + strSpamMessage + mContext.getString(R.string.alarmpage_spam_web_address2);
			}
			
			SharedPreferences sp = mContext.getSharedPreferences("GlobalValues", Context.MODE_PRIVATE);
			int iAlarmType = sp.getInt("AlarmType", 0); // 0 : public, 1 : safelink, 2 : dangerouslink
			Log.d("test", iAlarmType + ", " + bSafeLink);
			// AlarmType 1 sends only safe results and 2 only dangerous ones (spam counts as dangerous).
			// Any other value sends both.
			if(((iAlarmType == 1) && !bSafeLink) || ((iAlarmType == 2) && bSafeLink))
				return;

			Intent mainIntent = new Intent();
			// Mode 0 uses the SMS action. Any other mode that reaches this point uses the MMS
			// action.
			if(mIntMode == 0)
				mainIntent.setAction(MainService.SMS_RECEIVED_TO_SERVICE);
			else
				mainIntent.setAction(MainService.MMS_RECEIVED_TO_SERVICE);
			mainIntent.putExtra("strNumber", mStrNumber);
			mainIntent.putExtra("strMessage", mStrMessage);
			mainIntent.putExtra("strDateOrg", mStrDateOrg);
			mainIntent.putExtra("strDate", mStrDate);
			mainIntent.putExtra("strShortLink", mStrOriginUrl);
			mainIntent.putExtra("bSafeLink", bSafeLink);
	
			if(mArrRedirectedUrl.size() > 0) {
				int iCount = mArrRedirectedUrl.size();
				String strNewLongLink = mArrRedirectedUrl.get(0);
				for(int i=1;i<iCount;i++) {
					strNewLongLink += " → " + mArrRedirectedUrl.get(i);
				}
				if(!strResult.equalsIgnoreCase(mArrRedirectedUrl.get(iCount - 1))) {
					strNewLongLink += " → " + strResult;
				}
				mainIntent.putExtra("strLongLink", strNewLongLink);
			} else {
				mainIntent.putExtra("strLongLink", strResult);
			}
	
			Log.d("test", "1 SMS Number : " + mStrNumber + "\nSMS Date : " + mStrDate + "\nSMS Message : " + mStrMessage + "\nSMS ShortLink : " + mStrOriginUrl + "\nSMS LongLink : " + strResult);
	
			// Only receivers that hold RESULT_PERMISSION get the result.
			mContext.sendBroadcast(mainIntent, MainService.RESULT_PERMISSION);
	
		}
    }

	/**
	 * Applies the same spam override and chain building as SendBroadcastToService, but with no
	 * AlarmType filter.
	 */
	private void ShowAlertDialog(String strAlertResult) {
        Log.d("test", "ShowAlertDialog 를 시작합니다 : " + strAlertResult);

		if(mProgressDialog != null)
			mProgressDialog.dismiss();
		String strMessage;

		boolean bSafeLink = IsSafeLink(strAlertResult);
		String strSpamMessage = IsSpamMessage(mStrMessage);
		if(bSafeLink && !strSpamMessage.equalsIgnoreCase("NO")) {
			bSafeLink = false;
			mArrRedirectedUrl.clear();
			strAlertResult = mContext.getString(R.string.alarmpage_spam_web_address1) + strSpamMessage + mContext.getString(R.string.alarmpage_spam_web_address2);
		}

		String strNewLongLink = strAlertResult;
		if(mArrRedirectedUrl.size() > 0) {
			int iCount = mArrRedirectedUrl.size();
			strNewLongLink = mArrRedirectedUrl.get(0);
			for(int i=1;i<iCount;i++) {
				strNewLongLink += " → " + mArrRedirectedUrl.get(i);
			}
			if(!strAlertResult.equalsIgnoreCase(mArrRedirectedUrl.get(iCount - 1))) {
				strNewLongLink += " → " + strAlertResult;
			}
		}
		strMessage = mContext.getString(R.string.alarmpage_text_shortlink_main) + " " + mStrOriginUrl + "\n\n" + 
					mContext.getString(R.string.alarmpage_text_longlink_main) + " " + strNewLongLink + "\n\n" +
					mContext.getString(R.string.alarmpage_text_message_main) + " " + mStrMessage.replaceAll("<", "[").replaceAll(">", "]");

		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		ad.setTitle((bSafeLink)?mContext.getString(R.string.alarmpage_safe):mContext.getString(R.string.alarmpage_unsafe));

		ad.setMessage(strMessage);
		// The listener is empty; pressing the positive button only closes the dialog.
		ad.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		ad.show();
	}

	/**
	 * Each instance checks one hop. doInBackground sets bEndTask to report the result, or
	 * bFinalCheck to hand the hop to the WebView; with neither set, onPostExecute chains another
	 * task for the Location.
	 */
	class CheckAsyncTask extends AsyncTask<String, Integer, String> {
		HttpURLConnection urlConnection = null;
		boolean bEndTask = false;
		boolean bFinalCheck = false;

		@Override
		protected String doInBackground(String... data) {
			String link = GetValidUrl(data[0]);
			Log.d("test", "doInBackground 를 시작합니다. params[0] : " + data[0] + ", strReturn : " + link);
			// The market test uses the raw address, while the other tests use the normalized one.
			if (IsMarketLink(data[0])) {
				bEndTask = true;
				Log.d("test", "IsMarketLink 에 걸렸습니다.");
				link = mContext.getString(R.string.alarmpage_alert_market_address);
			} else if(!IsSafeLink(link)) {
				bEndTask = true;
				Log.d("test", "IsSafeLink 에 걸렸습니다.");
			} else if(IsOMMSLink(link)) {
				bEndTask = true;
				Log.d("test", "IsOMMSLink 에 걸렸습니다.");
				link = mContext.getString(R.string.alarmpage_alert_omms_address);
			} else {
				try {
					URL url = new URL(link);

					urlConnection = (HttpURLConnection) url.openConnection();
                    // Redirects are turned off so that each hop's Location header can be read and
                    // recorded.
                    urlConnection.setInstanceFollowRedirects(false);

					// A connect wait over 3 s or a read wait over 10 s throws
					// SocketTimeoutException, which reports the unknown-address verdict.
					urlConnection.setConnectTimeout(3000);
					urlConnection.setReadTimeout(10000);
					int resCode = urlConnection.getResponseCode();
					link = urlConnection.getHeaderField("Location");

					Log.d("test", "HttpURLConnection 를 수행하였습니다. resCode : " + resCode + ", strReturn : " + link);

					// A 200 with no Location is judged by the content stream's class name and the
					// body's first line.
					if(link == null && resCode == 200) {
						bEndTask = true;
						BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
						String payload = reader.readLine();
						if(payload == null) payload = "";	// 본문이 비어 있는 200
						String name = urlConnection.getContent().getClass().getName();
						Log.d("test", "name : " + name + ", payload : " + payload);

						// 응답 스트림 종류와 첫 줄로 설치 파일(PK) 다운로드 여부를 판단한다.
						if(!name.equalsIgnoreCase("libcore.net.http.FixedLengthInputStream")
								&& !name.equalsIgnoreCase("libcore.net.http.UnknownLengthHttpInputStream")
								&& !name.equalsIgnoreCase("java.util.zip.GZIPInputStream") && !payload.startsWith("PK")) {
							// link is null throughout this branch, so the hop is reported as the
							// resolved request address.
							if(link == null)
								link = GetValidUrl(data[0]);
							Log.d("test", "libcore.net.http.FixedLengthInputStream 에도 PK 에도 안 걸려서 안전한 문자입니다 : " + link);
						} else if (payload.startsWith("PK") || payload.toLowerCase().startsWith("default")) {
							link = mContext.getString(R.string.alarmpage_download_web_address);
							Log.d("test", "PK 나 default 로 시작해서 악성 문자입니다 : " + link);
						} else {
							if(link == null)
								link = GetValidUrl(data[0]);
							Log.d("test", "확인해봐야하는 의심 문자입니다 : " + link);
							// This case goes to the WebView with bFinalCheck set instead of ending
							// the check.
							bEndTask = false;
							bFinalCheck = true;
						}
					} else if(resCode == 301 || resCode == 302) {
						bEndTask = false;
						bFinalCheck = false;

						int iCount = mArrRedirectedUrl.size();
						if(iCount > 0) {
							if(iCount <= 10) {
								for(int i=0;i<iCount;i++) {
									String strLast = mArrRedirectedUrl.get(i);
									if(strLast.equalsIgnoreCase(link)) {
										bEndTask = true;
										break;
									}
								}
							} else {
								bEndTask = true;
							}
						}

						Log.d("test", "리다이렉팅되는 주소입니다 (301, 302) : " + link + ", bEndTask : " + bEndTask);
					} else if(resCode == 403 || resCode == 404) {
						link = mContext.getString(R.string.alarmpage_noexist_web_address);
						bEndTask = true;
						Log.d("test", "존재하지 않는 주소입니다 (403, 404) : " + link + ", bEndTask : " + bEndTask);
					} else {
						if(link == null)
							link = data[0];
						bEndTask = true;
						Log.d("test", "이상한 주소입니다 : " + link + ", bEndTask : " + bEndTask);
					}
				} catch(SocketTimeoutException e) {
					link = mContext.getString(R.string.alarmpage_unknown_web_address);
					bEndTask = true;
					Log.d("test", "시간 초과 주소입니다 : " + link + ", bEndTask : " + bEndTask);
				} catch(Exception e) {
					link = mContext.getString(R.string.alarmpage_noexist_web_address);
					bEndTask = true;
					Log.d("test", "익셉션난 주소입니다 : " + link + ", bEndTask : " + bEndTask);
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
				}

				Log.d("test", "이 주소를 onPostExecute 로 보냅니다 : " + link + ", bEndTask : " + bEndTask);
			}

			return link;
		}

		@Override
		protected void onPostExecute(String link) {
			// Runs on the thread that started the task. The WebView path is not added to the
			// history here, because GetRedirectUrl adds it itself and adding it here would list
			// the hop twice.
			if(!bEndTask) {
				if(bFinalCheck)
					GetRedirectUrl(link);
                else {
                    // Recording the hop before the next task starts lets that task's loop check
                    // see it.
                    mArrRedirectedUrl.add(link);
                    new CheckAsyncTask().execute(link);
                }
            } else
                SendBroadcastToService(link);
		}
	}
}
