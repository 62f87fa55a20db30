/*
 * Adds nothing to TextView: each of the three constructors only passes its arguments to the
 * matching superclass constructor, so inflation with attributes works.
 */
package co.kr.evvirel.linkchecker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// 알림 화면 제목용 TextView
public class xTextView extends TextView
{
	public xTextView(Context context)
	{
		super(context);
	}

	public xTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public xTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
