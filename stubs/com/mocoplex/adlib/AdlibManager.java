// 광고 SDK(Adlib)를 대신하는 단순한 대역(stand-in). 광고를 받아 오지 않고, MainService 가 부르는 멤버만 있다.
package com.mocoplex.adlib;

import android.content.Context;

public class AdlibManager
{
	public void onCreate(Context context) {}

	public void onDestroy(Context context) {}

	// 광고를 띄울 컨테이너를 묶는다. 이 대역은 광고를 보여 주지 않는다.
	public void bindAdsContainer(AdlibAdViewContainer container) {}

	public void destroyAdsContainer() {}
}
