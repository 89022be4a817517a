/*
 * Shows a confirmation dialog that, on Yes, swaps to a second layout and clears quiz progress in
 * the local SQLite database in one transaction. It then refreshes the statistics dialog and the
 * start screen, and closes itself through a handler message.
 */
package de.prilerex.flaggenquiz;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

public class ResetDialog extends Dialog {
	private Context context;
	private StatistikDialog statistikDialog;

	
	public ResetDialog(final Context context, StatistikDialog statistikDialog) {
		super(context, R.style.DialogTranslucent);
		this.context = context;
		this.statistikDialog=statistikDialog;
		setContentView(R.layout.resetdialog);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setCancelable(true);
	
        /* Buttons */
        View bJa=findViewById(R.id.bJa);
        // Hides the question layout and shows the result layout before resetting, so the close-app
        // text stays visible until the handler cancels the dialog.
        bJa.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				findViewById(R.id.linearLayout1).setVisibility(View.GONE);
				findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
				reset();
			}
		});
        
        View bNein=findViewById(R.id.bNein);
        bNein.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();				
			}
		});
        
        ((TextView)findViewById(R.id.tvErgebnis)).setText(R.string.closeApp);
		// Callers need not call show(); the dialog appears as soon as it is constructed.
		show();
	}
	
	/**
	 * Message 0 is the only handled code; reset() sends it last, so the dialog is dismissed only
	 * after the data and views are refreshed.
	 */
	private Handler handlerEvent = new Handler() {  
	    @Override  
	    public void handleMessage(Message msg) {
	      switch(msg.what) {
	      	case 0:
				cancel();
				break;
			default:
				super.handleMessage(msg);
				break;
	      }
	    }  
	};
	
	
	private void reset() {
        Thread thread = new Thread(new Runnable() {
			public void run() {
				SQLiteDatabase db=context.openOrCreateDatabase("flaggenquiz.sqlite", Context.MODE_PRIVATE, null);
				db.beginTransaction();	
		    	ContentValues values = new ContentValues();
		    	values.put("isGeloest", 0);
		    	values.put("score", 100);
		    	values.put("letzteEingabe", "");
		        // An empty where clause applies this update to every row of marken.
		        db.update("marken", values, "", null);
		        values = new ContentValues();
		        values.put("trys","0");
		    	db.update("trys", values, "ID=1", null);
		    	db.execSQL("DELETE FROM tipps");
		        db.setTransactionSuccessful();
		        db.endTransaction();
		        try {
			        db.close();
			   } catch (Exception e) {}
		        // context must be a Startscreen, otherwise the cast on the following line throws.
		        statistikDialog.loadStatistik();				
				((Startscreen) context).refresh();
				handlerEvent.sendEmptyMessage(0);
			}
		});
		// run() executes synchronously on the calling thread
		thread.run();
	}

}
