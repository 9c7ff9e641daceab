/*
 * Starts an ImageUrlBitmap task that loads the image at url into the given view, using the view's
 * own context.
 */
package kr.or.zenlenia;

import android.widget.ImageView;

import app.hybrids.util.ImageUrlBitmap;

public class ImageDownloader {

	public void download(String url, ImageView imageView) {
		new ImageUrlBitmap(imageView.getContext(), url, imageView).execute();
	}
}
