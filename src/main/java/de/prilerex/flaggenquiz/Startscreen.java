/*
 * Runs the quiz's start screen: a horizontal gallery of eleven tiles for about, statistics, seven
 * levels, a locked placeholder and a link to another app, backed by a bundled SQLite database of
 * entries. A level tile unlocks once at least ten entries of the level before it are solved. On
 * first start the database is copied from the assets. When the stored version number is below
 * VERSIONSCODE, showing the progress dialog starts run() on a worker thread. That thread saves the
 * player's progress, recopies the asset database, writes the progress back and messages the
 * handler, which reopens db and rebuilds the gallery. The activity, its listeners and ImageAdapter
 * all share db, mFree and mRichtigeLogos, and onResume refreshes them in the order the listeners
 * need.
 */
package de.prilerex.flaggenquiz;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Startscreen extends Activity implements Runnable{

	//Globale Variabeln
	private Intent intent;
	private SharedPreferences.Editor editor;
	private SQLiteDatabase db;
	private Cursor cursor;
	private Gallery gallery;
	/**
	 * Unlock flag per gallery position: positions 0-2 and 10 stay true, 9 stays false, and 3-8 are
	 * rewritten by ImageAdapter.getView from the solved counts.
	 */
	private boolean[] mFree = {true, true, true, false, false, false, false, false, false , false, true}; 
	/**
	 * Index p holds the solved count of level p-2, the level before the tile at position p; only
	 * indices 3-9 are filled by setRightLogosArr, the rest stay 0.
	 */
	private int[] mRichtigeLogos = new int[11];
	private TextView tvNextLevel;
	/**
	 * Gallery position to reselect after the gallery is rebuilt; it starts at 2, the first level
	 * tile.
	 */
	private int lastSelectedLevel = 2;
	
	//Dialogs
	private ProgressDialog mProgressDialog;
	/**
	 * Dialog id passed to showDialog and removeDialog; onCreateDialog only builds a dialog for
	 * this id.
	 */
	private static final int PROGRESS_DIALOG = 0;
	
	/**
	 * Compared with the stored "versionsnummer" preference, so raising it makes the next start run
	 * the database migration in run().
	 */
	public static final int VERSIONSCODE = 14; //Aktueller Versionscode
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startscreen);
		
		SharedPreferences prefs = getSharedPreferences("FlaggenQuiz", MODE_PRIVATE);
		// Kept as a field because run() on the worker thread also writes the version number
		// through it.
		editor = prefs.edit();
		
		gallery = (Gallery)findViewById(R.id.mygallery);
		
		//wenn die App zum ersten Mal ausgeführt wird
		if(prefs.getInt("versionsnummer", 0) == 0){			
			// A stored value of 0 means the preference was never written, so this is a first start
			// and there is no progress to keep.
			editor.putInt("versionsnummer", VERSIONSCODE);
			editor.commit();
		
			// Copying into the app's databases directory lets openOrCreateDatabase find the file
			// by its bare name.
			copyDB(getApplicationInfo().dataDir + "/databases/", "flaggenquiz.sqlite");
			db = openOrCreateDatabase("flaggenquiz.sqlite", MODE_PRIVATE, null);
		}else{
			// Opened before the migration check so onResume has a database to read while the
			// dialog is showing.
			db = openOrCreateDatabase("flaggenquiz.sqlite", MODE_PRIVATE, null);
			//nach einem Update der App wird die Datenbank aktualisiert
			if(prefs.getInt("versionsnummer", 0) < VERSIONSCODE) showDialog(PROGRESS_DIALOG);
		}
		
		tvNextLevel = (TextView)findViewById(R.id.tvNextLevel);
		
		//Facebook Button
		findViewById(R.id.ivFacebook).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String url = "http://www.facebook.com/SampleQuizMaker";
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);	
			}
		});
		
		//Ratebutton
		findViewById(R.id.ivRating).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				String url = "market://details?id=de.prilerex.flaggenquiz";
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});
		
		//Feedbackbutton
		findViewById(R.id.ivFeedback).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				new FeedbackDialog(Startscreen.this);			
			}
		});
	}
	
	private void loadGallery(){

		// Each load builds a fresh adapter, so every tile is redrawn from the current database
		// contents.
		gallery.setAdapter(new ImageAdapter(Startscreen.this));
		gallery.setOnItemClickListener(clickListener);
		gallery.setSpacing(12);
		gallery.setSelection(2);
		// The last setSelection wins, so the tile chosen before the reload is selected again.
		gallery.setSelection(lastSelectedLevel);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				lastSelectedLevel = position;
				
				// Level number whose ten solved entries unlock the tile at this position, e.g.
				// position 4 (level 3) gives 2.
				int vorherigesLevel = position - 2;
				
				//TextView verändern
				if(mFree[position] == false && vorherigesLevel != 7){	
					int fehlendeLogos = 10 - mRichtigeLogos[position];
					tvNextLevel.setText(getString(R.string.fehlendeLogosNextLevel, fehlendeLogos, vorherigesLevel));
				}else if(position == 10){
					tvNextLevel.setText(getString(R.string.newGame));
				}else{
					tvNextLevel.setText("");
				}	
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}
	
	//sendet den aktuellen Highscore
	private void sendHighscore(){
		
		//neuer Thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				//Setup Verbindung
				HttpClient httpclient = new DefaultHttpClient();
	            // Runs on its own thread because Android forbids network calls on the main thread;
	            // the form posts the device id, the sum of scores of solved entries and their
	            // count.
	            HttpPost httppost = new HttpPost("http://highscores.example/flaggenquiz/highscore_senden.php");

	            try {
	            	
	            	//Daten hinzufügen und senden
	            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	            	nameValuePairs.add(new BasicNameValuePair("deviceid", ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()));
	            	// The aggregate query always yields exactly one row, so moving to it succeeds
	            	// even when nothing is solved.
	            	Cursor cursor = db.rawQuery("SELECT SUM(score), COUNT(ID) FROM marken WHERE isGeloest = 1", null);
	            	cursor.moveToNext();
	            	nameValuePairs.add(new BasicNameValuePair("highscore", String.valueOf(cursor.getInt(0))));
	            	nameValuePairs.add(new BasicNameValuePair("logos_richtig", cursor.getString(1)));
	            	cursor.close();
	            	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            	
	                httpclient.execute(httppost);
	            } catch (Exception e) {
	                // Any failure, network or database, is only printed; nothing is retried and
	                // the screen carries on.
	                e.printStackTrace();
	            } finally {
	            	// Runs in finally so the client's connections are released whether or not the
	            	// post succeeded.
	            	httpclient.getConnectionManager().shutdown();
	            }
			}
		}).start();
		
	}
		
	//Wenn Benutzer von LEvelauswahl kommt oder wenn Activity richtig gestartet wird
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// setRightLogosArr must run before loadGallery because the gallery's selection listener
		// reads mRichtigeLogos; the highscore is sent on every resume.
		if(db != null){
			setRightLogosArr();
			sendHighscore();
			loadGallery();
			
		}

	}
	
	//fügt die richtigen Logos in das Array ein
	private void setRightLogosArr(){
		
		// Each level's count goes to index level + 2, e.g. level 1 to index 3, matching the click
		// checks. The shared cursor field is closed before it is reused.
		cursor = db.rawQuery("SELECT Count(id) FROM marken WHERE level = 1 AND isGeloest = 1", null);
		cursor.moveToNext();
		mRichtigeLogos[3] = cursor.getInt(0);

		cursor.close();
		cursor = db.rawQuery("SELECT Count(id) FROM marken WHERE level = 2 AND isGeloest = 1", null);
		cursor.moveToNext();
		mRichtigeLogos[4] = cursor.getInt(0);
		
		cursor.close();
		cursor = db.rawQuery("SELECT Count(id) FROM marken WHERE level = 3 AND isGeloest = 1", null);
		cursor.moveToNext();
		mRichtigeLogos[5] = cursor.getInt(0);
		
		cursor.close();
		cursor = db.rawQuery("SELECT Count(id) FROM marken WHERE level = 4 AND isGeloest = 1", null);
		cursor.moveToNext();
		mRichtigeLogos[6] = cursor.getInt(0);
		
		cursor.close();
		cursor = db.rawQuery("SELECT Count(id) FROM marken WHERE level = 5 AND isGeloest = 1", null);
		cursor.moveToNext();
		mRichtigeLogos[7] = cursor.getInt(0);
		
		cursor.close();
		cursor = db.rawQuery("SELECT Count(id) FROM marken WHERE level = 6 AND isGeloest = 1", null);
		cursor.moveToNext();
		mRichtigeLogos[8] = cursor.getInt(0);
		
		cursor.close();
		cursor = db.rawQuery("SELECT Count(id) FROM marken WHERE level = 7 AND isGeloest = 1", null);
		cursor.moveToNext();
		mRichtigeLogos[9] = cursor.getInt(0);
		
		cursor.close();
	}
	
	//Methode, um Datenbank zu kopieren
	private void copyDB(String db_path,String db_name){
		 try{
		      File path = new File(db_path);
		      // Creates the databases directory, which may not exist yet on a first start.
		      path.mkdirs();
		      InputStream is = getAssets().open(db_name);
	  
		      String out_filename = db_path + db_name;
	  
		      try{
		        File f2 = new File(out_filename);
		        // Removes any existing database file so the asset copy replaces it completely.
		        f2.delete();
		      }catch(Exception e){
		      }
	  
		      OutputStream os = new FileOutputStream(out_filename);  
	  
	  
		      byte[] buffer = new byte[1024];
		      int length;
	  
		      // Copies in 1 KB chunks until read signals end of stream.
		      while ((length = is.read(buffer))>0){
		    	  os.write(buffer, 0, length);
		      }

		      os.flush();
		      os.close();
		      is.close();
		 }catch(IOException e){
		      // A failed copy is only printed; callers then open the database by name, which
		      // creates the file if it is absent.
		      e.printStackTrace();
		 }
	}
	
	//lädt die Galerie neu
	public void refresh(){
		// Same rebuild as loadGallery but always selects tile 2 and installs no selection
		// listener, so the hint text is not updated by it.
		setRightLogosArr();
		gallery.setAdapter(new ImageAdapter(Startscreen.this));
		gallery.setOnItemClickListener(clickListener);
		gallery.setSpacing(12);
		gallery.setSelection(2);
	}
	
	//wenn Back-Button gedrückt wurde, wird die Activity beendet
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    if (KeyEvent.KEYCODE_BACK == keyCode) { 
	       // Back finishes the activity, and super still runs so default key handling also
	       // applies.
	       finish();  
	    } 
	    
	    return super.onKeyDown(keyCode, event);  
	} 
	
	//OnCLick der Galerie
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {	
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
        	
        	// Gallery positions map to actions. Level tiles 3-8 open level position - 1 only when
        	// the previous level has at least ten solved entries, the same threshold getView uses
        	// to lock them. Position 9 has no case, so tapping it does nothing.
        	switch (position) {
			case 0:	
				new AboutDialog(Startscreen.this);
				break;
			case 1:
				new StatistikDialog(Startscreen.this);
				break;
			case 2: //Level 1
				intent = new Intent(getBaseContext(), UebersichtLevel.class);
				intent.putExtra("level", 1);
				startActivity(intent);		
				break;
			case 3: //Level2
				if(mRichtigeLogos[3] >= 10){
					intent = new Intent(getBaseContext(), UebersichtLevel.class);
					intent.putExtra("level", 2);
					startActivity(intent);
				}
				break;
			case 4: //Level3
				if(mRichtigeLogos[4] >= 10){
					intent = new Intent(getBaseContext(), UebersichtLevel.class);
					intent.putExtra("level", 3);
					startActivity(intent);
				}
				break;
				
			case 5: //Level4
				if(mRichtigeLogos[5] >= 10){
					intent = new Intent(getBaseContext(), UebersichtLevel.class);
					intent.putExtra("level", 4);
					startActivity(intent);				
				}
				break;
			case 6: //Level5
				if(mRichtigeLogos[6] >= 10){
					intent = new Intent(getBaseContext(), UebersichtLevel.class);
					intent.putExtra("level", 5);
					startActivity(intent);				
				}
				break;
			case 7: //Level6
				if(mRichtigeLogos[7] >= 10){
					intent = new Intent(getBaseContext(), UebersichtLevel.class);
					intent.putExtra("level", 6);
					startActivity(intent);			
				}
				break;
			case 8: //Level7
				if(mRichtigeLogos[8] >= 10){
					intent = new Intent(getBaseContext(), UebersichtLevel.class);
					intent.putExtra("level", 7);
					startActivity(intent);				
				}
				break;
			case 10:
				String url = "market://details?id=de.prilerex.capitalquiz";
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				break;
			}
        }
    };

    //Progress Dialog für die DB-Aktualisierung
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getText(R.string.aktualisiereDB));
                // Not cancelable, so the user cannot leave the dialog while the database file is
                // being replaced.
                mProgressDialog.setCancelable(false);

                // Starting the worker here means creating this dialog is what starts the migration
                // in run(); the handler removes the dialog when run() finishes.
                new Thread(this).start();
                return mProgressDialog;

            default:
                return mProgressDialog;
        }
    }

    //wird im Thread ausgeführt
    public void run() {
    	// The new version is stored first, so the migration is not started again on the next
    	// launch.
    	editor.putInt("versionsnummer", VERSIONSCODE);
		editor.commit();	
    	
    	//Daten aus der Tabelle 'marken' holen
    	HashMap<Integer, Object[]> tmpMarken = new HashMap<Integer, Object[]>();  
		
		//Daten aus der Tabelle 'tips' holen
		HashMap<Integer, Integer> tmpTips = new HashMap<Integer, Integer>();
		
		int versuche;
		
    	SQLiteDatabase dbOld = openOrCreateDatabase("flaggenquiz.sqlite", MODE_PRIVATE, null);	
    	dbOld.beginTransaction();
    	
    	//Daten aus der Tabelle 'marken' holen
    	Cursor cursor = dbOld.rawQuery("SELECT id, isGeloest, letzteEingabe, score FROM marken ORDER BY id", null);
    	
    	// Collects each entry's id with its solved flag, last input and score, so the progress can
    	// be reapplied after the file is replaced.
    	while((cursor != null) && (cursor.getCount() > 0) && cursor.moveToNext()){
    		Object[] object = new Object[3];
    		
    		object[0] = cursor.getInt(1);
    		object[1] = cursor.getString(2);
    		object[2] = cursor.getInt(3);
    		
    		tmpMarken.put(cursor.getInt(0), object);
    	}
    	cursor.close();
    	
    	//Daten aus der Tabelle 'tips' holen
    	try{	
    		// Any exception while reading tips, for example a missing table, is swallowed and
    		// leaves tmpTips empty.
    		cursor = dbOld.rawQuery("SELECT id, used FROM tips ORDER BY id", null);
    		
    		while((cursor != null) && (cursor.getCount() > 0) && cursor.moveToNext()){
    			tmpTips.put(cursor.getInt(0), cursor.getInt(1));
    		}
    		cursor.close();
        }catch(Exception e){
        	//ignorieren
        }
        
        //Daten aus der Tabelle 'trys' hohlen
        cursor = dbOld.rawQuery("SELECT trys FROM trys WHERE ID = 1", null);
    	cursor.moveToNext();
    	versuche = cursor.getInt(0);
    	cursor.close();
    	
    	dbOld.setTransactionSuccessful();
    	dbOld.endTransaction();
    	// The old connection is closed before copyDB overwrites the file it points to.
    	dbOld.close();

    	//Datenbank kopieren
		copyDB(getApplicationInfo().dataDir + "/databases/", "flaggenquiz.sqlite");
		
		//neue Datenbank einlesen
    	SQLiteDatabase dbNew = openOrCreateDatabase("flaggenquiz.sqlite", MODE_PRIVATE, null);
    	
    	dbNew.beginTransaction();
    	
    	//geholte Daten aus Tabelle 'marken' einfügen
    	for(int i : tmpMarken.keySet()){
    		Object[] object = tmpMarken.get(i);
    		
    		ContentValues inserts = new ContentValues();
    		inserts.put("isGeloest", (Integer) object[0]);
    		inserts.put("letzteEingabe", object[1].toString());
    		inserts.put("score", (Integer) object[2]);
    		
    		dbNew.update("marken", inserts, "id=" + i , null);
    	}
    	
    	//geholte Daten aus Tabelle 'tips' einfügen
    	try{
	    	for(int i : tmpTips.keySet()){
	    		ContentValues inserts = new ContentValues();
	    		inserts.put("used", tmpTips.get(i));
	    		
	    		// Errors here are swallowed like on the read side, so tips already written stay
	    		// written.
	    		dbNew.update("tips", inserts, "id=" + i, null);
	    	}
    	}catch(Exception e){
    		//ignorieren
    	}
    	
    	//geholte Daten aus Tabelle 'trys' einfügen
    	dbNew.execSQL("UPDATE trys set trys = " + versuche + " WHERE ID = 1");
    	
    	//wenn keine Versuche gespeichert sind, werden sie aus den Punkten berechnet
    	if(versuche == 0){
    		
    		cursor = dbNew.rawQuery("SELECT COUNT(ID) FROM marken WHERE score = 100", null);
    		cursor.moveToNext();
    		versuche = cursor.getInt(0); //Logos bei 100 Punkten
    		cursor.close();
    		
    		cursor = dbNew.rawQuery("SELECT COUNT(ID) FROM marken WHERE (score >= 60 AND score < 100)", null);
    		cursor.moveToNext();
    		versuche = versuche + cursor.getInt(0) * 2;
    		cursor.close();
    		
    		cursor = dbNew.rawQuery("SELECT COUNT(ID) FROM marken WHERE score < 60", null);
    		cursor.moveToNext();
    		versuche = versuche + cursor.getInt(0) * 5;
    		cursor.close();

    	}
    	
    	dbNew.execSQL("Update trys set trys = " + versuche + " WHERE ID = 1");
    	
    	dbNew.setTransactionSuccessful();
    	dbNew.endTransaction();
    	dbNew.close();
    	
    	// The handler was created on the main thread, so this message moves the reload back onto
    	// the UI thread.
    	handler.sendEmptyMessage(0);
    }
    
    //handler refresht die Ansicht
    private final Handler handler = new Handler(){ 		
		@Override
		public void handleMessage(Message msg) {
			// The old connection still points at the replaced file, so it is closed and reopened
			// before the counts and tiles are rebuilt.
			db.close();
			db = openOrCreateDatabase("flaggenquiz.sqlite", MODE_PRIVATE, null);
			
			setRightLogosArr();
			loadGallery();
			
			removeDialog(PROGRESS_DIALOG);
		}    	
    };
	
    //Klasse, in der sich die Galleryitems befinden
    public class ImageAdapter extends BaseAdapter {

		//Globale Variabeln
    	private Context mContext;
    	/**
    	 * Screen density used to turn the dp tile size into pixels.
    	 */
    	private final float mDensity;
    	/**
    	 * Eleven tiles, one per gallery position; entries 3-8 are switched between the open and
    	 * closed image on every getView call.
    	 */
    	private int[] mImageIds = {
    			R.drawable.startkachel,
    			R.drawable.startkachel,
    			R.drawable.startkachel, 
				R.drawable.startkachel,
				R.drawable.startkachel,
	    		R.drawable.startkachel, 
	    		R.drawable.startkachel,
	    		R.drawable.startkachel, 
	    		R.drawable.startkachel,
	    		R.drawable.startkachel,
	        	R.drawable.startkachel_cq,
        };
    	/**
    	 * Tile size in density-independent units before scaling down by 1.3 in getView.
    	 */
    	private static final int ITEM_WIDTH = 300;
        private static final int ITEM_HEIGHT = 206;

         public ImageAdapter(Context c) {   
        	 mContext = c;
        	 
        	 final Resources res = mContext.getResources();
        	 final DisplayMetrics metrics = res.getDisplayMetrics();
        	 mDensity = metrics.density;

         }

         public int getCount() {
             return mImageIds.length;
         }

         public Object getItem(int position) {
             return position;
         }

         public long getItemId(int position) {
             return position;
         }
         
         public View getView(int position, View convertView, ViewGroup parent) { 	 
        	 RelativeLayout global = new RelativeLayout(getApplicationContext());
        	 View level;
        	 View optionen;
        	 ImageView imageView;
        	 
        	 // Example at density 2.0: (300 * 2 + 0.5) / 1.3 = 461.9, truncated to 461 px, and the
        	 // height (206 * 2 + 0.5) / 1.3 = 317.3 gives 317 px.
        	 int width = (int) ((ITEM_WIDTH * mDensity + 0.5f) / 1.3);
             int height = (int) ((ITEM_HEIGHT * mDensity + 0.5f) / 1.3);
        	 global.setLayoutParams(new Gallery.LayoutParams(width,height));
        	 
        	 // Column k counts solved entries of level k + 1. The outer FROM returns one identical
        	 // row per entry, and only the first is read; SQLite matches the table name "Marken"
        	 // regardless of case.
        	 Cursor cursor = db.rawQuery("SELECT " +
        			 "(SELECT COUNT(ID) FROM Marken WHERE level = 1 AND isGeloest = 1), " +
        			 "(SELECT COUNT(ID) FROM Marken WHERE level = 2 AND isGeloest = 1), " +
        			 "(SELECT COUNT(ID) FROM Marken WHERE level = 3 AND isGeloest = 1), " +
        			 "(SELECT COUNT(ID) FROM Marken WHERE level = 4 AND isGeloest = 1), " +
        			 "(SELECT COUNT(ID) FROM Marken WHERE level = 5 AND isGeloest = 1), " +
        			 "(SELECT COUNT(ID) FROM Marken WHERE level = 6 AND isGeloest = 1), " +
        			 "(SELECT COUNT(ID) FROM Marken WHERE level = 7 AND isGeloest = 1)" +
        			 " FROM Marken", null);
        	 
        	cursor.moveToNext();	
        	 
        	// Column k unlocks the tile at position k + 3. These writes to mFree are what the
        	// selection listener and later getView calls read.
        	if(cursor.getInt(0) >= 10){
     			mImageIds[3] = R.drawable.startkachel;
     			mFree[3] = true;
     		}else{
     			mImageIds[3] = R.drawable.startkachel_close;
     			mFree[3] = false;
     		}
        	
        	if(cursor.getInt(1) >= 10){
     			mImageIds[4] = R.drawable.startkachel;
     			mFree[4] = true;
     		}else{
     			mImageIds[4] = R.drawable.startkachel_close;
     			mFree[4] = false;
     		}
        	
        	if(cursor.getInt(2) >= 10){
     			mImageIds[5] = R.drawable.startkachel;
     			mFree[5] = true;
     		}else{
     			mImageIds[5] = R.drawable.startkachel_close;
     			mFree[5] = false;
     		}
        	
        	if(cursor.getInt(3) >= 10){
     			mImageIds[6] = R.drawable.startkachel;
     			mFree[6] = true;
     		}else{
     			mImageIds[6] = R.drawable.startkachel_close;
     			mFree[6] = false;
     		}  
        	
        	if(cursor.getInt(4) >= 10){
     			mImageIds[7] = R.drawable.startkachel;
     			mFree[7] = true;
     		}else{
     			mImageIds[7] = R.drawable.startkachel_close;
     			mFree[7] = false;
     		}
        	
        	if(cursor.getInt(5) >= 10){
     			mImageIds[8] = R.drawable.startkachel;
     			mFree[8] = true;
     		}else{
     			mImageIds[8] = R.drawable.startkachel_close;
     			mFree[8] = false;
     		}      	
        	cursor.close();
        	
        	if (convertView == null) {
                imageView = new ImageView(mContext);
            } else { 
                imageView = (ImageView) convertView;
            }

            // The image is chosen from mImageIds, which was updated just above for positions 3-8.
            imageView.setImageResource(mImageIds[position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            
        	//den jeweiligen Layoutteil laden
            optionen = getLayoutInflater().inflate(R.layout.startkachel_opt, global, false);
        	level = getLayoutInflater().inflate(R.layout.startkachel, global, false);
            
            //Komponenten hinzufügen
        	global.addView(imageView);
    		TextView tvLevel = (TextView)level.findViewById(R.id.tvLevel);
    		
    		TextView tvOptionen = (TextView)optionen.findViewById(R.id.tvOptionen);
        	
    		// Option tiles put their text in tvOptionen, level tiles in tvLevel; the other text
    		// stays as the layout defines it.
    		switch (position) {
			case 0:
				tvOptionen.setText(getString(R.string.about));
				break;
			case 1:
				tvOptionen.setText(getString(R.string.statistik));
				break;
			case 2:
				tvLevel.setText(getString(R.string.level1));
				break;
			case 3:
				tvLevel.setText(getString(R.string.level2));
				break;
			case 4:
				tvLevel.setText(getString(R.string.level3));
				break;
			
			case 5:
				tvLevel.setText(getString(R.string.level4));
				break;
			case 6:
				tvLevel.setText(getString(R.string.level5));
				break;
			
			case 7:
				tvLevel.setText(getString(R.string.level6));
				break;
			case 8:
				tvLevel.setText(getString(R.string.level7));
				break;
			case 9:
				tvOptionen.setText(getString(R.string.newLevels));
				break;
			case 10:
				tvOptionen.setText(getString(R.string.capitalquiz));
				break;
			}
    		
    		// Only unlocked level tiles get score and progress, read for level position - 1.
    		if(position >= 2 && mFree[position] && position < 9){
    			TextView tvScore = (TextView)level.findViewById(R.id.tvScore);
    			cursor = db.rawQuery("SELECT SUM(score) FROM marken WHERE level = " + (position-1) + " AND isGeloest = 1", null);
    			cursor.moveToNext();
    			tvScore.setText(getString(R.string.score, cursor.getInt(0)));
    			cursor.close();
    			cursor = db.rawQuery("SELECT " +
    					"(SELECT COUNT(id) FROM marken WHERE level = " + (position-1) + " AND isGeloest = 1),"
    					+ " COUNT(id) FROM marken WHERE level = " + (position-1), null);
    			TextView tvLogos = (TextView)level.findViewById(R.id.tvLogos);
    			cursor.moveToNext();
    			tvLogos.setText(cursor.getInt(0) + "/" + cursor.getInt(1));
    			// The bar shows solved entries as a percentage, e.g. 7 of 20 gives 7 * 100 / 20 =
    			// 35; for position 2 the flag checked is position 1, which is always true.
    			if(mFree[position-1]){
    				ProgressBar progressBar = (ProgressBar)level.findViewById(R.id.pbFortschritt);
        			progressBar.setProgress(cursor.getInt(0) * 100 / cursor.getInt(1));
        			progressBar.setVisibility(ProgressBar.VISIBLE);
        		}    			
    			cursor.close();
    		}
    		
    		global.addView(optionen);
    		global.addView(level);
    	
    		// The whole RelativeLayout is returned, not the ImageView that convertView was checked
    		// against.
    		return global;
         }
     }
}
