package de.prilerex.flaggenquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartscreenTest {

	static View tile(Gallery gallery, int position) {
		return gallery.getAdapter().getView(position, null, gallery);
	}

	static int tileImage(Gallery gallery, int position) {
		ImageView image = (ImageView) ((android.view.ViewGroup) tile(gallery, position)).getChildAt(0);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstRunInstallsTheDatabaseAndShowsElevenTilesWithLevel2Closed() {
		Startscreen start = Robolectric.buildActivity(Startscreen.class).setup().get();
		assertTrue(new File(start.getApplicationInfo().dataDir + "/databases/flaggenquiz.sqlite").length() > 0);
		Gallery gallery = start.findViewById(R.id.mygallery);
		assertEquals(11, gallery.getAdapter().getCount());
		assertEquals(R.drawable.startkachel, tileImage(gallery, 2));
		assertEquals("0/12", ((TextView) tile(gallery, 2).findViewById(R.id.tvLogos)).getText().toString());
		assertEquals(R.drawable.startkachel_close, tileImage(gallery, 3));

		gallery.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(start.getString(R.string.fehlendeLogosNextLevel, 10, 1),
				((TextView) start.findViewById(R.id.tvNextLevel)).getText().toString());
	}
}
