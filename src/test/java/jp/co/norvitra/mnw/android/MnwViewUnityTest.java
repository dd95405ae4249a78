/*
 * Drives MnwViewUnity the way a Unity script would and checks what reaches the local ad server,
 * the WebView and Unity's message list. Each test gets a fresh UnityHost, which routes HTTP
 * through that server by proxy settings and runs the SDK's AsyncTasks. Each call that starts
 * network work must be followed by settle() before asserting. The sizes asserted here are 320x50
 * for frame 1 and 300x250 for frame 2.
 */
package jp.co.norvitra.mnw.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MnwViewUnityTest
{
	private UnityHost host;

	@Before
	public void setUp() throws Exception
	{
		host = new UnityHost();
	}

	@After
	public void tearDown()
	{
		// Stops the HTTP server so the next test's host can start its own.
		host.adNetwork.stop();
	}

	/**
	 * Inits with site 1001 and the given frame, then settles so every request Init started has
	 * been answered. The view is returned whether or not a WebView was added.
	 */
	private MnwViewUnity shownAd(String frameId) throws Exception
	{
		MnwViewUnity view = new MnwViewUnity();
		view.Init("MnwAd", "1001", frameId);
		host.settle();
		return view;
	}

	private String keptUserId()
	{
		// Reads back the user id the SDK saved through MnwXml, so URLs can be checked against it.
		return new MnwXml(host.activity).readUserXml()._mnwId;
	}

	private boolean requested(String part)
	{
		// Matches any substring of the kept "host/path?query" form, so a bare path is enough.
		return host.adNetwork.requests.stream().anyMatch(r -> r.contains(part));
	}

	@Test
	public void initShowsAdOfFrameSizeWithNewUserId() throws Exception
	{
		MnwViewUnity view = shownAd("1");

		String userId = keptUserId();
		assertFalse(userId.isEmpty());
		WebView webView = (WebView) view.getChildAt(0);
		assertEquals(320, webView.getLayoutParams().width);
		assertEquals(50, webView.getLayoutParams().height);
		// The URL is the settings answer's adviewurl with the site, frame and saved user id added
		// as query parameters.
		assertEquals("http://view.ads.example/ad/view?siteid=1001&frameid=1&userid=" + userId, shadowOf(webView).getLastLoadedUrl());
		// The new id is sent to the game object named in Init.
		assertTrue(UnityPlayer.sentMessages.contains("MnwAd CallFromNative_Log [MNW_ID]" + userId));

		// A second Init on the same view replaces its WebView instead of adding one, and it takes
		// frame 2's width of 300.
		view.Init("MnwAd", "1001", "2");
		host.settle();
		assertEquals(1, view.getChildCount());
		assertEquals(300, view.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void setEnvironmentChoosesSettingsHost() throws Exception
	{
		MnwViewUnity view = new MnwViewUnity();
		view.SetEnvironment(1);
		// After 1, setting 7 still leaves the settings request on the test host, while setting 0
		// below moves it to the production host. Index 0 is the first request, sent for SetMbid.
		view.SetEnvironment(7);
		view.SetMbid("mb");
		host.settle();
		assertTrue(host.adNetwork.requests.get(0).startsWith("test.ads.example/html/addef.jsonp"));

		// Cleared so that index 0 is the second view's first request.
		host.adNetwork.requests.clear();
		view = new MnwViewUnity();
		view.SetEnvironment(1);
		view.SetEnvironment(0);
		view.SetMbid("mb");
		host.settle();
		assertTrue(host.adNetwork.requests.get(0).startsWith("prod.ads.example/html/addef.jsonp"));
	}

	@Test
	public void setMbidSendsUserIdAndMbid() throws Exception
	{
		new MnwViewUnity().SetMbid("mb-7");
		host.settle();
		// The query carries the id the SDK saved, so that id exists before this request is sent.
		assertTrue(requested("ad.ads.example/ad/SetMbid?userid=" + keptUserId() + "&mbid=mb-7"));
	}

	@Test
	public void conversionSendsUserIdSiteAndConversionId() throws Exception
	{
		shownAd("1").Conversion("cv-3");
		host.settle();
		assertTrue(requested("ad.ads.example/ad/AdConversion?userid=" + keptUserId() + "&siteid=1001&cvid=cv-3"));
	}

	@Test
	public void setViewScaleResizesShownAd() throws Exception
	{
		MnwViewUnity view = shownAd("2");
		// Scale multiplies frame 2's 300x250, so 2 gives 600x500. The resize is immediate and
		// needs no settle.
		view.SetViewScale(2f);
		assertEquals(600, view.getChildAt(0).getLayoutParams().width);
		assertEquals(500, view.getChildAt(0).getLayoutParams().height);
	}

	@Test
	public void setPositionSetsTopLeftMargins() throws Exception
	{
		MnwViewUnity view = shownAd("1");
		view.SetPosition(30, 40);
		// The position goes into the margins of the view's own FrameLayout params, not the
		// WebView's.
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(30, param.leftMargin);
		assertEquals(40, param.topMargin);
	}

	@Test
	public void setVisibilityHidesAndShowsAd() throws Exception
	{
		MnwViewUnity view = shownAd("1");
		view.SetVisibility(false);
		// Hiding sets GONE on the WebView child, not INVISIBLE.
		assertEquals(View.GONE, view.getChildAt(0).getVisibility());
		view.SetVisibility(true);
		assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
	}

	@Test
	public void destroyRemovesWebViewTwiceHarmlessly() throws Exception
	{
		MnwViewUnity view = shownAd("1");
		view.Destroy();
		// The second Destroy finds no WebView and must not throw.
		view.Destroy();
		assertEquals(0, view.getChildCount());

		// destroyed while the ad loads
		view = new MnwViewUnity();
		view.Init("MnwAd", "1001", "1");
		// Destroy comes before the answers arrive, and the later answers must still add no
		// WebView.
		view.Destroy();
		host.settle();
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void urlOpenedByAdReachesUnity() throws Exception
	{
		WebView webView = (WebView) shownAd("1").getChildAt(0);
		// True means the WebView does not load the URL itself. The URL is passed to Unity instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mnw://open/shop"));
		assertTrue(UnityPlayer.sentMessages.contains("MnwAd CallFromNative_OpenedUrlScheme mnw://open/shop"));
	}

	@Test
	public void initWithoutSiteFrameOrKnownFrameShowsNoAd() throws Exception
	{
		MnwViewUnity noSite = new MnwViewUnity();
		noSite.Init("MnwAd", null, "1");
		MnwViewUnity emptySite = new MnwViewUnity();
		emptySite.Init("MnwAd", "", "1");
		host.settle();
		assertNull(noSite.getParent());
		assertNull(emptySite.getParent());
		// A null or empty site id sends no request and never attaches the view.
		assertTrue(host.adNetwork.requests.isEmpty());

		// With an empty frame the view is attached and a page view is sent, but the frame is never
		// requested, so there is no WebView.
		MnwViewUnity noFrame = shownAd("");
		assertNotNull(noFrame.getParent());
		assertTrue(requested("/ad/AdPageView"));
		assertFalse(requested("/info/siteframe/"));
		assertEquals(0, noFrame.getChildCount());

		// Frame 9 is not in the server's frames file, so it gets a 404 and no WebView is made.
		MnwViewUnity unknownFrame = shownAd("9");
		assertTrue(requested("/info/siteframe/1001/9.jsonp"));
		assertEquals(0, unknownFrame.getChildCount());
	}

	@Test
	public void answersWithoutJsonShowNoAd() throws Exception
	{
		// An override in bodies replaces the server's answer for that path.
		host.adNetwork.bodies.put("/html/addef.jsonp", "");
		assertEquals(0, shownAd("1").getChildCount());
		host.adNetwork.bodies.clear();
		host.adNetwork.bodies.put("/ad/AdAppInit", "<html>busy</html>");
		assertEquals(0, shownAd("1").getChildCount());
		// The AdAppInit override is still in place, and the frame is still requested, but a call
		// with no JSON inside gives no size.
		host.adNetwork.bodies.put("/info/siteframe/1001/1.jsonp", "siteframe()");
		assertEquals(0, shownAd("1").getChildCount());
		assertTrue(requested("/info/siteframe/1001/1.jsonp"));
	}

	@Test
	public void userIdIsKeptAndAskedAtMostHourly() throws Exception
	{
		MnwXml mnwXml = new MnwXml(host.activity);
		MnwXml.UserXml userXml = mnwXml.newUserXml();
		userXml._mnwId = "kept-1";
		mnwXml.saveUserXml(userXml);
		WebView webView = (WebView) shownAd("1").getChildAt(0);
		// A saved id is used as is, with no AdAppInit request.
		assertFalse(requested("/ad/AdAppInit"));
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("&userid=kept-1"));

		// none kept, asked just now: not asked again
		userXml._mnwId = "";
		// An empty id with a request time of now means the SDK does not ask again within the hour.
		userXml._mnwidRequestDate = Calendar.getInstance();
		mnwXml.saveUserXml(userXml);
		shownAd("1");
		assertFalse(requested("/ad/AdAppInit"));

		// none kept, last asked over an hour ago
		userXml._mnwidRequestDate.add(Calendar.HOUR, -2);
		mnwXml.saveUserXml(userXml);
		shownAd("1");
		assertTrue(requested("/ad/AdAppInit"));
	}
}
