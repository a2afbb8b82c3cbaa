package com.dalvito.simonandgarfunkel;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import com.bumptech.glide.Glide;

public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Where the app starts Glide, which loads its modules (GlideConfiguration) once.
		Glide.get(this);
		
		setContentView();
		
		// The up arrow is shown only when a parent can be reached.
		if(isToolbarEnabled()) {
			ActionBar actionBar = getActionBar();
			if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		
		// The subclass is still building its screen after this returns, so the toolbar colours
		// are handed on once its onCreate has finished.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Nothing is delivered if the activity was destroyed before the posted task ran.
				if(!isDestroyed()) deliverToolbarColors();
			}
		});
	}
	
	private void deliverToolbarColors() {
		int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// Stays -1 when the theme sets no toolbar_theme.
		int textColor = -1;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		onToolbarSwatchReady(swatchColor, textColor);
	}
	
	public void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}
	
	// The subclass inflates the menu; the base adds no items of its own (no screen of this app
	// offers search, and the caller passes false).
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isSearchable) {
		return super.onCreateOptionsMenu(menu);
	}
	
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
	protected abstract void setContentView();
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);
	
	public static class ParentChecker {
		
		// Whether one of the activity's parents (getParentClassNamesArray(), class names
		// relative to the package), other than the activity itself, is an activity of this app.
		// The navigation style does not change what can be reached.
		public boolean isReachable(Activity activity, String navigationStyle) {
			// Only AndromoActivity subclasses can be checked; any other activity fails this cast.
			String[] parents = ((AndromoActivity)activity).getParentClassNamesArray();
			String ownClass = activity.getClass().getName();
			PackageManager pm = activity.getPackageManager();
			
			for(String parent : parents) {
				String className = activity.getPackageName() + "." + parent;
				// An activity that lists itself as a parent does not count as reachable.
				if(className.equals(ownClass)) continue;
				try {
					pm.getActivityInfo(new ComponentName(activity, className), 0);
					// The first parent declared in the manifest is enough.
					return true;
				} catch(PackageManager.NameNotFoundException ex) {
					// Not an activity of this app: no way up to it.
				}
			}
			return false;
		}
	}
}
