// Stand-in for Glide's GlideModule interface, by the shrunk name the app implements
// (com.bumptech.glide.d.a): a module applies its options to the Glide builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
	void a(f_2 builder);
}
