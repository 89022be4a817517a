package de.prilerex.flaggenquiz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import quizserver.QuizServer;

/** Test helpers: the app as its screens join it, and reads of what it stored. */
final class Quiz {

	/**
	 * Seven rows of four give room for 28 flags per overview.
	 */
	private static final int[] ROWS = {R.id.tableRow1, R.id.tableRow2, R.id.tableRow3, R.id.tableRow4,
			R.id.tableRow5, R.id.tableRow6, R.id.tableRow7};

	static void idle() {
		// This runs the tasks posted to the paused main looper, including results sent back from
		// other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to five seconds for what another thread does, running the main looper meanwhile. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of 50 ms make the five seconds; after that the final check fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Starts the servers' stand-in and gives this device an id of its own. */
	static void online(String deviceId) throws IOException {
		QuizServer.start();
		// The id becomes the deviceid key in QuizServer.highscores, so each test uses its own.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService("phone")).setDeviceId(deviceId);
	}

	/** Starts the launcher, which installs the database on a first run. */
	static ActivityController<Startscreen> start() {
		return Robolectric.buildActivity(Startscreen.class).setup();
	}

	static UebersichtLevel overview(int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UebersichtLevel.class).putExtra("level", level);
		return Robolectric.buildActivity(UebersichtLevel.class, intent).setup().get();
	}

	static View flag(UebersichtLevel overview, int index) {
		// Index 5 gives row 5 / 4 = 1 (tableRow2) and column 5 % 4 = 1.
		return ((TableRow) overview.findViewById(ROWS[index / 4])).getChildAt(index % 4);
	}

	/** Taps the flag at this index of the overview and returns the task dialog it opens. */
	static LogoAufgabeDialog open(UebersichtLevel overview, int index) {
		flag(overview, index).performClick();
		return (LogoAufgabeDialog) ShadowDialog.getLatestDialog();
	}

	static void answer(LogoAufgabeDialog dialog, String text) {
		((EditText) dialog.findViewById(R.id.etMarkenname)).setText(text);
		dialog.findViewById(R.id.bCheck).performClick();
	}

	/** Solves the flags from index from (inclusive) to to (exclusive) of the overview's level by typing their English names. */
	static void solve(UebersichtLevel overview, int level, int from, int to) {
		for (int i = from; i < to; i++) {
			// This takes the i-th flag of the level by id order, so the overview must list its
			// flags in that order.
			answer(open(overview, i), query("SELECT name FROM laender WHERE lang = 'en' AND logoid = "
					+ query("SELECT id FROM marken WHERE level = " + level + " ORDER BY id LIMIT 1 OFFSET " + i)));
		}
	}

	static SQLiteDatabase db() {
		// Each read and write opens the app's database anew and closes it afterwards.
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("flaggenquiz.sqlite", 0, null);
	}

	/** The first column of the query's first row. */
	static String query(String sql, String... args) {
		try (SQLiteDatabase db = db(); Cursor cursor = db.rawQuery(sql, args)) {
			// It returns null when the query gives no row.
			return cursor.moveToNext() ? cursor.getString(0) : null;
		}
	}

	static void exec(String sql, Object... args) {
		try (SQLiteDatabase db = db()) {
			db.execSQL(sql, args);
		}
	}

	static int score(int logoID) {
		return Integer.parseInt(query("SELECT score FROM marken WHERE id = " + logoID));
	}

	/** The text of the view with this id in a view, an activity or a dialog. */
	static String text(Object root, int id) {
		View view = root instanceof View ? ((View) root).findViewById(id)
				: root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	static String toast() {
		// This fails with a NullPointerException when no toast has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
