package co.kr.evvirel.linkchecker;

import android.graphics.drawable.Drawable;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlobalUtils
{
	// scheme://... 형태의 링크 (market://, tstore:// 등 포함)
	private static final Pattern SCHEME_URL = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+");

	// 메시지 안의 첫 링크를 돌려준다. 스킴이 없는 주소에는 http:// 를 붙이고, 링크가 없으면 "" 를 돌려준다.
	public static String GetUrlFromMessage(String strMessage)
	{
		Matcher m = SCHEME_URL.matcher(strMessage);
		if(m.find())
			return m.group();

		m = Patterns.WEB_URL.matcher(strMessage);
		if(m.find())
			return "http://" + m.group();

		return "";
	}

	public static String GetFormatDate(long lMillis)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		return sdf.format(new Date(lMillis));
	}

	// 폴더와 그 안의 모든 파일을 지운다.
	public static void DeleteFolder(String strPath)
	{
		File fl = new File(strPath);
		File[] flIn = fl.listFiles();
		if(flIn != null)
		{
			for(File flChild : flIn)
			{
				if(flChild.isDirectory())
					DeleteFolder(flChild.getAbsolutePath());
				else
					flChild.delete();
			}
		}
		fl.delete();
	}

	// 뷰 트리의 Drawable 을 모두 놓아 준다.
	public static void recursiveRecycle(View root)
	{
		if(root == null)
			return;

		root.setBackgroundDrawable(null);
		if(root instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)root;
			for(int i = 0; i < group.getChildCount(); i++)
				recursiveRecycle(group.getChildAt(i));

			if(!(root instanceof AdapterView))
				group.removeAllViews();
		}
		if(root instanceof ImageView)
			((ImageView)root).setImageDrawable((Drawable)null);
	}
}
