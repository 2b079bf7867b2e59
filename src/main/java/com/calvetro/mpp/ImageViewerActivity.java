/*
 * Shows the item's thumbnail as the whole screen instead of title and text, filled in once
 * downloaded.
 */
package com.calvetro.mpp;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.calvetro.mpp.data.Enclosure;

/**
 * Shows a photo item's picture, drawn once it has downloaded.
 */
public class ImageViewerActivity extends ItemViewerActivity implements Enclosure.ImageReadyListener {
	private ImageView mImage;
	
	@Override
	protected void showItem() {
		mImage = new ImageView(this);
		setContentView(mImage);
		
		Enclosure picture = mItem.getThumbnail();
		Bitmap bitmap = picture.getBitmap();
		// Null means not yet downloaded; the null handler puts the callback on the main thread,
		// where mImage may be set.
		if (bitmap != null)
			mImage.setImageBitmap(bitmap);
		else
			picture.setImageReadyListener(this, null);
	}
	
	@Override
	public void onImageReady(Enclosure enclosure) {
		mImage.setImageBitmap(enclosure.getBitmap());
	}
}
