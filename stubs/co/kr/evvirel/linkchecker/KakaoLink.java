// 카카오톡 링크(KakaoLink) 클래스를 대신하는 작은 대체 구현. ConfigActivity.sendKakao 가 부르는 멤버만 있다:
// kakaolink://sendurl?... 주소를 만들어 그 주소를 받는 앱(카카오톡)을 띄운다.
package co.kr.evvirel.linkchecker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class KakaoLink
{
	private static final String KAKAO_LINK_URI = "kakaolink://sendurl";

	private Context mContext = null;

	private KakaoLink(Context context)
	{
		mContext = context;
	}

	public static KakaoLink getLink(Context context)
	{
		return new KakaoLink(context);
	}

	// kakaolink:// 주소를 받는 앱이 설치되어 있으면 true
	public boolean isAvailableIntent()
	{
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(KAKAO_LINK_URI));
		return !mContext.getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer, String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray)
	{
		JSONArray jaMetaInfo = new JSONArray();
		for(Map<String, String> metaInfo : metaInfoArray)
			jaMetaInfo.put(new JSONObject(metaInfo));

		String[][] params = {{"url", url}, {"msg", message}, {"appid", appId}, {"appver", appVer}, {"appname", appName}, {"metainfo", jaMetaInfo.toString()}};
		StringBuilder sb = new StringBuilder(KAKAO_LINK_URI);
		try
		{
			for(int i = 0; i < params.length; i++)
				sb.append(i == 0 ? "?" : "&").append(params[i][0]).append("=").append(URLEncoder.encode(params[i][1], encoding));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(encoding);
		}

		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString())));
	}
}
