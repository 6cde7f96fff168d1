/*
 * Shows a web page, or inline HTML passed by a view intent, in a full-screen WebView below a
 * custom title bar with back, close and refresh icons. onCreate reads the URL, close intent, data
 * bundle and channel from the intent. If a mobile or Wi-Fi network is up, it builds the
 * ContentWebView at once; otherwise it shows a state text and waits for a tap or a connectivity
 * broadcast to build it. mUrl, mContentWebView, mStateTextView and mIsResumed are shared by these
 * paths, the title bar and the lifecycle callbacks. Non-http links from the page are launched as
 * intents, and downloads are handed off by broadcast.
 */
package com.pridenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Owns one page view at most; every handler that touches it checks mContentWebView for null first,
 * because it does not exist while offline.
 */
public class ADActivity extends Activity
{
	private static final String TAG = "ADActivity";
	////////////////////////////////////////////////////
	// VARIABLES																	//
	////////////////////////////////////////////////////
	private FrameLayout mContainer=null;
	/**
	 * Placeholder shown in place of the page while offline; it becomes null once a retry builds
	 * the page view.
	 */
	private StateTextView mStateTextView=null;
	private TitleBar mTitleBar=null;
	/**
	 * Stays null until a network is available; the activity creates it in onCreate or in one of
	 * the two retry paths.
	 */
	private WebView mContentWebView=null;
	/**
	 * mUrl is either a URL starting with "http" or an HTML string for loadData; mCloseIntent is an
	 * intent URI started on close; mChannel forms the download broadcast action.
	 */
	private String mUrl=null, mCloseIntent=null, mChannel=null;
	/**
	 * Registered only on the offline path in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mNetworkStateReceiver=null;
	
	/**
	 * True between onResume and onPause or onStop; both retry paths build the page only while it
	 * is true.
	 */
	private boolean mIsResumed=false;
	/**
	 * Extra bundle from the launch intent, used as a second source for the channel and forwarded
	 * unchanged with download broadcasts.
	 */
	private Bundle mData=null;
	
	/**
	 * Each prompt pair is chosen by locale: the first text when the language is "zh", the English
	 * one otherwise.
	 */
	private static final String NET_INVALIDE_PROMPT_CN="当前网络不可用！";
	private static final String NET_INVALIDE_PROMPT_EN="Current network unavailable!";
	private static final String CLICK_TO_FRESH_PROMPT_CN="点击刷新";
	private static final String CLICK_TO_FRESH_PROMPT_EN="Click to refresh";
	private static final String LOCATION_PROMPT_CN="该网页请求使用您的位置信息";
	private static final String LOCATION_PROMPT_EN="This page asks to use your location";
	
