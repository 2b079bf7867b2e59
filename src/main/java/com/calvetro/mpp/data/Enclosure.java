package com.calvetro.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.calvetro.mpp.debug.Diagnostics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A picture on the content server, kept once it is downloaded.
 */
public class Enclosure {
	private static final String TAG = "Enclosure";
	
	public interface ImageReadyListener {
		void onImageReady(Enclosure enclosure);
	}
	
	private final String mUrl;
	private volatile Bitmap mBitmap;
	
	public Enclosure(String url) {
		mUrl = url;
	}
	
	/**
	 * Null until the picture is downloaded.
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * Downloads the picture on a thread of its own and tells listener once it is in, on handler's
	 * thread, or on the main thread when handler is null. A failed download tells no one.
	 */
	public void setImageReadyListener(final ImageReadyListener listener, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(mUrl).openStream()) {
					mBitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					Diagnostics.w(TAG, "Downloading " + mUrl + " failed: " + e);
				}
				if (mBitmap == null)
					return;
				
				Handler to = (handler != null) ? handler : new Handler(Looper.getMainLooper());
				to.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageReady(Enclosure.this);
					}
				});
			}
		}).start();
	}
}
