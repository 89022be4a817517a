/*
 * Checks the launcher screen: its gallery of tiles, its links, the highscore upload on resume, and
 * the database update after a version change. In the gallery, tile n+1 opens level n, and tile 3
 * stays closed until ten flags of level 1 are solved. The helpers tile, tileImage and tap are
 * shared with DialogsTest and read a tile by building it anew from the gallery's adapter. Tiles
 * show new progress only after controller.pause().resume(), which is why the tests cycle the
 * activity after solving.
 */
package de.prilerex.flaggenquiz;

import static de.prilerex.flaggenquiz.Quiz.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import quizserver.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class StartscreenTest {

	/**
	 * A view built fresh from the adapter, so it shows the current data without being on screen.
	 */
	static View tile(Gallery gallery, int position) {
		return gallery.getAdapter().getView(position, null, gallery);
	}

	static int tileImage(Gallery gallery, int position) {
		ImageView image = (ImageView) ((ViewGroup) tile(gallery, position)).getChildAt(0);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	static void tap(Gallery gallery, int position) {
		// The position doubles as the item id.
		gallery.performItemClick(tile(gallery, position), position, position);
	}

	static void assertView(Startscreen start, String url) {
		// Each call takes the next started intent, so consecutive checks see consecutive launches.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void firstRunInstallsTheDatabaseAndShowsElevenTilesWithLevel2Closed() {
		Startscreen start = start().get();
		assertTrue(new File(start.getApplicationInfo().dataDir + "/databases/flaggenquiz.sqlite").length() > 0);
		Gallery gallery = start.findViewById(R.id.mygallery);
		assertEquals(11, gallery.getAdapter().getCount());
		// Tile 2 is level 1, open with none of its 12 flags solved; tile 3, level 2, is closed.
		assertEquals(R.drawable.startkachel, tileImage(gallery, 2));
		assertEquals("0/12", text(tile(gallery, 2), R.id.tvLogos));
		assertEquals(R.drawable.startkachel_close, tileImage(gallery, 3));

		gallery.setSelection(3);
		idle();
		// With the closed tile selected, the line asks for 10 more flags of level 1.
		assertEquals(start.getString(R.string.fehlendeLogosNextLevel, 10, 1), text(start, R.id.tvNextLevel));
	}

	@Test
	public void level2OpensAfterTenSolvedFlagsOfLevel1AndOpenTilesShowTheirProgress() {
		ActivityController<Startscreen> controller = start();
		Startscreen start = controller.get();
		Gallery gallery = start.findViewById(R.id.mygallery);
		tap(gallery, 3);
		// A closed tile starts nothing.
		assertNull(shadowOf(start).getNextStartedActivity());
		tap(gallery, 2);
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("level", 0));
		UebersichtLevel overview = Robolectric.buildActivity(UebersichtLevel.class, intent).setup().get();

		// Nine of ten is not enough: tile 3 stays closed even after the resume reloads the tiles.
		solve(overview, 1, 0, 9);
		controller.pause().resume();
		assertEquals(R.drawable.startkachel_close, tileImage(gallery, 3));
		tap(gallery, 3);
		assertNull(shadowOf(start).getNextStartedActivity());

		solve(overview, 1, 9, 10);
		controller.pause().resume();
		assertEquals(R.drawable.startkachel, tileImage(gallery, 3));
		View level1 = tile(gallery, 2);
		// Ten perfect flags give 10 × 100 = 1000 points and 10 of 12 flags, so the bar reads 10 ×
		// 100 / 12 = 83 after integer division.
		assertEquals("1000 Punkte", text(level1, R.id.tvScore));
		assertEquals("10/12", text(level1, R.id.tvLogos));
		ProgressBar progress = level1.findViewById(R.id.pbFortschritt);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(83, progress.getProgress());
		tap(gallery, 3);
		assertEquals(2, shadowOf(start).getNextStartedActivity().getIntExtra("level", 0));
	}

	@Test
	public void linksStartTheirViewIntentsAndBackClosesTheStartScreen() {
		Startscreen start = start().get();
		start.findViewById(R.id.ivFacebook).performClick();
		assertView(start, "http://www.facebook.com/SampleQuizMaker");
		start.findViewById(R.id.ivRating).performClick();
		assertView(start, "market://details?id=de.prilerex.flaggenquiz");
		tap((Gallery) start.findViewById(R.id.mygallery), 10);
		// The last tile, at position 10, opens the store page of another app.
		assertView(start, "market://details?id=de.prilerex.capitalquiz");
		start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(start.isFinishing());
	}

	@Test
	public void resumingTheStartScreenUploadsTheSolvedFlagsScoreAndCount() throws Exception {
		online("resume");
		ActivityController<Startscreen> controller = start();
		// The upload on the first start reports 0 points and 0 flags.
		await(() -> QuizServer.highscores.containsKey("resume"));
		assertArrayEquals(new int[] {0, 0}, QuizServer.highscores.get("resume"));
		DialogsTest.progress();
		controller.pause().resume();
		// After progress(), the next resume sends 878 points and 10 flags.
		await(() -> QuizServer.highscores.get("resume")[0] == 878);
		assertEquals(10, QuizServer.highscores.get("resume")[1]);
	}

	/** Starts the app again after an update from version 13 and waits until its database update is done. */
	static Startscreen update() throws Exception {
		// A stored version of 13 makes the next start take the update path, which then writes 14.
		RuntimeEnvironment.getApplication().getSharedPreferences("FlaggenQuiz", 0).edit().putInt("versionsnummer", 13).commit();
		Startscreen start = start().get();
		// The update shows a progress dialog and finishes later, hence the wait below.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Robolectric's removeDialog forgets the dialog without dismissing it
		await(() -> shadowOf(start).getDialogById(0) == null);
		assertEquals(14, start.getSharedPreferences("FlaggenQuiz", 0).getInt("versionsnummer", 0));
		return start;
	}

	@Test
	public void anUpdateMovesTheProgressIntoTheNewlyBundledDatabase() throws Exception {
		start();
		DialogsTest.progress();
		// Changing a bundled column shows whether the update replaced the database: the bundled
		// name comes back while the progress stays.
		exec("UPDATE marken SET bildname = 'alt' WHERE id = 12");
		Startscreen start = update();
		assertEquals("Flagge_CH", query("SELECT bildname FROM marken WHERE id = 12"));
		assertEquals("10", query("SELECT COUNT(*) FROM marken WHERE isGeloest = 1"));
		assertEquals("878", query("SELECT SUM(score) FROM marken WHERE isGeloest = 1"));
		assertEquals("y", query("SELECT letzteEingabe FROM marken WHERE id = 11"));
		assertEquals("17", query("SELECT trys FROM trys WHERE ID = 1"));
		assertEquals("10/12", text(tile((Gallery) start.findViewById(R.id.mygallery), 2), R.id.tvLogos));

		exec("UPDATE trys SET trys = 0");
		update();
		// With the tries zeroed, a second update sets them to 80 + 2 × 2 + 2 × 5 = 94 rather than
		// keeping 0.
		assertEquals(80 + 2 * 2 + 2 * 5 + "", query("SELECT trys FROM trys WHERE ID = 1"));
	}
}
