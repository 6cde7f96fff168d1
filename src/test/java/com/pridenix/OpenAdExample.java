/*
 * Builds a VIEW intent from the url, channel and close system properties, where an unset property
 * puts a null extra. It then starts ADActivity under Robolectric and prints what is shown. After a
 * one-second wait and a main looper idle for the title bar pictures, it reports each of the three
 * bar icons. Last, it reports whether the page is a WebView with an address or inline HTML, the
 * offline prompt, or nothing.
 */
package com.pridenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// The start: does a calling app's part and opens ADActivity, then prints what the screen shows.
// mvn -B -q test -Dtest=OpenAdExample -Durl=https://example.com/ [-Dchannel=NAME] [-Dclose=INTENT_URI]
@RunWith(RobolectricTestRunner.class)
public class OpenAdExample
{
	@Test
	public void open() throws Exception
	{
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.putExtra(Util.KEY_URL, System.getProperty("url"));
		intent.putExtra(Util.KEY_CHANNEL, System.getProperty("channel"));
		intent.putExtra(Util.KEY_DETAIL_CLOSE_INTENT, System.getProperty("close"));
		ADActivity activity=Robolectric.buildActivity(ADActivity.class, intent).setup().get();
		// A single fixed wait without polling, so a picture that has not arrived by then is
		// printed as "no picture".
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup container=(ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup bar=(ViewGroup)container.getChildAt(0);
		String[] icons={"back", "close", "refresh"};
		for(int i=0; i<icons.length; i++)
		{
			boolean shown=((ImageView)bar.getChildAt(i)).getDrawable()!=null;
			System.out.println("title bar " + icons[i] + " icon: " + (shown ? "picture shown" : "no picture"));
		}
		View page=container.getChildAt(1);
		if(page instanceof WebView)
		{
			ShadowWebView web=shadowOf((WebView)page);
			System.out.println(web.getLastLoadedUrl()!=null ? "page loaded: " + web.getLastLoadedUrl() : "inline HTML loaded: " + web.getLastLoadData().data);
		}
		else if(page instanceof TextView)
		{
			System.out.println("prompt: " + ((TextView)page).getText());
		}
		else
		{
			System.out.println("no page loaded (see the url)");
		}
	}
}
