/*
 * Drives the start screen's dialogs (about, statistics with reset, feedback) through Robolectric
 * and checks them against the database and the local QuizServer. A test opens a dialog by tapping
 * a gallery tile or the feedback icon, then reads its views with the helpers from Quiz and
 * StartscreenTest. progress() writes a fixed set of solved flags, so the expected figures are
 * known in advance. Work the app does on other threads is waited for with await, which also runs
 * the main looper so that results posted back to the UI arrive.
 */
package de.prilerex.flaggenquiz;

import static de.prilerex.flaggenquiz.Quiz.*;
import static de.prilerex.flaggenquiz.StartscreenTest.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ViewFlipper;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import quizserver.QuizServer;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	static Gallery gallery(ActivityController<Startscreen> controller) {
		return controller.get().findViewById(R.id.mygallery);
	}

	/**
	 * The order matches the seven figures the tests expect: flag count, score, tries, hints, then
	 * perfect, good and bad flags.
	 */
	static List<String> statistics(StatistikDialog dialog) {
		return Arrays.asList(text(dialog, R.id.tvAnzLogos2), text(dialog, R.id.tvScore2), text(dialog, R.id.tvAnzTrys2),
				text(dialog, R.id.tvAnzTips2), text(dialog, R.id.tvAnzPerfect2), text(dialog, R.id.tvAnzGood2), text(dialog, R.id.tvAnzBad2));
	}

	/** Stores progress: ten solved flags of level 1 (perfect, good and bad ones), tries and a used hint. */
	static void progress() {
		// Ids 1 to 7 score 100, id 8 scores 60 and ids 9 and 10 score 59, so the sum is 700 + 60 +
		// 118 = 878, with seven perfect, one good and two bad flags.
		exec("UPDATE marken SET isGeloest = 1, letzteEingabe = 'x', score = CASE WHEN id <= 7 THEN 100 WHEN id = 8 THEN 60 ELSE 59 END WHERE id <= 10");
		// Id 11 gets an input and a lowered score but stays unsolved, so it adds to no count; the
		// update test checks that its input survives.
		exec("UPDATE marken SET letzteEingabe = 'y', score = 95 WHERE id = 11");
		exec("UPDATE trys SET trys = 17 WHERE ID = 1");
		// One hint row, for flag 8, makes the hint count 1.
		exec("INSERT INTO tipps (logoid, land1, land2, land3, land4) VALUES (8, 'a', 'b', 'c', 'd')");
	}

	@Test
	public void aboutDialogsFlipperShowsTheNextViewAfterSevenAndAHalfSecondsUntilTheDialogCloses() throws Exception {
		ActivityController<Startscreen> controller = start();
		// Threads alive before the tap are remembered, so only those started for the dialog are
		// checked after it closes.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		tap(gallery(controller), 0);
		ViewFlipper flipper = ShadowDialog.getLatestDialog().findViewById(R.id.flipper);
		assertEquals(0, flipper.getDisplayedChild());
		// The flipper advances on wall-clock time, so the test really sleeps; await then runs the
		// looper until the switch shows.
		Thread.sleep(7500);
		await(() -> flipper.getDisplayedChild() == 1);

		ShadowDialog.getLatestDialog().dismiss();
		// Each new thread gets up to a second to end after the dismiss; one still running fails
		// the test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (before.contains(thread)) continue;
			thread.join(1000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void statisticsShowTheStoredCounts() throws Exception {
		ActivityController<Startscreen> controller = start();
		progress();
		tap(gallery(controller), 1);
		StatistikDialog dialog = (StatistikDialog) ShadowDialog.getLatestDialog();
		// This is polled because the figures may appear after the dialog opens; 84 is the total
		// flag count and the rest come from progress().
		await(() -> statistics(dialog).equals(Arrays.asList("84", "878", "17", "1", "7", "1", "2")));
	}

	@Test
	public void resetWipesAllProgressOnJaAndKeepsItOnNein() throws Exception {
		online("reset");
		ActivityController<Startscreen> controller = start();
		// The first upload happens on start, so the device is known to the server before any
		// progress is written.
		await(() -> QuizServer.highscores.containsKey("reset"));
		progress();
		// Pausing and resuming reloads the tiles, so tile 3 (level 2) shows as open after ten
		// solved flags.
		controller.pause().resume();
		assertEquals(R.drawable.startkachel, tileImage(gallery(controller), 3));
		tap(gallery(controller), 1);
		StatistikDialog statistics = (StatistikDialog) ShadowDialog.getLatestDialog();
		// The rank line holds " / " only once the server's answer has arrived, so the reset below
		// runs after that.
		await(() -> text(statistics, R.id.tvRang2).contains(" / "));

		statistics.findViewById(R.id.bReset).performClick();
		ResetDialog reset = (ResetDialog) ShadowDialog.getLatestDialog();
		// Nein closes the reset dialog and leaves all ten solved flags in place.
		reset.findViewById(R.id.bNein).performClick();
		assertFalse(reset.isShowing());
		assertEquals("10", query("SELECT COUNT(*) FROM marken WHERE isGeloest = 1"));

		statistics.findViewById(R.id.bReset).performClick();
		reset = (ResetDialog) ShadowDialog.getLatestDialog();
		reset.findViewById(R.id.bJa).performClick();
		// The score figure dropping to 0 shows that the reset reached the open statistics dialog.
		await(() -> statistics(statistics).get(1).equals("0"));
		assertFalse(reset.isShowing());
		// Every flag is back to unsolved, with score 100 and an empty input.
		assertEquals("0", query("SELECT COUNT(*) FROM marken WHERE isGeloest <> 0 OR score <> 100 OR letzteEingabe <> ''"));
		assertEquals("0", query("SELECT trys FROM trys WHERE ID = 1"));
		assertEquals("0", query("SELECT COUNT(*) FROM tipps"));
		// Only the flag count stays, because it does not depend on progress.
		assertEquals(Arrays.asList("84", "0", "0", "0", "0", "0", "0"), statistics(statistics));
		assertEquals(R.drawable.startkachel_close, tileImage(gallery(controller), 3));
		// The reset also uploads a zero score and zero solved flags.
		await(() -> QuizServer.highscores.get("reset")[0] == 0);
		assertEquals(0, QuizServer.highscores.get("reset")[1]);
	}

	@Test
	public void statisticsShowTheOnlineRankThatTheServerComputedFromTheUpload() throws Exception {
		online("statistik");
		// Clearing first makes the ranking depend only on the three devices here.
		QuizServer.highscores.clear();
		QuizServer.highscores.put("better", new int[] {5000, 80});
		QuizServer.highscores.put("worse", new int[] {10, 1});
		ActivityController<Startscreen> controller = start();
		await(() -> QuizServer.highscores.containsKey("statistik"));
		progress();
		tap(gallery(controller), 1);
		StatistikDialog dialog = (StatistikDialog) ShadowDialog.getLatestDialog();
		// Only 5000 is above 878, so the server answers rank 2 of 3 devices.
		await(() -> text(dialog, R.id.tvRang2).equals("2 / 3"));
		assertArrayEquals(new int[] {878, 10}, QuizServer.highscores.get("statistik"));
	}

	/**
	 * Starts a fresh start screen, fills both fields of the feedback dialog and presses send; the
	 * returned dialog may still be sending.
	 */
	static FeedbackDialog feedback(String email, String text) {
		ActivityController<Startscreen> controller = start();
		controller.get().findViewById(R.id.ivFeedback).performClick();
		FeedbackDialog dialog = (FeedbackDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etEmail)).setText(email);
		((EditText) dialog.findViewById(R.id.etFeedback)).setText(text);
		dialog.findViewById(R.id.bSenden).performClick();
		return dialog;
	}

	@Test
	public void feedbackReachesTheServerWithTheAppsVersionAndShowsItsAnswer() throws Exception {
		online("feedback");
		// The server's list may already hold earlier forms, so the new one is looked up at this
		// index.
		int before = QuizServer.feedbacks.size();
		FeedbackDialog dialog = feedback("spieler@mail.example", "Schöne Flaggen!");
		// the click returns at once: the request runs off the UI thread
		assertTrue(dialog.isShowing());
		await(() -> !dialog.isShowing());
		Map<String, String> form = QuizServer.feedbacks.get(before);
		assertEquals("de.prilerex.flaggenquiz", form.get("packagename"));
		assertEquals("spieler@mail.example", form.get("email"));
		assertEquals("Schöne Flaggen!", form.get("feedback"));
		assertEquals("14", form.get("versionsnummer"));
		// The toast shows the server's answer, which counts the forms received including this one.
		assertEquals("Danke für dein Feedback! Es ist das " + (before + 1) + ". hier.", toast());
	}

	@Test
	public void emptyFeedbackIsNotSentAndAFailedSendLetsTheUserTryAgain() throws Exception {
		online("feedback");
		int before = QuizServer.feedbacks.size();
		FeedbackDialog dialog = feedback("", "");
		// With both fields empty the app shows a prompt and posts nothing.
		assertEquals(dialog.getContext().getString(R.string.bittefeedbackeingeben), toast());
		assertEquals(before, QuizServer.feedbacks.size());

		// With the server stopped the post fails; the send button becomes clickable again and the
		// dialog stays open for another try.
		QuizServer.stop();
		try {
			FeedbackDialog failed = feedback("", "Hallo");
			await(() -> failed.findViewById(R.id.bSenden).isClickable());
			assertEquals(dialog.getContext().getString(R.string.noFeedbackSend), toast());
			assertTrue(failed.isShowing());
		} finally {
			// The server is restarted in finally so that later tests find it running.
			QuizServer.start();
		}
	}
}
