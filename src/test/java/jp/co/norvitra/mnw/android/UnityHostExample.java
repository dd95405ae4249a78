package jp.co.norvitra.mnw.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: calls MnwViewUnity as a Unity script would, with the ad network stand-in
 * behind the proxy settings, and prints what comes back. Not in the default test run; start it
 * with mvn -q test -Dtest=UnityHostExample and, as inputs, -DgameObject -DsiteId -DframeId -Denv
 * -Dscale -Dx -Dy -Dvisible -Dmbid -Dcvid -Durl.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		UnityHost host = new UnityHost();
		String url = System.getProperty("url", "");

		MnwViewUnity view = new MnwViewUnity();
		view.SetEnvironment(Integer.parseInt(System.getProperty("env", "0")));
		view.Init(System.getProperty("gameObject", "MnwAd"), System.getProperty("siteId", "1001"), System.getProperty("frameId", "1"));
		view.SetViewScale(Float.parseFloat(System.getProperty("scale", "1.5")));
		view.SetPosition(Integer.parseInt(System.getProperty("x", "10")), Integer.parseInt(System.getProperty("y", "20")));
		view.SetVisibility(Boolean.parseBoolean(System.getProperty("visible", "true")));
		host.settle();
		print(view);

		// A tap on the ad that opens a URL reaches the WebView's client.
		if ((url.length() != 0) && (view.getChildCount() != 0))
		{
			WebView webView = (WebView) view.getChildAt(0);
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		}

		view.SetMbid(System.getProperty("mbid", "mb-1"));
		view.Conversion(System.getProperty("cvid", "cv-1"));
		host.settle();

		view.Destroy();
		host.settle();
		System.out.print("after Destroy: ");
		print(view);
		host.adNetwork.stop();
	}

	private static void print(MnwViewUnity view)
	{
		if (view.getChildCount() == 0)
		{
			System.out.println("ad view: none" + (view.getParent() == null ? ", nothing attached" : ""));
			return;
		}
		WebView webView = (WebView) view.getChildAt(0);
		FrameLayout.LayoutParams position = (FrameLayout.LayoutParams) view.getLayoutParams();
		System.out.println("ad view: url " + shadowOf(webView).getLastLoadedUrl()
				+ ", size " + webView.getLayoutParams().width + "x" + webView.getLayoutParams().height
				+ ", left " + position.leftMargin + ", top " + position.topMargin
				+ ", " + (webView.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
	}
}
