/*
 * Decodes named asset pictures into bitmaps on one background thread and hands each result or a
 * failure message to the caller's callback. Callbacks run on that worker thread, one per name, in
 * the order of the array.
 */
package com.pridenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class PRIDENIX
{
	private static final String TAG = "PRIDENIX";
	
	public interface AyncLoadBitmapCallback
	{
		void onBitmapLoadSuccess(String picName, Bitmap bmp);
		void onBitmapLoadFailed(String picName, String msg);
	}
	
	////////////////////////////////////////////////////
	// PUBLIC METHODS																//
	////////////////////////////////////////////////////
	// loads each picture from the assets off the main thread and reports it to the callback
	public static void ayncLoadBitmaps(final Context context, final String[] picNames, final AyncLoadBitmapCallback callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for(String picName : picNames)
				{
					Bitmap bmp=null;
					// Try-with-resources closes the stream. Any exception while opening or
					// decoding is reported as "cannot open", while a null bitmap from the decoder
					// is reported as "cannot decode".
					try(InputStream in=context.getAssets().open(picName))
					{
						bmp=BitmapFactory.decodeStream(in);
					}
					catch(Throwable e)
					{
						Util.e(TAG, "ayncLoadBitmaps() "+picName+" catch "+e.getMessage());
						callback.onBitmapLoadFailed(picName, "cannot open "+picName);
						continue;
					}
					if(bmp!=null)
					{
						callback.onBitmapLoadSuccess(picName, bmp);
					}
					else
					{
						callback.onBitmapLoadFailed(picName, "cannot decode "+picName);
					}
				}
			}
		}).start();
	}
}
