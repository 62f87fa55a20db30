// 광고 SDK(Adlib)의 배너 컨테이너를 대신하는 단순한 대역(stand-in): 광고 없이 자리만 차지하는 레이아웃 뷰.
package com.mocoplex.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdlibAdViewContainer extends FrameLayout
{
	public AdlibAdViewContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
