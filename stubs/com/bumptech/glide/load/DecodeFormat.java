// Stand-in for Glide's com.bumptech.glide.load.DecodeFormat: the bitmap formats Glide may
// decode to, DEFAULT being the library's own default (RGB_565 in Glide 3).
package com.bumptech.glide.load;

public enum DecodeFormat {
	PREFER_ARGB_8888,
	PREFER_RGB_565;

	public static final DecodeFormat DEFAULT = PREFER_RGB_565;
}
