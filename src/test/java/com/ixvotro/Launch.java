package com.ixvotro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host, against the replacement server, and prints the
 * texts that its screen shows. Not a test: run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		TestSupport.startServer();
		AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		TestSupport.waitFor(() -> ((ViewGroup) main.findViewById(R.id.categories)).getChildCount() > 0);
		print(main.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth-first and skips a hidden view together with all its children. Buttons
	 * are TextViews too, so their words get printed.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
