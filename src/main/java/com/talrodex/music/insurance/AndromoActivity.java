/*
 * Gives every screen a shared creation sequence: a detail style is laid over the theme when the
 * subclass is a detail screen, then the framework's onCreate runs, then the subclass's layout
 * hook, then the toolbar setup, in that order. Subclasses steer it by overriding small boolean and
 * string hooks, which by default describe a plain screen with no parent. Up navigation and
 * ParentChecker both use findParentClass, which walks the parent name list the subclass returns.
 * Once creation ends, the toolbar's background colour is passed to onToolbarSwatchReady when it is
 * a plain colour.
 */
package com.talrodex.music.insurance;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: inflates the subclass's layout through the {@link #setContentView()} hook, installs the
 * layout's toolbar as the action bar, and sends Up to the first parent screen class that loads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent in the app's navigation that Up can return to. */
	public static class ParentChecker {
		/**
		 * Only screens built on this base can have a parent; the navigation style argument is not
		 * read.
		 */
		public boolean isReachable(Activity activity, String navigationStyle) {
			return activity instanceof AndromoActivity && findParentClass((AndromoActivity) activity) != null;
		}
	}

	/** Inflates the screen's layout; called from onCreate right after the framework's onCreate. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** Ads are shown by the ad stand-in, which shows none, so no delayed load is scheduled. */
	public void onDelayedAdLoad() {
	}

	/** The style laid over the theme of a detail screen. */
	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The style goes onto the theme before super.onCreate and before the layout is inflated,
		// so the inflated views resolve the overridden attributes.
		if (isDetailActivity()) {
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		// The layout has to exist before the toolbar is looked up below.
		setContentView();
		// A layout with no view of id toolbar, or a screen that disables the toolbar, skips the
		// action bar setup entirely.
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// The Up arrow shows only when the subclass reports a reachable parent; the base
			// returns false.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			// Only a ColorDrawable background yields a colour; a gradient or image background
			// gives -1, and the title colour is always passed as -1 here.
			onToolbarSwatchReady(toolbar.getBackground() instanceof ColorDrawable
					? ((ColorDrawable) toolbar.getBackground()).getColor() : -1, -1);
		}
	}

	/** Tells a built screen its toolbar's background and title colours; -1 means none is known. */
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
	}

	/** Ends a screen's own options menu, whose items it has inflated already. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultItems) {
		// The inflater and the default-items flag are not read; the result is the framework's
		// answer for the menu.
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int resId) {
		// The title goes on the support action bar when there is one, and on the activity as well,
		// so getTitle and the analytics title agree with what is shown.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
		setTitle(resId);
	}

	/** Shows an error the screen cannot go on after; OK ends the screen. */
	public void showFatalErrorDialog(String message) {
		// The dialog cannot be cancelled, so Back or a tap outside cannot dismiss it; OK is the
		// only way out, and it finishes the screen.
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up starts the parent with CLEAR_TOP, which brings an instance already in the back stack
		// to the top instead of stacking a new one; this screen finishes whether or not a parent
		// was found.
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first class named by the screen's parent list that loads and is not the screen itself, or null. */
	static Class<?> findParentClass(AndromoActivity activity) {
		// Names are tried in array order, skipping any that fail to load, that name this same
		// class or that are not an Activity. Example: for {"x.Missing", "x.Home"} the first throws
		// and is skipped, and x.Home is returned if it loads.
		for (String name : activity.getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// try the next name
			}
		}
		return null;
	}
}
