/*
 * Shows one quiz task in a dialog: an image loaded from the assets, a text field for the answer
 * and four optional answer buttons, with progress kept in the local SQLite database
 * flaggenquiz.sqlite. The constructor first loads state from the marken and laender tables through
 * getLogoInfos, then builds the views from that state, so the image name, last input, score and
 * accepted answers must exist before any view is set up. Every typed or tapped answer goes through
 * checkAntwort, which counts the try, matches it against loesungen and then either marks the task
 * solved or deducts points through dekrementScore. Closing through the solved panel or the back
 * key refreshes the owning UebersichtLevel activity and closes the database.
 */
package de.prilerex.flaggenquiz;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public final class LogoAufgabeDialog extends Dialog {

	private int logoID;
	private String bildname;
	private String markenname;
	private String wikiurl;
	private int level;
	/**
	 * Last stored answer for this entry, put back into the text field when the dialog opens.
	 */
	private String letzteEingabe;
	/**
	 * Copy of marken.isGeloest; only the value 1 gives the solved layout, any other value leaves
	 * the task open.
	 */
	private int isLogoGeloest = 0;
	/**
	 * Accepted answers: the '|'-separated entries of marken.alternative plus every laender name
	 * for this ID in any language.
	 */
	private ArrayList<String> loesungen;
	private Context context;
	private SQLiteDatabase db;
	/**
	 * Language code of the default locale, used to pick the shown name and the wrong options, with
	 * 'en' as the fallback.
	 */
	private String local;
	/**
	 * In-memory copy of marken.score; dekrementScore lowers it and writes it back, and
	 * showScoreInfos rates it.
	 */
	private int score;
	
	final LinearLayout llHints;
	final LinearLayout llGeloest;
	final InputMethodManager imm;
	final EditText etMarkenname;
	final Button bUseHints;
	final Button bCheck;
	final ImageView ivDaumen;
	
	public LogoAufgabeDialog(Context context, int logoID, final int level) {
		super(context, R.style.Dialog);

		setContentView(R.layout.logoaufgabedialog);

		setCancelable(true);

		this.context = context;
		this.logoID = logoID;
		this.level = level;
		
		local = Locale.getDefault().getLanguage();

		// onResume reopens the same file when db is null.
		db = context.openOrCreateDatabase("flaggenquiz.sqlite", Context.MODE_PRIVATE, null);
	
		// Lösungen lesen und Infos von DB holen
		getLogoInfos();
		
		// getLogoInfos has run by now, because bildname is needed for the asset name below.
		final ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);

		try {
			AssetManager manager = context.getAssets();
			// Originalbild einlesen
			InputStream is = manager.open(bildname.toLowerCase()+".png");
			Bitmap bMap = BitmapFactory.decodeStream(is);
			is.close();
			// Bild verkleinern / skalieren
			Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, 200, 200, true);
			ivLogo.setImageBitmap(bMapScaled);
		} catch (IOException e) {
		}
		
		llHints = (LinearLayout) this.findViewById(R.id.llHints);
		llGeloest = (LinearLayout) this.findViewById(R.id.llGeloest);
		// The solved panel acts as the close button: refresh the parent list so the solved state
		// shows, release the database, then dismiss.
		llGeloest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				((UebersichtLevel) context).refresh();

				// close DB
				if (null != db) {
					try {
						db.close();
					} catch (final Exception e) {
						// ignore
					}
				}
				cancel();
			}
		});
		
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		etMarkenname = (EditText) this.findViewById(R.id.etMarkenname);
		// Restores the last attempt, so a reopened task shows what was typed before.
		etMarkenname.setText(letzteEingabe);
		
		bUseHints = (Button) this.findViewById(R.id.bUseHints);
		bCheck = (Button) this.findViewById(R.id.bCheck);
		
		ivDaumen = (ImageView) this.findViewById(R.id.ivDaumen);
		ivDaumen.setImageResource(R.drawable.grey);
		
		bCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Antwort prüfen ...
				checkAntwort(etMarkenname.getText().toString().toLowerCase().trim());
			}
		});
		
		// Tipps - für den Fall, dass es bereits welche gibt.
		final Button bTip1 = (Button) this.findViewById(R.id.bTip1);
		final Button bTip2 = (Button) this.findViewById(R.id.bTip2);
		final Button bTip3 = (Button) this.findViewById(R.id.bTip3);
		final Button bTip4 = (Button) this.findViewById(R.id.bTip4);
		
		// A stored tipps row means hints were bought earlier; the same four options are shown
		// again and no points are charged.
		Cursor cursor = db.rawQuery("SELECT id FROM tipps WHERE logoid = "+logoID,	null);
		if (cursor.getCount() > 0) {
			//	Es gibt bereits Tipps.
			showTipps();
			
			final String[] arrTipps = getTipps();
			
			bTip1.setText(arrTipps[0]);
			bTip1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					checkAntwort(bTip1.getText().toString().toLowerCase().trim());
				}

			});
			
			bTip2.setText(arrTipps[1]);
			bTip2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					checkAntwort(bTip2.getText().toString().toLowerCase().trim());
				}

			});

			bTip3.setText(arrTipps[2]);
			bTip3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					checkAntwort(bTip3.getText().toString().toLowerCase().trim());
				}

			});

			bTip4.setText(arrTipps[3]);
			bTip4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					checkAntwort(bTip4.getText().toString().toLowerCase().trim());
				}

			});
		}		
		cursor.close();
		
		// Buying hints works only while the list is hidden, so the 20-point charge and a new
		// stored tipps row happen at most once per dialog.
		bUseHints.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (llHints.getVisibility() != LinearLayout.VISIBLE) {
					showTipps();
					
					dekrementScore(20, "");
					
					final String[] arrAntworten = getAntworten();
					
					bTip1.setText(arrAntworten[0]);
					bTip1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							checkAntwort(bTip1.getText().toString().toLowerCase().trim());
						}

					});
					
					bTip2.setText(arrAntworten[1]);
					bTip2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							checkAntwort(bTip2.getText().toString().toLowerCase().trim());
						}

					});

					bTip3.setText(arrAntworten[2]);
					bTip3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							checkAntwort(bTip3.getText().toString().toLowerCase().trim());
						}

					});

					bTip4.setText(arrAntworten[3]);
					bTip4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							checkAntwort(bTip4.getText().toString().toLowerCase().trim());
						}

					});

				}
			}
		});

		// wenn Markenlogo bereits gelöst, dann das Layout vorbereiten.
		if (isLogoGeloest == 1) {
			llGeloest.setVisibility(LinearLayout.VISIBLE);
			bCheck.setVisibility(Button.GONE);
			bUseHints.setVisibility(Button.GONE);
			etMarkenname.setText(markenname);
			etMarkenname.setEnabled(false);
			ivDaumen.setVisibility(ImageView.GONE);
			llHints.setVisibility(LinearLayout.GONE); 
			showScoreInfos(llGeloest);
		} else {
			// Unsolved tasks open with focus in the text field and the keyboard forced up.
			etMarkenname.requestFocus();
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Switches to multiple-choice mode: the text field and both buttons disappear and the keyboard
	 * is closed, so answers can then only come from the four option buttons.
	 */
	private void showTipps() {
		bCheck.setVisibility(Button.GONE);
		llHints.setVisibility(LinearLayout.VISIBLE);
		bUseHints.setVisibility(Button.GONE);
		etMarkenname.setVisibility(EditText.GONE);
		imm.hideSoftInputFromWindow(etMarkenname.getWindowToken(), 0);
	}

	/**
	 * Builds the four options as three random names of other entries plus the correct markenname,
	 * shuffles them and stores them in tipps, so that getTipps returns the same order later.
	 */
	private String[] getAntworten() {
		final String[] arrAntworten = new String[4];
		
		Cursor cursor = db.rawQuery("SELECT name, logoid FROM laender " +
									"WHERE logoid !=  " + logoID + " AND lang = '"+local+"' "+
									"ORDER BY RANDOM() LIMIT 3", null);

		// No rows in the device language means that language is not in the table, so English names
		// are used instead.
		if (cursor.getCount() == 0) {
			cursor.close();
			cursor = db.rawQuery("SELECT name, logoid FROM laender " +
						"WHERE logoid !=  " + logoID + " AND lang = 'en' "+
						"ORDER BY RANDOM() LIMIT 3", null);
		}
		
		// If fewer than three rows come back, the unfilled slots among 0 to 2 stay null.
		int i = 0;
		while (cursor.moveToNext()) {
			arrAntworten[i] = cursor.getString(0);
			i++;
		}
		cursor.close();

	
		// The correct answer always goes into the last slot before shuffling.
		arrAntworten[3] = markenname;
		// Arrays.asList is a view backed by the array, so shuffling it reorders arrAntworten
		// itself.
		Collections.shuffle(Arrays.asList(arrAntworten));

		// Tipps in DB schreiben ...
		(new Thread (new Runnable() {

			@Override
			public void run() {

				// Calling run() instead of start() executes the insert on the current thread, so
				// the row is written before this method returns.
				db.beginTransaction();
				
				final ContentValues contentValues = new ContentValues();
				contentValues.put("logoid", logoID);
				contentValues.put("land1", arrAntworten[0]);
				contentValues.put("land2", arrAntworten[1]);
				contentValues.put("land3", arrAntworten[2]);
				contentValues.put("land4", arrAntworten[3]);
				
				db.insert("tipps", null, contentValues);
				
				// commit
				db.setTransactionSuccessful();
				// end transaction
				db.endTransaction();}
		})).run();
		
		return arrAntworten;
	}
	
	/**
	 * Reads the row stored by getAntworten; the constructor calls it only after finding at least
	 * one tipps row for logoID.
	 */
	private String[] getTipps() {
		final String[] arrAntworten = new String[4];
		
		final Cursor cursor = db.rawQuery("SELECT land1, land2, land3, land4 FROM tipps " +
									"WHERE logoid = " + logoID, null);
		
		cursor.moveToNext();
		
		arrAntworten[0] = cursor.getString(0);
		arrAntworten[1] = cursor.getString(1);
		arrAntworten[2] = cursor.getString(2);
		arrAntworten[3] = cursor.getString(3);
		cursor.close();
		
		return arrAntworten;
	}

	/**
	 * Handles one answer synchronously, since run() executes the body on the calling thread;
	 * callers pass the text already lowercased and trimmed.
	 */
	private void checkAntwort(final String input) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty answer only resets the thumb to grey: no try is counted and no points
				// are lost.
				if (input.length() > 0) {
					saveLastInput(input);
					// Both sides are normalised by replaceAkzente, so spaces, apostrophes and the
					// listed accents do not matter.
					if (inArray(replaceAkzente(input), loesungen)) {
						// richtige Antwort
						imm.hideSoftInputFromWindow(etMarkenname.getWindowToken(), 0);
						
						setGelöstFlag(input);
						
						llGeloest.setVisibility(LinearLayout.VISIBLE);
						llHints.setVisibility(LinearLayout.GONE);
						bCheck.setVisibility(Button.GONE);
						bUseHints.setVisibility(Button.GONE);
						etMarkenname.setText(markenname);
						etMarkenname.setEnabled(false);
						ivDaumen.setImageResource(R.drawable.ok);
						
						// Punkteanzeige
						showScoreInfos(llGeloest);
						
						// prüfe ob ganzes level gelöst
						final Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM marken WHERE isGeloest = 1 AND level = "+level, null);
						
						// Exactly ten solved entries in this level triggers the next-level toast;
						// any other count shows nothing.
						cursor.moveToNext();
						
						if (cursor.getInt(0) == 10) {
							makeToast(context.getString(R.string.nextLevel));
						}
						cursor.close();
					} else {
						// falsche Antwort - oder? vielleicht nur ein Schreibfehler?
						int levenshtein = getLevenshteinDistance(markenname.toLowerCase(), input);

						// Example: name "brasilien", input "brasil" gives distance 3, but the name
						// contains the input and it is longer than 3 characters, so it counts as a
						// near miss costing 2 points; "pero" for "peru" has distance 1 and is also
						// a near miss.
						if (levenshtein < 3 || (markenname.toLowerCase().contains(input) && 3 < input.length())) {
							// Fast richtig
							ivDaumen.setImageResource(R.drawable.ok_nok);
							dekrementScore(2, input);
						} else {
							// Nein, es war KEIN Schreibfehler
							ivDaumen.setImageResource(R.drawable.nok);
							dekrementScore(5, input);
						}
					}
				} else {
					ivDaumen.setImageResource(R.drawable.grey);	
				}
			}
		})).run();		
	}
	

	private void onResume() {
		// open db if closed
		if (null == db) {
			db = context.openOrCreateDatabase("flaggenquiz.sqlite", Context.MODE_PRIVATE, null);
			getLogoInfos();
		}
	}
	
	/**
	 * Rates the score into three bands: exactly 100 is perfect, 60 to 99 is good, everything else,
	 * including 0, is bad.
	 */
	private final void showScoreInfos(final LinearLayout llGeloest) {
		// Daumen - ok - dann daten auslesen und Anzeige machen
		final TextView tvBewertung = (TextView) this.findViewById(R.id.tvBewertung);
		final TextView tvScore = (TextView) this.findViewById(R.id.tvScore);
		
		if (score == 100) {
			llGeloest.setBackgroundResource(R.drawable.scoreinfo_perfekt);
			tvBewertung.setText(R.string.perfect);

			tvScore.setText(context.getString(R.string.score, score));				
		} else if (score < 100 && score >= 60) {
			llGeloest.setBackgroundResource(R.drawable.scoreinfo_good);
			tvBewertung.setText(R.string.good);

			tvScore.setText(context.getString(R.string.score, score));				
		} else {
			llGeloest.setBackgroundResource(R.drawable.scoreinfo_bad);
			tvBewertung.setText(R.string.bad);

			tvScore.setText(context.getString(R.string.score, score));				
		}
	}

	/**
	 * Marks the entry solved in marken and stores the accepted answer as the last input.
	 */
	private final void setGelöstFlag(final String input) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				final ContentValues cv = new ContentValues();
				cv.put("isGeloest", 1);
				cv.put("letzteEingabe", input);
				db.update("marken", cv, "ID = " + logoID, null);
			}
		})).run();
	}
	
	/**
	 * Example: score 3 and abzug 5 gives -2, which falls into the else branch and is stored as 0;
	 * a result of exactly 0 also takes that branch.
	 */
	private final void dekrementScore(final int abzug, final String input) {
		(new Thread(new Runnable() {
			@Override
			public void run() {				
				// calc score and save it
				score -= abzug;
				
				final ContentValues cv = new ContentValues();
				if (score > 0) {
					cv.put("score", score);
					// A null input leaves the stored last input unchanged; the hint purchase
					// passes an empty string, which does overwrite it.
					if (null != input) {
						cv.put("letzteEingabe", input);
					}
					db.update("marken", cv, "ID = " + logoID, null);
				} else {
					// Punkte fallen nicht unter 0
					score = 0;
					cv.put("score", 0);
					if (null != input) {
						cv.put("letzteEingabe", input);
					}
					db.update("marken", cv, "ID = " + logoID, null);
				}
			}
		})).run();
	}

	/**
	 * Fills the fields the constructor relies on: bildname, loesungen, isLogoGeloest,
	 * letzteEingabe, score and the shown markenname, all from the current logoID.
	 */
	private final void getLogoInfos() {
		(new Thread(new Runnable() {

			@Override
			public void run() {

				Cursor cursor = db.rawQuery("SELECT bildname, alternative, isGeloest, letzteEingabe, score, wiki, wikide FROM marken WHERE ID = "+logoID, null);
				cursor.moveToNext();
								
				bildname = cursor.getString(0);
				
				loesungen = new ArrayList<String>();

				// Splits on a literal '|' because split takes a regular expression; "a|b" yields
				// two accepted answers.
				final String[] alternativeLoesungen = cursor.getString(1).split("\\|");
				for (final String s : alternativeLoesungen) {
					loesungen.add(s);
				}
				isLogoGeloest = cursor.getInt(2);
				letzteEingabe = cursor.getString(3);
				score = cursor.getInt(4);
				
				// prüfe ob Markenname in der Gerätesprache vorhanden ...
				cursor.close();
				// The shown name prefers the device language and falls back to English when no
				// such row exists.
				cursor = db.rawQuery("SELECT name FROM laender WHERE logoid = "+logoID+" AND lang = '"+Locale.getDefault().getLanguage()+"' LIMIT 1", null);

				cursor.moveToNext();
				// wenn nicht, dann englischen Namen zeigen, Ergebnisanzeige
				if (cursor.getCount() == 0) {
					cursor.close();
					cursor = db.rawQuery("SELECT name FROM laender WHERE logoid = "+logoID+" AND lang = 'en' LIMIT 1", null);
					cursor.moveToNext();
				}
				
				markenname = cursor.getString(0);
				
				// Lösungen hinzufügen.
				cursor.close();
				// Names in every language are accepted as answers, not only the one shown.
				cursor = db.rawQuery("SELECT name FROM laender WHERE logoid = "+logoID, null);
				while (cursor.moveToNext()) {
					loesungen.add(cursor.getString(0));
				}
				
				// close cursor
				cursor.close();
			}

		})).run();
	}
	
	
	/**
	 * Counts the minimum single-character inserts, deletes and substitutions; example: "peru" and
	 * "pero" differ by one substitution, so the result is 1.
	 */
	private final int getLevenshteinDistance(final String s, final String t) {
		
		if (s == null || t == null) {
			throw new IllegalArgumentException("Strings must not be null");
		}

		/*
               Rather than a full matrix of size s.length()+1 by t.length()+1, two
               single-dimensional arrays of length s.length()+1 are kept.  d is the
               current working distance array; p holds the previous cost counts.  After
               each character of t the two arrays are switched instead of copied.
		 */		
		
		int n = s.length(); // length of s
		int m = t.length(); // length of t
		
		if (n == 0) {
			return m;
		} else if (m == 0) {
			return n;
		}
		
		int p[] = new int[n+1]; //'previous' cost array, horizontally
		int d[] = new int[n+1]; // cost array, horizontally
		int _d[]; //placeholder to assist in swapping p and d
		
		// indexes into strings s and t
		int i; // iterates through s
		int j; // iterates through t
		
		char t_j; // jth character of t
		
		int cost; // cost

		for (i = 0; i<=n; i++) {
			p[i] = i;
		}
		
		for (j = 1; j<=m; j++) {
			t_j = t.charAt(j-1);
			// The first column holds the cost of deleting the first j characters of t.
			d[0] = j;
			
			for (i=1; i<=n; i++) {
				cost = s.charAt(i-1)==t_j ? 0 : 1;
				// minimum of cell to the left+1, to the top+1, diagonally left and up +cost
				d[i] = Math.min(Math.min(d[i-1]+1, p[i]+1),  p[i-1]+cost);
			}

			// copy current distance counts to 'previous row' distance counts
			_d = p;
			p = d;
			d = _d;
		} 
		
		// our last action in the above loop was to switch d and p, so p now 
		// actually has the most recent cost counts
		return p[n];
	}
	

	// prüfe ob eine textuelle Antwort (String) in einem Array (Liste von Lösungen) enthalten ist.
	// whitespaces ausgeklammert. - Sonderzeichen abgefangen!
	private final boolean inArray(final String search, final ArrayList<String> arr) {
		// An empty list returns false; each candidate is normalised the same way as the search
		// text before comparison.
		boolean found = false;

		for (int i=0; i<arr.size(); i++) {
			if (replaceAkzente(arr.get(i).toLowerCase().trim()).equals(search)) {
				found = true;
				break;
			}
		}

		return found;
	}
	
	/**
	 * Example: "côte d'ivoire" loses the space and apostrophe and gets plain vowels, becoming
	 * "cotedivoire".
	 */
	private String replaceAkzente(String s) {
		return s.replace(" ", "").replace("\'", "").replaceAll("[èéêë]","e").replaceAll("[ûù]","u").replaceAll("[ïî]", "i").replaceAll("[àâ]", "a").replaceAll("ô", "o");
	}

	// letzte Eingabe speichern
	private final void saveLastInput(final String input) {
		(new Thread(new Runnable() {
			@Override
			public void run() {

				// Records every non-empty attempt as the last input, right or wrong.
				final ContentValues cv = new ContentValues();
				cv.put("letzteEingabe", input);
				// The global try counter lives in the single trys row with ID 1.
				db.update("marken", cv, "ID = " + logoID, null);
				
				// -- Statistik ---- Anzahl der Versuche
				db.execSQL("UPDATE trys SET trys=trys+1 WHERE ID = 1");
			}
		})).run();
	}

	
	/**
	 * Shows a long toast with a custom layout, placed at the bottom edge raised by 50 pixels.
	 */
	private void makeToast(final String text) {
		final LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.toast_layout_root));

		final TextView tvText = (TextView) layout.findViewById(R.id.text);
		tvText.setText(text);

		final Toast toast = new Toast(context.getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 50);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back closes the dialog the same way as the solved panel: refresh the parent, then close
		// the database; the context must be an UebersichtLevel for this cast.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			((UebersichtLevel) context).refresh();

			// close DB
			if (null != db) {
				try {
					db.close();
				} catch (final Exception e) {
					// ignore
				}
			}
		}
		
		// The default handling still runs, so the dialog is cancelled as usual.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the database when the dialog stops; exceptions from close are ignored.
		if (null != db) {
			try {
				db.close();
			} catch (final Exception e) {
				// ignore
			}
		}
	}

}
