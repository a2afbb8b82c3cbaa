// Stand-in for the Android support library's android.support.v7.app.AlertDialog (only the
// Builder members the app calls): the Builder collects its
// parameters in P and create() builds a framework android.app.AlertDialog from them.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

	public static class AlertParams {
		public Context mContext;
		public CharSequence mTitle;
		public CharSequence mMessage;
		public View mView;
		public CharSequence mPositiveButtonText;
		public DialogInterface.OnClickListener mPositiveButtonListener;
		public CharSequence mNegativeButtonText;
		public DialogInterface.OnClickListener mNegativeButtonListener;
		public DialogInterface.OnCancelListener mOnCancelListener;

		AlertParams(Context context) {
			mContext = context;
		}
	}

	public static class Builder {
		public final AlertParams P;

		public Builder(Context context) {
			P = new AlertParams(context);
		}

		public Builder setMessage(CharSequence message) {
			P.mMessage = message;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			P.mPositiveButtonText = P.mContext.getText(textId);
			P.mPositiveButtonListener = listener;
			return this;
		}

		public Builder setView(View view) {
			P.mView = view;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			P.mOnCancelListener = listener;
			return this;
		}

		/**
		 * This stub's create() returns a framework android.app.AlertDialog, unlike the support
		 * library, whose Builder.create() returns its own android.support.v7.app.AlertDialog.
		 */
		public android.app.AlertDialog create() {
			return new android.app.AlertDialog.Builder(P.mContext)
					.setTitle(P.mTitle)
					.setMessage(P.mMessage)
					.setView(P.mView)
					.setPositiveButton(P.mPositiveButtonText, P.mPositiveButtonListener)
					.setNegativeButton(P.mNegativeButtonText, P.mNegativeButtonListener)
					.setOnCancelListener(P.mOnCancelListener)
					.create();
		}
	}
}
