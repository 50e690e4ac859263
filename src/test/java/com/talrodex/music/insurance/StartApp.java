/*
 * Not a check but a runnable tour of the app. It builds the Dashboard, prints its visible text and
 * saves a 480 by 800 PNG of it. If the open property names a launcher entry, it clicks that entry,
 * builds the activity from the started intent, settles the services and shows that screen as well.
 * Native graphics mode makes drawing produce real pixels, and a ServiceHost is created first so
 * the screens' service binds resolve.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the launcher under Robolectric, prints what its screen shows and saves a
 * PNG of it to target/screens/. With -Dopen=TITLE it then taps that entry and does the same for the screen opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServiceHost host = new ServiceHost();
		// setup() runs create, start, resume and visible, so the list is populated before it is
		// read.
		Activity launcher = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		show(launcher);
		String open = System.getProperty("open", "");
		if (open.isEmpty()) {
			return;
		}
		// Entries are matched by String.valueOf of the adapter item and only the first match is
		// opened; a title that matches nothing ends in the AssertionError below.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (open.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// getChildAt counts only laid-out children, so an entry beyond them gives a null
				// view; the click still reaches the listener by position.
				list.performItemClick(list.getChildAt(i), i, i);
				// The shadow only records the intent instead of launching it, so the screen is
				// built here from that same intent and its extras reach it.
				Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
				ActivityController<Activity> screen = Robolectric.buildActivity(
						(Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
				// Settled after setup, so services that the screen starts or binds have run before
				// it is shown.
				host.settle();
				show(screen.get());
				return;
			}
		}
		throw new AssertionError("no entry titled " + open);
	}

	private static void show(Activity activity) throws Exception {
		// About a second of real time in all; each idle runs what the background threads have
		// posted to the main thread by then.
		for (int i = 0; i < 50; i++) { // lets what the screen loads in the background (photos) arrive
			Thread.sleep(20);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		// Measured and laid out at exactly the bitmap's size, so the drawing fills the 480 by 800
		// picture.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Named by the activity's simple class name, so showing the same screen again overwrites
		// its picture; the path is relative to the working directory.
		File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// compress returns false when encoding fails, which fails the run.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("   saved " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// Anything that is not VISIBLE, whether GONE or INVISIBLE, is skipped together with its
		// whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// The list's own children are not walked, so each entry prints once, from its item's
		// toString.
		if (view instanceof ListView) {
			// Every entry, also those scrolled out of the saved picture.
			for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
				System.out.println(indent + ((ListView) view).getAdapter().getItem(i));
			}
			return;
		}
		// Every level prints with the same indent, so the output is flat; a TextView with empty
		// text prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof android.webkit.WebView) {
			System.out.println(indent + "[web page] " + Shadows.shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
