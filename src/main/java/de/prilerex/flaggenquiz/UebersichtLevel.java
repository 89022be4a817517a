/*
 * Shows one quiz level as a grid of logo thumbnails with the level's score and progress, and opens
 * a question dialog per logo or moves on to the next level. onCreate reads the level number from
 * the launching intent and opens the database, which stays open until onDestroy. It then calls
 * refresh, which queries the level's entries, builds one thumbnail per entry with a right or wrong
 * overlay, and lays them out four per row. onCreate also loads a banner ad and switches to the
 * second ad view when that one loads.
 */
package de.prilerex.flaggenquiz;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.madvertise.android.sdk.MadvertiseView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class UebersichtLevel extends Activity
{
	// Variablen
	private Bitmap bMap, bMapFertig, bMapScaled, bMapScaledFertig;
	/**
	 * Level number from the intent extra "level"; it is used in every query and passed to each
	 * question dialog.
	 */
	private int level;
	private SQLiteDatabase db;
	private TableRow row1, row2, row3, row4, row5, row6, row7, row8, row9, row10, row11, row12, row13;
	/**
	 * Thumbnails built by the last refresh, in query order.
	 */
	private ArrayList<ImageView> arrImages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uebersichtlevel);
		
		level = getIntent().getExtras().getInt("level");
		TextView tvLevel = (TextView) findViewById(R.id.tvLevel);
		tvLevel.setText(getString(R.string.level, level));
		
		// Datenbank öffnen
		db = openOrCreateDatabase("flaggenquiz.sqlite", MODE_PRIVATE, null);
		
		// Only seven rows are bound, so refresh can place at most 28 thumbnails.
		row1 = (TableRow) findViewById(R.id.tableRow1);
		row2 = (TableRow) findViewById(R.id.tableRow2);
		row3 = (TableRow) findViewById(R.id.tableRow3);
		row4 = (TableRow) findViewById(R.id.tableRow4);
		row5 = (TableRow) findViewById(R.id.tableRow5);
		row6 = (TableRow) findViewById(R.id.tableRow6);
		row7 = (TableRow) findViewById(R.id.tableRow7);
		
		refresh();
		
		// Anzeigen
	    try
	    {
		    final AdView adView = (AdView) this.findViewById(R.id.adView);
			final AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
	    	
	    	final MadvertiseView madvertiseView = (MadvertiseView) this.findViewById(R.id.madad);
	        madvertiseView.setMadvertiseViewCallbackListener(new MadvertiseView.MadvertiseViewCallbackListener()
	        {
				public void onError(Exception exception) {}
	        	public void onIllegalHttpStatusCode(int statusCode, String message) {}
	        	
	        	// Only one ad is visible at a time: a loaded second ad hides the first, and a
	        	// failed one shows the first again.
	        	public void onLoaded(boolean succeed, MadvertiseView madView)
	        	{
	        		if (succeed)
	        		{
	        			adView.setVisibility(View.GONE);
	        			madvertiseView.setVisibility(View.VISIBLE);
	        		}
	        		else
	        		{
	        			madvertiseView.setVisibility(View.GONE);
	        			adView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        });
	    }
	    catch (Exception e) {e.printStackTrace();}
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the connection opened in onCreate; refresh cannot query after this.
		if (db != null) db.close();
	}
	
	/**
	 * Builds the click handler for one thumbnail, which opens the question dialog for that entry
	 * ID and the current level.
	 */
	View.OnClickListener getOnClickShowLogoAufgabe(final ImageView image, final int logoID)
	{
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				LogoAufgabeDialog logoAufgabeDialog = new LogoAufgabeDialog(UebersichtLevel.this, logoID, level);
				logoAufgabeDialog.show();
			}
		};
	}
	
	// Bilder übereinander anzeigen
	public final Bitmap combineImages(Bitmap c, Bitmap s)
	{
		// The result has the size of c, and s is drawn over it from the top-left corner; refresh
		// passes two 72x72 bitmaps, so they line up.
		Bitmap cs = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(cs);
		comboImage.drawBitmap(c, 0f, 0f, null);
		comboImage.drawBitmap(s, 0f, 0f, null);
		return cs;
	}
	
	public final void refresh()
	{
		// Alle Fertigen Logos dieses Levels auslesen
		final Cursor cursorScore = db.rawQuery("SELECT SUM(score), COUNT(ID), (SELECT COUNT(id) FROM marken WHERE level = " + level + " ) FROM marken WHERE isGeloest = 1 AND level = " + level, null);
		cursorScore.moveToNext();
		
		TextView tvScore = (TextView) findViewById(R.id.tvScore);
		tvScore.setText(getString(R.string.score, cursorScore.getInt(0)));
		
		// Fortschrittsbalken setzen
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbFortschritt);
		// Percentage solved by integer division, e.g. 12 of 28 gives 1200 / 28 = 42.
		progressBar.setProgress((cursorScore.getInt(1)*100)/cursorScore.getInt(2));
		progressBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Levels go up to 7. Below that, ten solved entries unlock the next level, which
				// replaces this activity; otherwise a toast names the shortfall, e.g. 7 solved
				// shows 3 missing. The counts come from cursorScore as read during this refresh.
				if (level < 7)
				{
					if (cursorScore.getInt(1) >= 10)
					{
						finish();
						Intent intent = new Intent(getBaseContext(), UebersichtLevel.class);
						intent.putExtra("level", level+1);
						startActivity(intent);
					}
					else
					{
						makeToast(getString(R.string.fehlendeLogosNextLevel2, 10-cursorScore.getInt(1), level, level+1));
					}
				}
			}
		});
		
		// Returns one row per entry of the level, giving its ID, image name, solved flag and
		// score.
		final Cursor cursor = db.rawQuery("SELECT ID, bildname, isGeloest, score, (SELECT SUM(score) FROM marken WHERE isGeloest = 1 AND level = " + level + ") FROM marken WHERE level = " + level, null);
		
		arrImages = new ArrayList<ImageView>();
		
		while (cursor.moveToNext())
		{
			ImageView image = new ImageView(this);
			
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at half width and height before scaling to 72x72 pixels, keeping the
				// full-size bitmap out of memory.
				options.inSampleSize = 2;
				
				// The asset name is the lowercased image name plus .png. A missing asset throws
				// IOException, so that entry gets an empty image with no click handler but still
				// takes a grid cell.
				InputStream is = this.getAssets().open(cursor.getString(1).toLowerCase()+".png");
				bMap = BitmapFactory.decodeStream(is, null, options);
				is.close();
				bMapScaled = Bitmap.createScaledBitmap(bMap, 72, 72, true);
				
				// Solved entries get the right overlay, and unsolved ones scoring below 100 get
				// the wrong overlay; unsolved ones with 100 or more stay plain.
				if (cursor.getInt(2) == 1)
				{
					is = this.getAssets().open("richtig.png");
					bMapFertig = BitmapFactory.decodeStream(is);
					is.close();
					bMapScaledFertig = Bitmap.createScaledBitmap(bMapFertig, 72, 72, true);
					bMapScaled =  combineImages(bMapScaled, bMapScaledFertig);
				}
				else if (cursor.getInt(3) < 100)
				{
					is = this.getAssets().open("falsch.png");
					bMapFertig = BitmapFactory.decodeStream(is);
					is.close();
					bMapScaledFertig = Bitmap.createScaledBitmap(bMapFertig, 72, 72, true);
					bMapScaled =  combineImages(bMapScaled, bMapScaledFertig);
				}
				
				image.setImageBitmap(bMapScaled);
				image.setOnClickListener(getOnClickShowLogoAufgabe(image, cursor.getInt(0)));
			}
			catch (IOException e) { e.printStackTrace(); }
	
			arrImages.add(image);
		}
		cursor.close();

		// Clearing first lets refresh run again without duplicating thumbnails.
		row1.removeAllViews();
		row2.removeAllViews();
		row3.removeAllViews();
		row4.removeAllViews();
		row5.removeAllViews();
		row6.removeAllViews();
		row7.removeAllViews();
		
		// Four per row: indexes 0 to 3 go to row1 and 4 to 7 to row2, up to 24 to 27 in row7; any
		// later index is not shown.
		for (int i = 0; i < arrImages.size(); i++)
		{
			if (i <= 3)
			{
				row1.addView(arrImages.get(i));
			}
			else if (i <= 7)
			{
				row2.addView(arrImages.get(i));
			}
			else if (i <= 11)
			{
				row3.addView(arrImages.get(i));
			}
			else if (i <= 15)
			{
				row4.addView(arrImages.get(i));
			}
			else if (i <= 19)
			{
				row5.addView(arrImages.get(i));
			}
			else if (i <= 23)
			{
				row6.addView(arrImages.get(i));
			}
			else if (i <= 27)
			{
				row7.addView(arrImages.get(i));
			}
		}
	}
	
	/**
	 * Shows text in the custom toast layout, 50 pixels above the bottom edge, for the long
	 * duration.
	 */
	private final void makeToast(final String text)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView tvText = (TextView) layout.findViewById(R.id.text);
		tvText.setText(text);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 50);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Back finishes the activity, and then the default key handling also runs.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
