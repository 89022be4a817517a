/*
 * Exercises the flag task dialog: each test opens a flag from a level overview, types an answer
 * with Quiz.answer, and checks the thumb image, the rating, the overview and the marken, trys and
 * tipps tables. Scores start at 100 per flag. The tests pin the costs: 2 for a near miss, 5 for a
 * wrong answer or a wrong hint choice, 20 for showing hints once, and nothing for a blank input.
 * Flags are addressed by their position in the overview; for level 1, index 0 is id 1 and index 5
 * is id 6.
 */
package de.prilerex.flaggenquiz;

import static de.prilerex.flaggenquiz.Quiz.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoAufgabeDialogTest {

	/**
	 * The resource id the thumb's drawable was created from, which tells ok, ok_nok, nok and grey
	 * apart.
	 */
	static int thumb(Dialog dialog) {
		return shadowOf(((ImageView) dialog.findViewById(R.id.ivDaumen)).getDrawable()).getCreatedFromResId();
	}

	static List<String> tips(Dialog dialog) {
		return Arrays.asList(text(dialog, R.id.bTip1), text(dialog, R.id.bTip2), text(dialog, R.id.bTip3), text(dialog, R.id.bTip4));
	}

	/** How many of these names stand in laender in this language. */
	static int names(String lang, List<String> names) {
		// It always takes exactly four names, as there are four hint buttons.
		return Integer.parseInt(query("SELECT COUNT(*) FROM laender WHERE lang = ? AND name IN (?, ?, ?, ?)",
				lang, names.get(0), names.get(1), names.get(2), names.get(3)));
	}

	@Test
	public void rightAnswerInAnotherCaseWithoutSpacesApostrophesOrAccentsSolvesTheFlag() {
		start();
		UebersichtLevel overview = overview(5);
		LogoAufgabeDialog dialog = open(overview, 0);
		answer(dialog, " COTE DIVOIRE ");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llGeloest).getVisibility());
		// The field is rewritten with the stored name in its proper spelling.
		assertEquals("Côte d'Ivoire", text(dialog, R.id.etMarkenname));
		assertEquals(R.drawable.ok, thumb(dialog));
		assertEquals("1", query("SELECT isGeloest FROM marken WHERE id = 49"));
		// The overview keeps its old score while the dialog is open and updates only when the
		// dialog closes.
		assertEquals("0 Punkte", text(overview, R.id.tvScore));

		dialog.findViewById(R.id.llGeloest).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("100 Punkte", text(overview, R.id.tvScore));
	}

	@Test
	public void nearMissWrongAndEmptyAnswersCostTwoFiveOrNothingAndCountAsTries() {
		start();
		UebersichtLevel overview = overview(1);
		LogoAufgabeDialog dialog = open(overview, 0);
		// A near miss gives ok_nok and a score of 100 - 2 = 98.
		answer(dialog, "germny");
		assertEquals(R.drawable.ok_nok, thumb(dialog));
		assertEquals(98, score(1));
		// A wrong answer gives nok and a score of 98 - 5 = 93.
		answer(dialog, "xyz");
		assertEquals(R.drawable.nok, thumb(dialog));
		assertEquals(93, score(1));
		// Blank input gives the grey thumb, costs nothing and is not counted as a try, so tries
		// end at 2.
		answer(dialog, "  ");
		assertEquals(R.drawable.grey, thumb(dialog));
		assertEquals(93, score(1));
		assertEquals("2", query("SELECT trys FROM trys WHERE ID = 1"));

		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// the window tracks the key on a device; Robolectric's unattached one doesn't, so the release comes tracked
		dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
		assertFalse(dialog.isShowing());
		// After closing, the flag's corner shows the red tried mark, and reopening brings back the
		// last input.
		assertEquals(0xffc62828, UebersichtLevelTest.corner(overview, 0));
		assertEquals("xyz", text(open(overview, 0), R.id.etMarkenname));
	}

	@Test
	public void nearMissIsWithinTwoEditsOrAPartOfTheNameLongerThanThreeLetters() {
		start();
		LogoAufgabeDialog dialog = open(overview(1), 5);
		int[] thumbs = new int[5];
		// Near misses cost 2 and wrong answers 5; the thumbs go near, near, wrong, near, wrong,
		// giving 100 - 2 - 2 - 5 - 2 - 5 = 84. "sta" has only three letters and so counts as
		// wrong.
		String[] inputs = {"united", "stat", "sta", "unitd stats", "unitd stts"};
		for (int i = 0; i < inputs.length; i++) {
			answer(dialog, inputs[i]);
			thumbs[i] = thumb(dialog);
		}
		assertArrayEquals(new int[] {R.drawable.ok_nok, R.drawable.ok_nok, R.drawable.nok, R.drawable.ok_nok, R.drawable.nok}, thumbs);
		assertEquals(100 - 2 - 2 - 5 - 2 - 5, score(6));
	}

	@Test
	public void scoreNeverFallsBelowZero() {
		start();
		// A wrong answer would take the score to 3 - 5 = -2; the stored score stays at 0 instead.
		exec("UPDATE marken SET score = 3 WHERE id = 1");
		answer(open(overview(1), 0), "xyz");
		assertEquals(0, score(1));
	}

	@Test
	public void scoreBandsArePerfectAt100GoodFrom60AndBadBelow() {
		start();
		// Scores of 100, 60 and 59 for ids 1 to 3 sit at the edges of the perfect, good and bad
		// bands.
		exec("UPDATE marken SET score = 60 WHERE id = 2");
		exec("UPDATE marken SET score = 59 WHERE id = 3");
		UebersichtLevel overview = overview(1);
		String[] names = {"Germany", "France", "Italy"};
		int[] bands = {R.drawable.scoreinfo_perfekt, R.drawable.scoreinfo_good, R.drawable.scoreinfo_bad};
		int[] words = {R.string.perfect, R.string.good, R.string.bad};
		for (int i = 0; i < 3; i++) {
			LogoAufgabeDialog dialog = open(overview, i);
			answer(dialog, names[i]);
			assertEquals(bands[i], shadowOf(dialog.findViewById(R.id.llGeloest).getBackground()).getCreatedFromResId());
			assertEquals(overview.getString(words[i]), text(dialog, R.id.tvBewertung));
		}
		// Reopening a solved flag shows its stored score.
		assertEquals("59 Punkte", text(open(overview, 2), R.id.tvScore));
	}

	@Test
	public void tenthSolvedFlagOfALevelShowsTheNextLevelToast() {
		start();
		UebersichtLevel overview = overview(2);
		// Nine solved flags of level 2 bring no toast; the tenth one does.
		solve(overview, 2, 0, 9);
		assertNull(ShadowToast.getLatestToast());
		solve(overview, 2, 9, 10);
		assertEquals(overview.getString(R.string.nextLevel), toast());
	}

	@Test
	public void hintsCostTwentyPointsOnceAndShowTheSameFourChoicesAgainForFree() {
		start();
		UebersichtLevel overview = overview(1);
		LogoAufgabeDialog dialog = open(overview, 0);
		dialog.findViewById(R.id.bUseHints).performClick();
		// The second click charges nothing: the score is 100 - 20 = 80 and there is one tipps row.
		dialog.findViewById(R.id.bUseHints).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.llHints).getVisibility());
		List<String> tips = tips(dialog);
		assertTrue(tips.contains("Germany"));
		// The choices are four distinct names that all stand in laender in English.
		assertEquals(4, new HashSet<String>(tips).size());
		assertEquals(4, names("en", tips));
		assertEquals(80, score(1));
		assertEquals("1", query("SELECT COUNT(*) FROM tipps WHERE logoid = 1"));
		dialog.cancel();

		dialog = open(overview, 0);
		// The stored choices come back in the same order and at no cost.
		assertEquals(tips, tips(dialog));
		assertEquals(80, score(1));
		int right = tips.indexOf("Germany");
		int[] buttons = {R.id.bTip1, R.id.bTip2, R.id.bTip3, R.id.bTip4};
		// A wrong choice (the button after the right one) costs 5; the right one then solves the
		// flag at 75, which rates as good.
		dialog.findViewById(buttons[(right + 1) % 4]).performClick();
		assertEquals(75, score(1));
		dialog.findViewById(buttons[right]).performClick();
		assertEquals("1", query("SELECT isGeloest FROM marken WHERE id = 1"));
		assertEquals(overview.getString(R.string.good), text(dialog, R.id.tvBewertung));
	}

	@Test
	public void hintChoicesAreInTheDevicesLanguageOrElseInEnglish() {
		start();
		UebersichtLevel overview = overview(1);
		Locale locale = Locale.getDefault();
		try {
			// The default locale is JVM-wide, so it is restored in finally.
			Locale.setDefault(Locale.GERMAN);
			LogoAufgabeDialog dialog = open(overview, 0);
			dialog.findViewById(R.id.bUseHints).performClick();
			assertTrue(tips(dialog).contains("Deutschland"));
			assertEquals(4, names("de", tips(dialog)));

			// For French, the four choices are English names.
			Locale.setDefault(Locale.FRENCH);
			dialog = open(overview, 1);
			dialog.findViewById(R.id.bUseHints).performClick();
			assertTrue(tips(dialog).contains("France"));
			assertEquals(4, names("en", tips(dialog)));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
