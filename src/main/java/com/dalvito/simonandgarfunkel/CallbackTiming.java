package com.dalvito.simonandgarfunkel;

// When InterstitialHelperBase.show() runs its pending action (getCallbackTiming() returns one).
public class CallbackTiming {
	/**
	 * Plain int constants; getCallbackTiming() returns one of these four.
	 */
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int AFTER_CLOSE = 2;
	public static final int AFTER_CLOSE_OR_FAILURE = 3;
}
