package dz.geocontact.volley.toolbox;

import dz.geocontact.volley.RequestQueue;

/** Loads images through a queue, keeping them in the given cache. */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {
	public interface ImageCache extends com.android.volley.toolbox.ImageLoader.ImageCache {
	}

	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}
}
