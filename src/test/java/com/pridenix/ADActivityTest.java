/*
 * Robolectric tests that drive ADActivity through intents built by view() and started with
 * start(), then inspect its layout through container(), bar() and page(). In that layout the
 * content view's first child is a container whose child 0 is the title bar and child 1 the page,
 * either a WebView or an offline prompt TextView. Connectivity is toggled through the shadow
 * ConnectivityManager, and the network info captured at construction is reused to go back online.
 * Log checks read Robolectric's captured entries for the ADActivity tag, and downloads are read
 * back as the last broadcast the application sent.
 */
package com.pridenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ADActivityTest
{
	private static final String URL="https://example.com/ad";
	private static final String HTML="<p>ad</p>";
	private final Application mApp=RuntimeEnvironment.getApplication();
	private final ConnectivityManager mConnectivity=(ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Captured once per test instance, before any test sets it to null, so a test can restore it
	 * after simulating an offline state.
	 */
	private final NetworkInfo mMobile=mConnectivity.getActiveNetworkInfo();

	@Test
	public void opensAnAddressOrInlineHtmlUnderTheTitleBar()
	{
		ADActivity activity=start(view(URL)).get();
		WebView web=(WebView)page(activity);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// The page sits below the title bar: its top margin equals the bar's layout height.
		assertEquals(bar(activity).getLayoutParams().height, ((FrameLayout.LayoutParams)web.getLayoutParams()).topMargin);
		// A url extra holding HTML instead of an address is expected to go through loadData, not
		// loadUrl.
		assertEquals(HTML, shadowOf((WebView)page(start(view(HTML)).get())).getLastLoadData().data);
	}

	@Test
	public void noUrlOrAnotherActionLoadsNothingAndLogsAnError()
	{
		// One child means the container holds only the title bar, so no page view was added for a
		// null url or for a non-VIEW action.
		assertEquals(1, container(start(view(null)).get()).getChildCount());
		assertEquals(1, container(start(view(URL).setAction(Intent.ACTION_MAIN)).get()).getChildCount());
		assertTrue(logged(Log.ERROR, "url is null"));
		assertTrue(logged(Log.ERROR, "action not ACTION_VIEW"));
	}

	@Test
	public void offlinePromptLoadsThePageWhenTappedOnceConnected()
	{
		// Offline before start, so the activity shows a prompt TextView where the page would be.
		shadowOf(mConnectivity).setActiveNetworkInfo(null);
		ADActivity activity=start(view(URL)).get();
		TextView prompt=(TextView)page(activity);
		assertEquals("Current network unavailable!", prompt.getText().toString());
		// A tap while still offline keeps the same prompt view in place.
		prompt.performClick();
		assertSame(prompt, page(activity));
		shadowOf(mConnectivity).setActiveNetworkInfo(mMobile);
		// Once a network is back, a tap replaces the prompt with a WebView that loads the
		// requested address, and the container still has exactly two children.
		prompt.performClick();
		assertEquals(2, container(activity).getChildCount());
		assertEquals(URL, shadowOf((WebView)page(activity)).getLastLoadedUrl());
	}

	/**
	 * Runs under the zh locale qualifier to check the localized prompt texts.
	 */
	@Test
	@Config(qualifiers="zh")
	public void connectivityBroadcastAsksForATapWhenPausedAndLoadsWhenResumed()
	{
		shadowOf(mConnectivity).setActiveNetworkInfo(null);
		ActivityController<ADActivity> controller=start(view(URL));
		TextView prompt=(TextView)page(controller.get());
		assertEquals("当前网络不可用！", prompt.getText().toString());
		shadowOf(mConnectivity).setActiveNetworkInfo(mMobile);
		// While paused, a connectivity broadcast only changes the prompt's text and loads nothing.
		controller.pause();
		connectivityChanged();
		assertEquals("点击刷新", prompt.getText().toString());
		// After resume, the same broadcast loads the page into a WebView.
		controller.resume();
		connectivityChanged();
		assertEquals(URL, shadowOf((WebView)page(controller.get())).getLastLoadedUrl());
		controller.pause().stop().destroy();
		// After destroy no receivers remain registered, so the connectivity receiver has been
		// unregistered by then.
		assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void titleBarShowsItsPicturesAndGoesBackAndRefreshes() throws Exception
	{
		ADActivity activity=start(view(URL)).get();
		ViewGroup bar=bar(activity);
		// The pictures may be set asynchronously. Each of the three ImageViews is polled up to 500
		// rounds of 10 ms (about 5 seconds), idling the main looper each round so posted results
		// are applied.
		for(int i=0; i<3; i++)
		{
			for(int wait=0; wait<500 && ((ImageView)bar.getChildAt(i)).getDrawable()==null; wait++)
			{
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull(((ImageView)bar.getChildAt(i)).getDrawable());
		}
		WebView web=(WebView)page(activity);
		shadowOf(web).setCanGoBack(true);
		// Child 0 is back and child 2 is refresh. With history available, back goes back once in
		// the page instead of finishing the activity.
		bar.getChildAt(0).performClick();
		bar.getChildAt(2).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackInHistoryElseCloses()
	{
		ADActivity activity=start(view(URL)).get();
		WebView web=(WebView)page(activity);
		shadowOf(web).setCanGoBack(true);
		// onKeyDown returns true when it consumed the back key by going back in the page history.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(web).setCanGoBack(false);
		// With no history left, the back key finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeStartsTheCloseIntentThenFinishesAndEndsOnlyAnotherProcess()
	{
		Uri home=Uri.parse("caller://home");
		// The close intent travels as a string made by Intent.toUri(0). It is expected to be
		// parsed and started when the close button, bar child 1, is tapped.
		ADActivity activity=start(view(URL).putExtra(Util.KEY_DETAIL_CLOSE_INTENT, new Intent(Intent.ACTION_VIEW, home).toUri(0))).get();
		bar(activity).getChildAt(1).performClick();
		assertEquals(home, shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
		// In the default process, finishing does not kill the app's own process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// Fakes a running process with the ":ad" suffix under this pid, so the next activity to
		// finish sees itself in that separate process and is expected to kill it.
		ActivityManager.RunningAppProcessInfo other=new ActivityManager.RunningAppProcessInfo("com.pridenix:ad", Process.myPid(), null);
		shadowOf((ActivityManager)mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
		start(view(URL)).get().finish();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void httpLinksStayAndOtherLinksStartOnlyWhenAnActivityResolvesThem()
	{
		ADActivity activity=start(view(URL)).get();
		WebView web=(WebView)page(activity);
		WebViewClient client=shadowOf(web).getWebViewClient();
		String deeplink="intent://details#Intent;scheme=market;end";
		// Returning false lets the WebView load http and https links itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
		// The intent link is claimed (true) even when nothing can open it, but then no launch
		// message is logged.
		assertTrue(client.shouldOverrideUrlLoading(web, deeplink));
		assertFalse(logged(Log.INFO, "deeplink to launch apk"));
		ResolveInfo store=new ResolveInfo();
		store.activityInfo=new ActivityInfo();
		store.activityInfo.packageName="com.store";
		store.activityInfo.name="com.store.Details";
		// Registers an activity for a VIEW of the market details data with the BROWSABLE category,
		// which the parsed link must match for the second attempt to start it.
		Intent resolved=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details")).addCategory(Intent.CATEGORY_BROWSABLE);
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(resolved, store);
		assertTrue(client.shouldOverrideUrlLoading(web, deeplink));
		assertTrue(logged(Log.INFO, "deeplink to launch apk ok"));
	}

	@Test
	public void downloadsGoOutOnTheChannelOfTheExtraElseTheBundleElseTheDefault()
	{
		Bundle data=new Bundle();
		data.putString(Util.KEY_CHANNEL, "bundled");
		// Channel precedence: the channel extra beats the bundle's channel, which beats
		// Util.CHANNEL. Each case builds the action as "com." + channel + ".DOWNLOAD".
		assertEquals("com.given.DOWNLOAD", download(view(URL).putExtra(Util.KEY_CHANNEL, "given").putExtra(Util.KEY_BUNDLE_DATA, data)).getAction());
		Intent sent=download(view(URL).putExtra(Util.KEY_BUNDLE_DATA, data));
		assertEquals("com.bundled.DOWNLOAD", sent.getAction());
		// The broadcast also carries the download address and passes the caller's bundle along.
		assertEquals("https://example.com/app.apk", sent.getStringExtra(Util.KEY_URL));
		assertEquals("bundled", sent.getBundleExtra(Util.KEY_BUNDLE_DATA).getString(Util.KEY_CHANNEL));
		assertEquals("com.pridenix.DOWNLOAD", download(view(URL)).getAction());
	}

	@Test
	public void aNewIntentLoadsItsUrlElseReloadsTheCurrentPage()
	{
		ActivityController<ADActivity> controller=start(view(URL));
		WebView web=(WebView)page(controller.get());
		// A new intent with a url clears the history and loads that address into the same WebView.
		controller.newIntent(view("https://example.com/second"));
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		assertEquals("https://example.com/second", shadowOf(web).getLastLoadedUrl());
		// Puts another page in the view so the next check shows that a url-less intent loads the
		// remembered address again rather than leaving the current page.
		web.loadUrl("about:blank");
		controller.newIntent(view(null));
		assertEquals("https://example.com/second", shadowOf(web).getLastLoadedUrl());
		shadowOf(mConnectivity).setActiveNetworkInfo(null);
		ActivityController<ADActivity> offline=start(view(URL));
		// A url arriving while offline is remembered, and the tap once online loads it instead of
		// the first url.
		offline.newIntent(view("https://example.com/second"));
		shadowOf(mConnectivity).setActiveNetworkInfo(mMobile);
		page(offline.get()).performClick();
		assertEquals("https://example.com/second", shadowOf((WebView)page(offline.get())).getLastLoadedUrl());
	}

	@Test
	public void pageViewSettingsAndLifecycle()
	{
		ActivityController<ADActivity> controller=start(view(URL));
		WebView web=(WebView)page(controller.get());
		WebSettings settings=web.getSettings();
		// Expects JavaScript, DOM storage and cookies to be enabled, and mixed HTTP content inside
		// HTTPS pages to be refused.
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
		List<Boolean> granted=new ArrayList<>();
		GeolocationPermissions.Callback callback=(origin, allow, retain) -> granted.add(allow);
		WebChromeClient chrome=shadowOf(web).getWebChromeClient();
		// Geolocation prompts go through an AlertDialog. The callback is not called until a button
		// is tapped: positive grants and negative denies.
		chrome.onGeolocationPermissionsShowPrompt(URL, callback);
		assertTrue(granted.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		chrome.onGeolocationPermissionsShowPrompt(URL, callback);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true, false), granted);
		WebViewClient client=shadowOf(web).getWebViewClient();
		// Network images are blocked while a page loads and unblocked when it finishes.
		client.onPageStarted(web, URL, null);
		assertTrue(settings.getBlockNetworkImage());
		client.onPageFinished(web, URL);
		assertFalse(settings.getBlockNetworkImage());
		assertTrue(shadowOf(web).wasOnResumeCalled());
		controller.pause();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		controller.stop().destroy();
		// The WebView's destroy may be posted for later, so the looper is advanced a minute before
		// checking it.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void ayncLoadBitmapsReportsEachPictureOrItsFailureOffTheMainThread() throws Exception
	{
		final Map<String, Object> results=new ConcurrentHashMap<>();
		// Two names are requested, one present in the assets and one not, so each callback counts
		// the latch down once.
		final CountDownLatch done=new CountDownLatch(2);
		PRIDENIX.ayncLoadBitmaps(mApp, new String[]{Util.KEY_PNG_CLOSE, "missing.png"}, new PRIDENIX.AyncLoadBitmapCallback()
		{
			@Override
			public void onBitmapLoadSuccess(String picName, Bitmap bmp)
			{
				results.put(picName, bmp);
				// Records the callback's thread so it can be compared with the main looper's
				// thread.
				results.put("thread", Thread.currentThread());
				done.countDown();
			}
			@Override
			public void onBitmapLoadFailed(String picName, String msg)
			{
				results.put(picName, msg);
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(results.get(Util.KEY_PNG_CLOSE) instanceof Bitmap);
		assertTrue(results.get("missing.png") instanceof String);
		assertNotSame(Looper.getMainLooper().getThread(), results.get("thread"));
	}

	private static Intent view(String url)
	{
		// Every test intent uses ACTION_VIEW. A null url still puts the key, with a null value.
		return new Intent(Intent.ACTION_VIEW).putExtra(Util.KEY_URL, url);
	}

	private static ActivityController<ADActivity> start(Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible, so the returned activity is
		// ready to inspect.
		return Robolectric.buildActivity(ADActivity.class, intent).setup();
	}

	private static ViewGroup container(ADActivity activity)
	{
		return (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ViewGroup bar(ADActivity activity)
	{
		return (ViewGroup)container(activity).getChildAt(0);
	}

	private static View page(ADActivity activity)
	{
		return container(activity).getChildAt(1);
	}

	/**
	 * Scans the ADActivity tag's captured entries for a matching level and a message containing
	 * the text.
	 */
	private static boolean logged(int type, String text)
	{
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADActivity"))
		{
			if(item.type==type && item.msg.contains(text))
			{
				return true;
			}
		}
		return false;
	}

	private void connectivityChanged()
	{
		// Idling the main looper delivers the broadcast to registered receivers before the next
		// assertion.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent download(Intent intent)
	{
		// Fires the page's download listener with an APK download. It returns the most recent
		// broadcast the application sent, taken to be the activity's download broadcast.
		shadowOf((WebView)page(start(intent).get())).getDownloadListener().onDownloadStart("https://example.com/app.apk", "agent", "", "application/vnd.android.package-archive", 1);
		List<Intent> sent=shadowOf(mApp).getBroadcastIntents();
		return sent.get(sent.size()-1);
	}
}
