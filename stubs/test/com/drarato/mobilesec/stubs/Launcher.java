/*
 * Stand-in for the phone's home-screen launcher (the host that starts the app). Run by the README's
 * start command under Robolectric: it launches CMCLauncher as a tap on the app icon does, follows the
 * screen that it opens, prints that screen's visible texts and writes a picture of it to
 * target/screen.png.
 */
package com.drarato.mobilesec.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarato.mobilesec.CMCLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/** Starts the app as the launcher does and returns the screen that CMCLauncher opened. */
	public static Activity launch() {
		Device.register();
		Activity launcher = Robolectric.buildActivity(CMCLauncher.class).setup().get();
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(activityClass(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		View root = screen.getWindow().getDecorView();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : visibleTexts(root))
			System.out.println(text);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
	}
}
