/*
 * Checks the level overview activity: the flags laid out four to a row, and the green and red
 * marks drawn over solved and tried flags. It also checks the score and progress bar that
 * refresh() updates, the progress bar's jump to the next level, and the ad views. Marks are read
 * as a single pixel through corner, which needs the flags laid out first.
 */
package de.prilerex.flaggenquiz;

import static de.prilerex.flaggenquiz.Quiz.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UebersichtLevelTest {

	/** The colour at the corner where the richtig/falsch overlays draw (Robolectric decodes them opaque, so only there is it sure). */
	static int corner(UebersichtLevel overview, int index) {
		// Pixel (60, 60) lies where the overlay marks are drawn.
		return ((BitmapDrawable) ((ImageView) flag(overview, index)).getDrawable()).getBitmap().getPixel(60, 60);
	}

	@Test
	public void overviewShowsFlagsInRowsOfFourWithSolvedAndTriedMarks() {
		start();
		UebersichtLevel overview = overview(1);
		assertEquals("Level 1", text(overview, R.id.tvLevel));
		for (int row : new int[] {R.id.tableRow1, R.id.tableRow2, R.id.tableRow3}) {
			assertEquals(4, ((TableRow) overview.findViewById(row)).getChildCount());
		}
		assertEquals(0, ((TableRow) overview.findViewById(R.id.tableRow4)).getChildCount());
		// Running the looper lets layout happen, so the flags have a size.
		idle();
		assertTrue(flag(overview, 0).getHeight() > 0);
		int untouched = corner(overview, 2);

		answer(open(overview, 0), "Germany");
		answer(open(overview, 1), "Frankreich?");
		// refresh() redraws the marks and the score after the answers.
		overview.refresh();
		assertEquals(0xff2e7d32, corner(overview, 0));
		assertEquals(0xffc62828, corner(overview, 1));
		assertEquals(untouched, corner(overview, 2));
		assertEquals("100 Punkte", text(overview, R.id.tvScore));
		// One solved flag of 12 gives 100 / 12 = 8 after integer division.
		assertEquals(8, ((ProgressBar) overview.findViewById(R.id.pbFortschritt)).getProgress());
	}

	@Test
	public void progressBarOpensTheNextLevelOnlyAfterTenSolved() {
		start();
		UebersichtLevel overview = overview(1);
		solve(overview, 1, 0, 9);
		overview.refresh();
		overview.findViewById(R.id.pbFortschritt).performClick();
		// With nine solved, the toast asks for 1 more flag and no level starts.
		assertEquals(overview.getString(R.string.fehlendeLogosNextLevel2, 1, 1, 2), toast());
		assertNull(shadowOf(overview).getNextStartedActivity());

		solve(overview, 1, 9, 10);
		overview.refresh();
		overview.findViewById(R.id.pbFortschritt).performClick();
		Intent next = shadowOf(overview).getNextStartedActivity();
		assertEquals(UebersichtLevel.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("level", 0));
		// Opening the next level also finishes this overview.
		assertTrue(overview.isFinishing());
	}

	@Test
	public void adViewsRunOnTheirStandInsAndBackClosesTheOverview() {
		start();
		UebersichtLevel overview = overview(3);
		assertEquals(View.VISIBLE, overview.findViewById(R.id.adView).getVisibility());
		// The madvertise view is hidden while the other ad view stays visible.
		assertEquals(View.GONE, overview.findViewById(R.id.madad).getVisibility());
		overview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(overview.isFinishing());
	}
}
