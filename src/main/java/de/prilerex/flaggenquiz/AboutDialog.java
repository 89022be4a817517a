package de.prilerex.flaggenquiz;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

/**
 * Dialog that shows itself on construction and advances its flipper to the next view every 7.5
 * seconds.
 */
public class AboutDialog extends Dialog {

	private final int FLIPPER = 1;
	private ViewFlipper flipper;

	private Message message;
	private Thread flipperThread;

	public AboutDialog(Context context)
	{
		super(context, R.style.Dialog);

		setContentView(R.layout.aboutdialog);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle(R.string.about);
		setCancelable(true);

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.anim));

		// Einen neuen Thread(anderes Programm/Subprogramm) der im Hintergrund
		// läuft erstellen, der alle 7500millisec(7,5sec) im Flipper auf die
		// nächste Ansicht wechselt
		flipperThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Loops until onStop interrupts it when the dialog is dismissed.
					for(;;)
					{
						// Thread pausiert für 7,5sec
						Thread.sleep(7500);

						// A fresh Message is needed per send because a Message must not be reused
						// once it has been queued.
						message = new Message(); message.what = FLIPPER;	// Dadurch wird handlerAbout ein andere
																			// Befehl zugewiesen

						handlerAbout.sendMessage(message);					// Die message wird an handlerAbout
																			// übergeben
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		flipperThread.start();

		show();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		flipperThread.interrupt();
	}

	/**
	 * Created on the constructing thread, so showNext runs on the UI thread rather than on the
	 * background thread that posts the messages.
	 */
	public Handler handlerAbout = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case FLIPPER:
				{
					flipper.showNext();
					break;
				}
				default: super.handleMessage(msg);
			}
		}
	};
}
