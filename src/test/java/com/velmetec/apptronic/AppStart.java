/*
 * Runs one start of the app and prints the title, the visible tab-bar texts and the URL last
 * loaded into the first tab's web view. It then writes the decor view as a PNG under
 * target/screenshots. Native graphics mode makes drawing produce real pixels.
 */
package com.velmetec.apptronic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ServerStandIn;

/**
 * Starts the app in Robolectric with the server stand-in running, prints what is on screen and
 * saves a screenshot: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		ServerStandIn server = ServerStandIn.start();
		try {
			AppRunner app = new AppRunner(server);
			AppActivity activity = app.start();
			System.out.println("Title: " + app.title());
			StringBuilder tabs = new StringBuilder();
			collectTexts(app.view("ButtonBar_LinearLayout"), tabs);
			System.out.println("Tabs: " + tabs);
			System.out.println("Page: " + org.robolectric.Shadows.shadowOf(app.appView(activity.getConfiguration().getButtonbar().getButtons().get(0).getId())).getLastLoadedUrl());
			screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/start.png"));
		} finally {
			server.stop();
		}
	}

	static void collectTexts(View view, StringBuilder out) {
		// Invisible views are skipped with their subtrees. Each visible TextView adds its text in
		// brackets, so two tabs give "[Home] [Radio] ".
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) out.append('[').append(((TextView) view).getText()).append("] ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	static void screenshot(View view, File file) throws Exception {
		// The view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Creates target/screenshots on the first run.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
