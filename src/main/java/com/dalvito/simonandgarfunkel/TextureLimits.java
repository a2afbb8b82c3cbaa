package com.dalvito.simonandgarfunkel;

// The largest bitmap a hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout
// reads it on its first draw; 0 until then.
public class TextureLimits {
	/**
	 * Zero means the limit is not yet read, not a limit of zero.
	 */
	static int maxWidth, maxHeight;
}