	////////////////////////////////////////////////////
	// PUBLIC METHODS																//
	////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.d(TAG, "onCreate() start");
		try
		{
		    final Intent intent = getIntent();
		    // The title bar sits at the top of a white FrameLayout; every later child gets a
		    // topMargin equal to the bar height so it starts below it.
		    mContainer=new FrameLayout(this);
		    mContainer.setBackgroundColor(Color.WHITE);
		    setContentView(mContainer);
		    mTitleBar=new TitleBar(this);
		    final int titlebarheight=mTitleBar.getTitleBarHeight();
		    mContainer.addView(mTitleBar, FrameLayout.LayoutParams.MATCH_PARENT, titlebarheight);
		    final String action = intent.getAction();
		    // Only a view action carries content; any other launch leaves just the title bar on
		    // screen.
		    if(action!=null && action.equals(Intent.ACTION_VIEW)) 
		    {
		    	final String url=intent.getStringExtra(Util.KEY_URL);
		    	mCloseIntent=intent.getStringExtra(Util.KEY_DETAIL_CLOSE_INTENT);
		    	mData=intent.getBundleExtra(Util.KEY_BUNDLE_DATA);
		    	try
		    	{
		    		// The channel falls back from the intent extra to the data bundle and then to
		    		// Util.CHANNEL; a null mData throws inside this try and also ends at
		    		// Util.CHANNEL.
		    		mChannel=intent.getStringExtra(Util.KEY_CHANNEL);
		    		if(mChannel==null || mChannel.isEmpty())
		    		{
		    			mChannel=mData.getString(Util.KEY_CHANNEL);
		    			if(mChannel==null || mChannel.isEmpty())
		    			{
		    				mChannel=Util.CHANNEL;
		    			}
		    		}
		    	}
		    	catch(Throwable e)
		    	{
		    		mChannel=Util.CHANNEL;
		    	}
		    	
		    	// A missing or empty URL only logs an error, leaving the title bar alone on
		    	// screen.
		    	if(url!=null && url.length()>0)
		    	{
		    		mUrl=url;
			    	if(isConnected(this))
			    	{
			    		// All three construction sites pass true for hardware acceleration and
			    		// true for image blocking.
			    		mContentWebView=new ContentWebView(this, true, true);
				        if(mUrl.startsWith("http"))
				        {
				        	mContentWebView.loadUrl(mUrl);
				        }
				        else
				        {
				        	mContentWebView.loadData(mUrl, "text/html; charset=UTF-8", null);
				        }
				        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				        lp.topMargin=titlebarheight;
				        mContainer.addView(mContentWebView, lp);
			    	}
			    	else
			    	{
			    		// Offline: show the localized prompt and offer two ways to retry, a tap on
			    		// the text and a connectivity broadcast.
			    		mStateTextView=new StateTextView(this);
			    		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			    		lp.topMargin=titlebarheight;
		    			mContainer.addView(mStateTextView, lp);
		    			String text=NET_INVALIDE_PROMPT_CN;
		    			if(!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh"))
		    			{
		    				text=NET_INVALIDE_PROMPT_EN;
		    			}
		    			mStateTextView.setText(text);
		    			mStateTextView.setOnClickListener(new View.OnClickListener()
	    				{
	    					@Override
	    					public void onClick(View v)
	    					{
	    						// A tap builds the page only if none exists yet, the network is up
	    						// and the activity is resumed; it then removes the placeholder so
	    						// it cannot be tapped again.
	    						if(mUrl!=null && mContentWebView==null && isConnected(ADActivity.this) && mIsResumed)
				    			{
				    				mContentWebView=new ContentWebView(ADActivity.this, true, true);
								    if(mUrl.startsWith("http"))
								    {
								    	mContentWebView.loadUrl(mUrl);
								    }
								    else
								    {
								    	mContentWebView.loadData(mUrl, "text/html; charset=UTF-8", null);
								    }
								    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
								    lp.topMargin=titlebarheight;
								    mContainer.addView(mContentWebView, lp);
								    if(mStateTextView!=null)
								    {
								    	mContainer.removeView(mStateTextView);
								    	mStateTextView=null;
								    }
				    			}
	    					}
	    				});
		    			if(mNetworkStateReceiver==null)
		    			{
	    			        // Connectivity broadcasts arrive on every change; the null check on
	    			        // mContentWebView ensures the page is built at most once.
	    			        mNetworkStateReceiver=new BroadcastReceiver()
	    					{
	    						@Override
	    						public void onReceive(Context context, Intent intent)
	    						{
	    			    			if(mUrl!=null && mContentWebView==null && isConnected(ADActivity.this))
	    			    			{
	    			    				if(mIsResumed)
	    			    				{
	    			    					mContentWebView=new ContentWebView(ADActivity.this, true, true);
	    			    				    if(mUrl.startsWith("http"))
	    			    				    {
	    			    				    	mContentWebView.loadUrl(mUrl);
	    			    				    }
	    			    				    else
	    			    				    {
	    			    				    	mContentWebView.loadData(mUrl, "text/html; charset=UTF-8", null);
	    			    				    }
	    			    				    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	    			    				    lp.topMargin=titlebarheight;
	    			    				    mContainer.addView(mContentWebView, lp);
	    			    				    if(mStateTextView!=null)
	    			    				    {
	    			    				    	mContainer.removeView(mStateTextView);
	    			    				    	mStateTextView=null;
	    			    				    }
	    			    				}
	    			    				else if(mStateTextView!=null)
	    			    				{
	    			    					String text=CLICK_TO_FRESH_PROMPT_CN;
	    	    			    			if(!context.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh"))
	    	    			    			{
	    	    			    				text=CLICK_TO_FRESH_PROMPT_EN;
	    	    			    			}
	    			    					mStateTextView.setText(text);
	    			    				}
	    			    			}
	    						}
	    					};
	    					// If registration throws, the error is swallowed and tapping remains
	    					// the only retry.
	    					IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	    					try
	    					{
	    						registerReceiver(mNetworkStateReceiver,filter);
	    					}
	    					catch(Throwable e)
	    					{
	    					}
			    		}
			    	}
			    	Util.d(TAG, "onCreate(), load url:"+url);
		    	}
		    	else
		    	{
		    		Util.e(TAG, "onCreate(), url is null");
		    	}
		    }
		    else
		    {
		    	Util.e(TAG, "onCreate(), action not ACTION_VIEW");
		    }
		}
		catch(Throwable e)
		{
			// Any failure during setup closes the activity through the same path as the close
			// icon.
			e.printStackTrace();
			finishCurActivity();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Util.d(TAG, "onNewIntent() start");
		// A new non-empty URL replaces mUrl; an empty one keeps the old URL, which is then loaded
		// again.
		final String url=intent.getStringExtra(Util.KEY_URL);
		if(url!=null && url.length()>0)
		{
			mUrl=url;
		}
		// Without a page view, the new URL is only stored, and the offline retries load it later.
		if(mContentWebView!=null)
		{
		    // History is cleared first, so back navigation does not return to the previous
		    // content.
		    mContentWebView.clearHistory();
	        if(mUrl.startsWith("http"))
	        {
	        	mContentWebView.loadUrl(mUrl);
	        }
	        else
	        {
	        	mContentWebView.loadData(mUrl, "text/html; charset=UTF-8", null);
	        }
	        Util.d(TAG, "onNewIntent(), load url:"+url);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mIsResumed=true;
		// Forwards the lifecycle to the page view so it resumes what onPause paused.
		if(mContentWebView!=null)
		{
			mContentWebView.onResume();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mIsResumed=false;
		if(mContentWebView!=null)
		{
			mContentWebView.onPause();
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// onStop clears the flag as well, so a connectivity broadcast arriving while stopped only
		// changes the prompt.
		mIsResumed=false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(mContentWebView!=null)
		{
			try
			{
				// The page is stopped, its cache is cleared and it is hidden right away, but
				// destroy is deferred on the main looper.
				mContentWebView.getSettings().setBuiltInZoomControls(true);
		    	mContentWebView.stopLoading();
		    	mContentWebView.clearCache(true);
		    	mContentWebView.setVisibility(View.GONE);
		    	// The delay is the zoom controls timeout plus 50 ms; for example, a 3000 ms
		    	// timeout gives 3050 ms.
		    	long delayTime=ViewConfiguration.getZoomControlsTimeout();
		    	new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
		    			try
		    			{
		    				// The delayed task also removes every child of the container and nulls
		    				// the field; any error is only printed.
		    				mContentWebView.destroy();
				    		mContainer.removeAllViews();
				    		mContentWebView=null;
		    			}
		    			catch(Throwable e)
		    			{
		    				e.printStackTrace();
		    			}
		    		}
		    	}, delayTime+50);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			// The receiver exists only after the offline path, so the null check skips
			// unregistering otherwise; errors from unregistering are swallowed.
			if(mNetworkStateReceiver!=null)
			{
				unregisterReceiver(mNetworkStateReceiver);
				mNetworkStateReceiver=null;
			}
		}
		catch(Throwable e)
		{
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed whenever a page view exists: it steps back in history or closes;
		// without one, the default back handling runs.
		if(mContentWebView!=null && keyCode==KeyEvent.KEYCODE_BACK)
		{
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	////////////////////////////////////////////////////
	// PRIVATE METHODS															//
	////////////////////////////////////////////////////
	@SuppressLint("SetJavaScriptEnabled")
	private class ContentWebView extends WebView
	{
		/**
		 * Inside ContentWebView this field hides the activity's mUrl, so a bare mUrl here refers
		 * to this one.
		 */
		protected String mUrl=null;
		/**
		 * When set, the next finished page clears the history and resets the flag.
		 */
		protected boolean mClearHistory=false;
		/**
		 * When non-null, onDraw paints this bitmap centred on white instead of the page.
		 */
		protected Bitmap mStateBitmap=null;
		/**
		 * Progress from 0 to 100 comes from the chrome client; the bar is drawn only while it is
		 * below 100.
		 */
		protected int mProgress=0;
		protected float mProgressHeight=0.0f;
		protected Paint mProgressPaint=null;
		protected boolean mBlockImage=false;

		@SuppressWarnings("deprecation")
		public ContentWebView(Context context, boolean hardwareAcc, boolean blockImage)
		{
			super(context);
			initWebViewSetting();
			initCookie();
			initWebViewClient();
			initWebChromeClient();
			mUrl="";
			// Bar height scales with screen width at 2 px per 360 px, so a 1080 px wide screen
			// gives 6 px.
			mProgressHeight=(2*getResources().getDisplayMetrics().widthPixels)/360.f;
			mProgressPaint=new Paint();
			mProgressPaint.setColor(Color.parseColor("#fff45600"));
			// Software layering is used only when hardware acceleration is declined.
			if(!hardwareAcc)
			{
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			mBlockImage=blockImage;
			setDownloadListener(mDownloadListener);
		}
		
		/**
		 * Enables cookies, including for file URLs; on Lollipop and later it also turns on
		 * third-party cookies for this view through reflection, ignoring a failed lookup or call.
		 */
		protected void initCookie()
		{
			CookieManager.setAcceptFileSchemeCookies(true);
			CookieManager.getInstance().setAcceptCookie(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	        {
				try
				{
					Method mtd = CookieManager.getInstance().getClass().getDeclaredMethod("setAcceptThirdPartyCookies", WebView.class, boolean.class);
		            mtd.setAccessible(true);
		            mtd.invoke(CookieManager.getInstance(), this, true);
				}
				catch(Throwable e)
				{
				}
	        }
		}

		@SuppressWarnings("deprecation")
		protected void initWebViewSetting()
		{
			// Applied once in the constructor before any load; databases and geolocation share the
			// app-private "databases" directory.
			WebSettings setting=getSettings();
			setting.setJavaScriptEnabled(true);
			setting.setJavaScriptCanOpenWindowsAutomatically(true);
			setting.setUseWideViewPort(true);
			setting.setLoadWithOverviewMode(true);
			setting.setSupportZoom(true);
			setting.setBuiltInZoomControls(true);
			setting.setCacheMode(WebSettings.LOAD_DEFAULT);
			setting.setDomStorageEnabled(true);
            setting.setAppCacheEnabled(true);
            String databasePath=getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
            setting.setDatabaseEnabled(true);
            setting.setDatabasePath(databasePath);
            setting.setGeolocationEnabled(true);
            setting.setGeolocationDatabasePath(databasePath);
            // The app cache is capped at 5 * 1024 * 1024 = 5,242,880 bytes; reaching the cap
            // clears the whole cache in onReachedMaxAppCacheSize.
            setting.setAppCacheMaxSize(5 * 1024 * 1024);
            String appCacheDir=getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
			setting.setAppCachePath(appCacheDir);
            setting.setAllowFileAccess(true);
            // Anything thrown by this setter is ignored, and setup continues with the remaining
            // settings.
            try
            {
            	setting.setAllowFileAccessFromFileURLs(true);
            }
            catch(Throwable e)
            {
            }
            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            setting.setSaveFormData(true);
            setting.setDefaultTextEncodingName("UTF-8");
            // On Lollipop and later, mixed content mode is set to never allow through reflection;
            // failures are ignored.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
            	try
            	{
					Method mtd = WebSettings.class.getDeclaredMethod("setMixedContentMode", int.class);
					mtd.setAccessible(true);
	                mtd.invoke(setting, WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            	}
            	catch(Throwable e)
            	{
            	}
            }
		}

		protected void initWebViewClient()
		{
			setWebViewClient(mWebViewClient);
		}
		
		protected void initWebChromeClient()
		{
			setWebChromeClient(new WebChromeClient()
			{
				// Stores the progress and invalidates so onDraw repaints the bar.
				public void onProgressChanged(WebView view, int newProgress)
				{
					mProgress=newProgress;
					invalidate();
				}
				@Deprecated
				public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater)
				{
	                clearCache(true);
				}
				@Override
				public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
				{
					String text=LOCATION_PROMPT_CN;
					if(!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh"))
					{
						text=LOCATION_PROMPT_EN;
					}
					DialogInterface.OnClickListener answer=new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							callback.invoke(origin, which==DialogInterface.BUTTON_POSITIVE, false);
						}
					};
					new AlertDialog.Builder(ADActivity.this).setTitle(origin).setMessage(text).setCancelable(false)
						.setPositiveButton(android.R.string.ok, answer).setNegativeButton(android.R.string.cancel, answer).show();
					super.onGeolocationPermissionsShowPrompt(origin, callback);
					Util.d(TAG, "onGeolocationPermissionsShowPrompt()");
				}
				@Override
				public void onGeolocationPermissionsHidePrompt()
				{
					super.onGeolocationPermissionsHidePrompt();
					Util.d(TAG, "onGeolocationPermissionsHidePrompt()");
				}
			});
		}
		
		@Override
		protected void onDetachedFromWindow()
		{
			try
			{
				// Whenever the view leaves the window, loading stops and history is dropped before
				// the superclass detaches it.
				stopLoading();
				clearHistory();
			}
			catch(Throwable e)
			{
			}
			super.onDetachedFromWindow();
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			// A state bitmap replaces all page drawing and is centred: a 200x200 bitmap on a
			// 1080x1920 view lands at (440, 860).
			if(mStateBitmap!=null)
			{
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(mStateBitmap, (getWidth()-mStateBitmap.getWidth())/2, (getHeight()-mStateBitmap.getHeight())/2, null);
				return;
			}
			super.onDraw(canvas);
			// The bar runs from the left edge in proportion to progress; width is multiplied
			// before the integer division, so 1080 px at 40 gives 432 px.
			if(mProgress!=100)
			{
				canvas.drawRect(0, 0, (getMeasuredWidth()*mProgress)/100, mProgressHeight, mProgressPaint);
			}
		}

		/**
		 * URLs starting with "http" return false so the WebView loads them itself; every other URL
		 * returns true and is never loaded in the page.
		 */
		protected boolean onOverrideUrlLoading(WebView view, String url)
		{
			if(url.startsWith("http"))
			{
				return false;
			}
			Util.i(TAG, "onOverrideUrlLoading(), deeplink=" + url);
	        try
	        {
	            // The URL is parsed as an intent URI, its component and selector are cleared and
	            // BROWSABLE is added, and it is started only if some activity resolves it; parse
	            // or launch errors are logged and the page stays where it is.
	            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
	            intent.addCategory(Intent.CATEGORY_BROWSABLE);
	            intent.setComponent(null);
	            intent.setSelector(null);
	            if (getPackageManager().resolveActivity(intent, 0) != null)
	            {
	                try
	                {
	                    // Request code -1 asks for no result; a false return is only logged.
	                    if (startActivityIfNeeded(intent, -1))
	                    {
	                        Util.i(TAG, "onOverrideUrlLoading(), deeplink to launch apk ok");
	                    }
	                    else
	                    {
	                        Util.i(TAG, "onOverrideUrlLoading(), deeplink to launch apk failed");
	                    }
	                }
	                catch(Throwable e)
	                {
	                    Util.e(TAG, "onOverrideUrlLoading() startActivity catch "+e.getMessage()+", url="+url);
	                	e.printStackTrace();
	                }
	            }
	        }
	        catch(Throwable e)
	        {
	            Util.e(TAG, "onOverrideUrlLoading() for "+url+" catch "+e.getMessage());
	            e.printStackTrace();
	        }
			return true;
		}
		
		protected void onPageStartedForContentWebView(WebView view, String url, Bitmap favicon)
		{
			// With image blocking on, network images stay blocked until onPageFinished, so the
			// page's other content shows before its images load.
			if(mBlockImage)
			{
				view.getSettings().setBlockNetworkImage(true);
			}
		}
		
		protected void onPageFinishedForContentWebView(WebView view, String url)
		{
			if(mBlockImage)
			{
				view.getSettings().setBlockNetworkImage(false);
			}
			if(mClearHistory)
			{
				view.clearHistory();
				mClearHistory=false;
			}
		}
		
		protected void onUpdateVisitedHistory(String url)
		{
		}
		
		/**
		 * Routes client callbacks to the overridable methods of the enclosing ContentWebView.
		 */
		private WebViewClient mWebViewClient=new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return onOverrideUrlLoading(view, url);
			}
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				onPageStartedForContentWebView(view, url, favicon);
			}
			
	        public void onPageFinished(WebView view, String url)
	        {
	        	onPageFinishedForContentWebView(view, url);
	        }
	        
	        // Returning true hands every key event to the host instead of the page, so Back
	        // reaches the activity's onKeyDown.
	        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	        {
	        	return true;
			}
	        
	        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	        {
	        	onUpdateVisitedHistory(url);
	        }
		};
		
		/**
		 * Passing null returns to normal page drawing.
		 */
		public void showStateBitmap(Bitmap bmp)
		{
			mStateBitmap=bmp;
			invalidate();
		}
		
		////////////////////////////////////////////////////
		// INTERNAL CLASSES														//
		////////////////////////////////////////////////////
		protected DownloadListener mDownloadListener=new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Util.i(TAG, "onDownloadStart(), url="+url);
				try
				{
					// Downloads are not performed here: the URL and mData go out in a broadcast
					// whose action is "com." plus mChannel plus Util.DOWNLOAD_ACTION, so channel
					// "abc" gives "com.abc" followed by that suffix; failures are only logged.
					final Intent intent=new Intent("com." + mChannel + Util.DOWNLOAD_ACTION);
					intent.putExtra(Util.KEY_URL, url);
					intent.putExtra(Util.KEY_BUNDLE_DATA, mData);
					getContext().sendBroadcast(intent);
					Util.i(TAG, "onDownloadStart(), send to download manager");
				}
				catch(Throwable e)
				{
					Util.e(TAG, "onDownloadStart() catch "+e.getMessage());
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Layout: back icon at the left, close icon one icon width to its right, refresh icon at the
	 * right edge, all vertically centred, with a thin line along the bottom.
	 */
	private class TitleBar extends FrameLayout
    {
    	private float mDensity=1.0f;
    	private int mIconWidth=0, mIconHeight=0, mLeftPadding=0, mRightPadding=0, mTitleHeight=0, mIconVPadding=0;
    	private ImageView mBackIcon=null, mCloseIcon=null, mRefrushIcon=null;
    	private int mLineColor=0x20000000;
    	private Paint mLinePaint=null;
    	private Handler mMainHandler=null;
    	public TitleBar(Context context)
        {
            super(context);
            mDensity=context.getResources().getDisplayMetrics().density;
            // Sizes are dp values scaled by density; at density 3 the bar is 126 px tall, icons
            // are 120 x 126 px, side padding is 24 px and vertical padding is 27 px.
            mTitleHeight=(int)(42*mDensity);
            mIconWidth=(int)(40*mDensity);
            mIconHeight=(int)(42*mDensity);
            mLeftPadding=(int)(8*mDensity);
            mRightPadding=(int)(8*mDensity);
            mIconVPadding=(int)(9*mDensity);
            setPadding(mLeftPadding, 0, mRightPadding, 0);
            mBackIcon=new ImageView(context);
            mBackIcon.setPadding(mLeftPadding, mIconVPadding, mRightPadding, mIconVPadding);
            mBackIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            mBackIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goBack();
				}
			});
            FrameLayout.LayoutParams lp1=new FrameLayout.LayoutParams(mIconWidth, mIconHeight);
            lp1.gravity=Gravity.CENTER_VERTICAL;
            addView(mBackIcon, lp1);
            mCloseIcon=new ImageView(context);
            mCloseIcon.setPadding(mLeftPadding, mIconVPadding, mRightPadding, mIconVPadding);
            mCloseIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            mCloseIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finishCurActivity();
				}
			});
            FrameLayout.LayoutParams lp3=new FrameLayout.LayoutParams(mIconWidth, mIconHeight);
            lp3.gravity=Gravity.CENTER_VERTICAL;
            lp3.leftMargin=mIconWidth;
            addView(mCloseIcon, lp3);
            mRefrushIcon=new ImageView(context);
            mRefrushIcon.setPadding(mLeftPadding, mIconVPadding, mRightPadding, mIconVPadding);
            mRefrushIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            mRefrushIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Refresh does nothing while offline because there is no page view yet.
					if(mContentWebView!=null)
					{
						mContentWebView.reload();
					}
				}
			});
            FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(mIconWidth, mIconHeight);
            lp2.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            addView(mRefrushIcon, lp2);
			mLinePaint=new Paint();
			mLinePaint.setColor(mLineColor);
			mLinePaint.setAntiAlias(true);
			// Icon bitmaps arrive through the loader callback; this handler is bound to the main
			// looper so setImageBitmap runs there, and a bad message object is caught and printed.
			mMainHandler=new Handler(getMainLooper())
	    	{
				@Override
				public void handleMessage(Message msg)
				{
					try
					{
						BmpUpdateData data=(BmpUpdateData)(msg.obj);
						data.mView.setImageBitmap(data.mBmp);
					}
					catch(Throwable e)
					{
						e.printStackTrace();
					}
				}
	    	};
	    	// The three requested names map to back, close and refresh; other names are ignored,
	    	// and a failed load leaves that icon without an image but still clickable.
	    	PRIDENIX.ayncLoadBitmaps(context, new String[]{Util.KEY_PNG_BACK, Util.KEY_PNG_CLOSE, Util.KEY_PNG_FRUSH}, new PRIDENIX.AyncLoadBitmapCallback()
			{
				@Override
				public void onBitmapLoadSuccess(String picName, Bitmap bmp)
				{
					Util.d(TAG, "onBitmapLoadSuccess(), picName="+picName);
					if(Util.KEY_PNG_BACK.equals(picName))
					{
						mMainHandler.sendMessage(mMainHandler.obtainMessage(0, new BmpUpdateData(mBackIcon, bmp)));
					}
					else if(Util.KEY_PNG_CLOSE.equals(picName))
					{
						mMainHandler.sendMessage(mMainHandler.obtainMessage(0, new BmpUpdateData(mCloseIcon, bmp)));
					}
					else if(Util.KEY_PNG_FRUSH.equals(picName))
					{
						mMainHandler.sendMessage(mMainHandler.obtainMessage(0, new BmpUpdateData(mRefrushIcon, bmp)));
					}
				}
				@Override
				public void onBitmapLoadFailed(String picName, String msg)
				{
					Util.d(TAG, "onBitmapLoadFailed(), picname="+picName + ",msg="+msg);
				}
			});
    	}
    	
    	public int getTitleBarHeight()
    	{
    		return mTitleHeight;
    	}
    	
    	@Override
    	protected void dispatchDraw(Canvas canvas)
    	{
    		super.dispatchDraw(canvas);
    		int width=getWidth(), height=getHeight();
    		// The divider is drawn after the children, on the last pixel row, in black with alpha
    		// 0x20 out of 0xFF.
    		canvas.drawLine(0, height-1, width, height-1, mLinePaint);
    	}
    }
    
    /**
     * Pairs a target icon with its bitmap for one handler message.
     */
    private class BmpUpdateData
	{
    	public ImageView mView;
    	public Bitmap mBmp;
    	
    	public BmpUpdateData(ImageView view, Bitmap bmp)
    	{
    		mView=view;
    		mBmp=bmp;
    	}
	}
    
    private class StateTextView extends TextView
    {
    	public StateTextView(Context context)
    	{
    		super(context);
    		// Translucent black 12sp text, centred in the area below the title bar.
    		setTextColor(0x89000000);
    		setTextSize(12);
    		setGravity(Gravity.CENTER);
    	}
    }
    
    /**
     * Shared by the back key and the back icon: it steps back in page history, or closes when
     * there is none, and does nothing without a page view.
     */
    private void goBack()
    {
		if(mContentWebView!=null)
		{
			if(mContentWebView.canGoBack())
			{
				mContentWebView.goBack();
			}
			else
			{
				finishCurActivity();
			}
		}
    }
    
    /**
     * Before finishing, starts mCloseIntent if set, parsed as an intent URI with no flags; a bad
     * URI or missing target is ignored and finish still runs.
     */
    private void finishCurActivity()
    {
    	if(mCloseIntent!=null && mCloseIntent.length()>0)
    	{
    		try
    		{
    			Intent intent=Intent.parseUri(mCloseIntent, 0);
    			startActivity(intent);
    		}
    		catch(Throwable e)
    		{
    		}
    	}
		finish();
    }

    @Override
	public void finish()
	{
		super.finish();
    	// The main process name falls back to the package name when the application info gives
    	// none.
    	String appMainProcessName=getApplicationInfo().processName;
    	if(appMainProcessName==null || appMainProcessName.isEmpty())
    	{
    		appMainProcessName=this.getPackageName();
    	}
    	// running outside the app's main process: end that process as well
    	if(!(appMainProcessName.equals(getCurrentProcessName(this))))
    	{
	    	try
	        {
	        	android.os.Process.killProcess(android.os.Process.myPid());
	        }
	        catch(Exception e)
	        {
	        }
    	}
	}
    
	/**
	 * Scans running processes for this pid; it returns an empty string when none matches or the
	 * lookup throws, which finish then treats as a different process.
	 */
	private static String getCurrentProcessName(Context appContext)
    {
    	int pid=android.os.Process.myPid();
    	String processName="";
    	try
    	{
	        ActivityManager manager=(ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
	        for(ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses())
	        {
	            if (process.pid == pid)
	            {
	                processName=process.processName;
	            }
	        }
    	}
    	catch(Throwable e)
    	{
    	}
        return processName;
    }
    
	/**
	 * Counts only a connected mobile or Wi-Fi network; no active network, another network type or
	 * any exception gives false.
	 */
	private static boolean isConnected(Context context)
	{
		try
		{
			ConnectivityManager connectMgr=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netinfo=connectMgr.getActiveNetworkInfo();
			if(netinfo==null || !netinfo.isConnected() || (netinfo.getType()!=ConnectivityManager.TYPE_MOBILE && netinfo.getType()!=ConnectivityManager.TYPE_WIFI))
			{
				return false;
			}
			return true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
