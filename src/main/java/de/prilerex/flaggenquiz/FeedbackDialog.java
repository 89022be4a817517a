package de.prilerex.flaggenquiz;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Dialog that collects feedback text and an optional email and posts them as a form; it shows
 * itself on construction.
 */
public class FeedbackDialog extends Dialog
{
	private EditText etEmail, etFeedback;
	private Button bSenden, bAbbrechen;
	private Context context;
	private SharedPreferences sharedPreferences;

	private String feedbackReturn;

	private List<NameValuePair> nameValuePairs;
	private HttpPost httppost;
	private HttpClient httpclient;
	private HttpResponse response;
	private HttpEntity entity;

	// Created on the UI thread, so what it runs touches the views from there.
	private Handler handler = new Handler();

	public FeedbackDialog(Context context)
	{
		super(context, R.style.Dialog);

		this.context = context;

		setContentView(R.layout.feedbackdialog);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setCancelable(true);

		// Only the stored "versionsnummer" is read from this preferences file; it defaults to 0
		// when absent.
		this.sharedPreferences = this.context.getSharedPreferences("FlaggenQuiz", Context.MODE_PRIVATE);

		etFeedback = (EditText) findViewById(R.id.etFeedback);
		etEmail = (EditText) findViewById(R.id.etEmail);

		bSenden = (Button) findViewById(R.id.bSenden);
		bSenden.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Empty feedback is rejected here, while an empty email is still sent.
				if(etFeedback.getText().toString().length() > 0)		//Nur senden, wenn wirklich etwas eingegeben wurde
				{
					//Damit Feedback nicht mehrmals hintereinander gesendet werden kann
					bSenden.setClickable(false);

					// The request runs in its own thread; its result is shown through handler on the
					// UI thread.
					final String email = etEmail.getText().toString(), feedback = etFeedback.getText().toString();
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							sendFeedback(email, feedback);
						}
					}).start();
				}
				else	//Ansonsten Anweisung zum Feedback geben
				{
					makeToast(context.getString(R.string.bittefeedbackeingeben));
				}
			}
		});

		bAbbrechen = (Button) findViewById(R.id.bAbbrechen);
		bAbbrechen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		});

		show();
	}

	// Die hier aufgerufene Methode sendet das Feedback.
	private void sendFeedback(String email, String feedback)
	{
		httpclient = new DefaultHttpClient();
		httppost = new HttpPost("http://www.quizfeedback.example/feedback/feedback.php");

		try
		{

			// Capacity 4 matches the four form fields added below.
			nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("packagename", context.getPackageName()));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("feedback", feedback));
			nameValuePairs.add(new BasicNameValuePair("versionsnummer", "" + sharedPreferences.getInt("versionsnummer", 0)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);
			entity = response.getEntity();

			// The server's reply is decoded as ISO-8859-1 and shown to the user verbatim.
			feedbackReturn = EntityUtils.toString(entity, "ISO-8859-1"); // Inputstream wird direkt in einen String
																		// umgeformt

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					cancel();					//Schliessen des Dialogfensters
					makeToast(feedbackReturn);	// Erhaltene Nachricht vom Server in Toast anzeigen
				}
			});
		}
		catch(Exception e)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Only a failure re-enables the button; on success the dialog closes instead.
					bSenden.setClickable(true);					//clickable fuers Senden wird wieder freigegeben
					makeToast(context.getString(R.string.noFeedbackSend));
				}
			});
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
	}

	// Eigene Methode fuer das Erzeugen, Anpassen und Anzeigen eines Toast
	private void makeToast(String text)
	{
		// Inflates a new toast view on every call so each toast carries only its own text.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout,
		                               (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView tvText = (TextView) layout.findViewById(R.id.text);
		tvText.setText(text);

		Toast toast = new Toast(context.getApplicationContext());
		// Shown at the bottom, lifted 50 pixels up from the edge.
		toast.setGravity(Gravity.BOTTOM, 0 , 50);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
