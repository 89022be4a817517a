/*
 * Runs the launcher screen with the local QuizServer started and prints each gallery tile's texts
 * and the next-level line, asserting nothing.
 */
package de.prilerex.flaggenquiz;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import quizserver.QuizServer;

/** The app's start (README): runs the launcher activity Startscreen in Robolectric, with the servers' stand-in, and prints its gallery. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		QuizServer.start();
		Startscreen start = Robolectric.buildActivity(Startscreen.class).setup().get();
		Gallery gallery = start.findViewById(R.id.mygallery);
		// Each tile is built fresh from the adapter, so tiles off screen print too.
		for (int i = 0; i < gallery.getCount(); i++) {
			System.out.println("Tile " + i + ":" + texts(gallery.getAdapter().getView(i, null, gallery)));
		}
		System.out.println(((TextView) start.findViewById(R.id.tvNextLevel)).getText());
	}

	/**
	 * Gathers, depth first, every TextView's text in a view tree, each one preceded by a space;
	 * other leaves add nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) return " " + ((TextView) view).getText();
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
