package com.dradalia.android.phone.api.util;

import android.graphics.Bitmap;

import java.util.WeakHashMap;

/**
 * The application's images downloaded by url, kept while memory allows.
 */
public class ImageCache extends WeakHashMap<String, Bitmap> {

	private static final long serialVersionUID = 1L;
}
