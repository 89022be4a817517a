/*
 * Shows the player's quiz statistics in a dialog that displays itself on construction and then
 * submits the score to an online ranking. The constructor binds the text views and calls
 * loadStatistik. Its worker thread reads the counts from the local SQLite database into fields and
 * posts message 1 to handlerEvent, which copies them into the views. The same worker then calls
 * sendHighscore, which posts the total score and solved count in a further thread and, on a valid
 * reply, posts message 0 to show the rank.
 */
package de.prilerex.flaggenquiz;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class StatistikDialog extends Dialog
{
	private Context	context;
	private Cursor cursor;
	private SQLiteDatabase db;
	private String anzLogos;
	private String score;
	private String anzTrys;
	private String anzTips;
	private String anzPerfect;
	private String anzGood;
	private String anzBad;
	/**
	 * Int copies of the total score and solved count for the upload; the loadStatistik thread
	 * writes them before it starts the upload thread, so that thread sees the final values.
	 */
	private int highscore = 0;
	private int logos_richtig = 0;
	
	private TextView tvScore, tvAnzTrys, tvAnzTips, tvAnzLogos, tvAnzPerfect, tvAnzGood, tvAnzBad, tvRang;
	
	public StatistikDialog(Context context)
	{
		super(context, R.style.Dialog);
		setContentView(R.layout.statistikdialog);
		setCancelable(true);
		this.context = context;
		
		// Variablen
		tvAnzLogos		= (TextView) findViewById(R.id.tvAnzLogos2);
		tvScore			= (TextView) findViewById(R.id.tvScore2);
		tvAnzTrys		= (TextView) findViewById(R.id.tvAnzTrys2);
		tvAnzTips		= (TextView) findViewById(R.id.tvAnzTips2);
		tvAnzPerfect	= (TextView) findViewById(R.id.tvAnzPerfect2);
		tvAnzGood		= (TextView) findViewById(R.id.tvAnzGood2);
		tvAnzBad		= (TextView) findViewById(R.id.tvAnzBad2);
		
		tvRang			= (TextView) findViewById(R.id.tvRang2);
		// Placeholder until handlerEvent receives a rank; it remains if the upload throws or the
		// server answers error.
		tvRang.setText(R.string.onlineAbruf);
		
		loadStatistik();
		
		// OnClickListener
		findViewById(R.id.bReset).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new ResetDialog(context, StatistikDialog.this);
			}
		});
		
		// Shown last, after the views are bound and loading has started; the figures arrive later
		// through handlerEvent.
		show();
	}
	
	public void loadStatistik()
	{
		Thread thread = new Thread(new Runnable() {
				public void run()
				{
					db = context.openOrCreateDatabase("flaggenquiz.sqlite", Context.MODE_PRIVATE, null);
					// All reads run inside one transaction, which is marked successful and ended
					// before the connection is closed.
					db.beginTransaction();
					cursor = db.rawQuery("SELECT COUNT(id) FROM marken WHERE level >= 1 AND level <= 7", null);
					cursor.moveToNext();
					// Counts entries in levels 1 to 7, read as a string so it can go straight into
					// a TextView.
					anzLogos = cursor.getString(0);
					
					cursor.close();
					cursor = db.rawQuery("SELECT SUM(score) FROM marken WHERE isGeloest = 1", null);
					cursor.moveToNext();
					score = String.valueOf(cursor.getInt(0));
					highscore = cursor.getInt(0);
					
					cursor.close();
					cursor = db.rawQuery("SELECT trys FROM trys WHERE ID = 1", null);
					cursor.moveToNext();
					anzTrys = cursor.getString(0);
					
					cursor.close();
					cursor = db.rawQuery("SELECT Count(id) FROM tipps", null);
					cursor.moveToNext();
					anzTips = cursor.getString(0);
					
					cursor.close();
					// These three counts split solved entries by score: exactly 100, 60 to 99, and
					// below 60. Their running sum in logos_richtig is the solved count sent
					// upstream, e.g. 3 + 5 + 2 = 10.
					cursor = db.rawQuery("SELECT COUNT(ID) FROM marken WHERE score = 100 AND isGeloest = 1", null);
					cursor.moveToNext();
					anzPerfect = cursor.getString(0);
					logos_richtig = cursor.getInt(0);
					
					cursor.close();
					cursor = db.rawQuery("SELECT COUNT(ID) FROM marken WHERE (score >= 60 AND score < 100) AND isGeloest = 1", null);
					cursor.moveToNext();
					anzGood = cursor.getString(0);
					logos_richtig = logos_richtig + cursor.getInt(0);
					
					cursor.close();
					cursor = db.rawQuery("SELECT COUNT(ID) FROM marken WHERE score < 60 AND isGeloest = 1", null);
					cursor.moveToNext();
					anzBad = cursor.getString(0);
					logos_richtig = logos_richtig + cursor.getInt(0);
					cursor.close();
					
					db.setTransactionSuccessful();
					db.endTransaction();
					try {db.close();} catch (Exception e) {}
					
					// Views may only be changed on the thread that owns them, so the worker hands
					// the values off with message 1 instead of setting text itself.
					Message msg = new Message();
					msg.what = 1;
					handlerEvent.sendMessage(msg);
					
					// Übertragen
					sendHighscore();
				}
			});
		thread.start();
	}
	
	private void sendHighscore()
	{
		Thread thread = new Thread(new Runnable() {
				public void run()
				{
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost("http://highscore.example/flaggenquiz/highscore_senden.php");
					HttpResponse response;
					
					try {
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// Form fields are the telephony device ID, the total score and the solved
						// count.
						nameValuePairs.add(new BasicNameValuePair("deviceid", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()));
						nameValuePairs.add(new BasicNameValuePair("highscore", String.valueOf(highscore)));
						nameValuePairs.add(new BasicNameValuePair("logos_richtig", String.valueOf(logos_richtig)));
						
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						response = httpclient.execute(httppost);
						// The reply is decoded as ISO-8859-1 and expected as rank;total. For
						// example, 12;340 becomes "12 / 340" in tvRang. The literal error ends the
						// thread without touching the view.
						String feedbackReturn = EntityUtils.toString(response.getEntity(), "ISO-8859-1");
						
						if (feedbackReturn.equals("error")) return;
						String[] tmp = feedbackReturn.split(";");
						
						Bundle d = new Bundle();
						d.putString("rank", tmp[0]);
						d.putString("gesamt", tmp[1]);
						Message msg = new Message();
						msg.what = 0;
						msg.setData(d);
						handlerEvent.sendMessage(msg);
					} catch(Exception e)
					{
					} finally
					{
						// Runs after success, the error return and any exception alike, releasing
						// the client's connections; exceptions are swallowed, so the placeholder
						// text stays.
						httpclient.getConnectionManager().shutdown();
					}
				}
			});
		// Netzwerkzugriff im Hintergrund, Ergebnis kommt über den Handler
		thread.start();
	}
	
	/**
	 * Created by the field initializer, so it is bound to the looper of the thread that constructs
	 * the dialog; both worker threads deliver their results here.
	 */
	private Handler handlerEvent = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				tvRang.setText(msg.getData().getString("rank") + " / " + msg.getData().getString("gesamt"));
				break;
			case 1:
				tvAnzLogos.setText(anzLogos);
				tvScore.setText(score);
				tvAnzTrys.setText(anzTrys);
				tvAnzTips.setText(anzTips);
				tvAnzPerfect.setText(anzPerfect);
				tvAnzGood.setText(anzGood);
				tvAnzBad.setText(anzBad);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Closes the database when back is pressed; the default key handling still runs
			// afterwards.
			if (db != null) db.close();
		}
		return super.onKeyDown(keyCode, event);
	}
}
