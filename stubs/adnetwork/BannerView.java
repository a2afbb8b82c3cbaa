// Stand-in for an ad network's banner view. There is no network and no real ad here: a
// loaded banner shows a plain placeholder ("Ad" on a coloured strip); before loading it
// shows nothing, as a banner without an ad does.
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerView extends TextView {

	public BannerView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);
	}

	public void loadAd() {
		setText("Ad");
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
		setVisibility(View.VISIBLE);
	}
}
