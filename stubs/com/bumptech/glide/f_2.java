// Stand-in for Glide's GlideBuilder, by the shrunk name the app uses (com.bumptech.glide.f_2):
// only the decode format field g, which modules set.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
	public DecodeFormat g = DecodeFormat.DEFAULT;
}
