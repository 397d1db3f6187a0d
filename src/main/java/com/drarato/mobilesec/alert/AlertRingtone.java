/*
 * Plays a looping alarm sound from a file in internal storage at full alarm volume, and puts the
 * earlier volume back when stopped. play() must run before stop(), because stop() uses the player,
 * the stream and the saved volume that play() sets up.
 */
package com.drarato.mobilesec.alert;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.drarato.mobilesec.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AlertRingtone
{
	//===========================================================================================
	// Variables
	//===========================================================================================

	private Context context;
	private MediaPlayer mediaPlayer;
	/**
	 * Kept open after play() so the file descriptor given to the player stays valid; stop() closes
	 * it.
	 */
	private FileInputStream stream;
	private int savedStreamVolume;
	
	//===========================================================================================
	// Methods
	//===========================================================================================	
	
	/*
	 * Constructor
	 */
	public AlertRingtone(Context c)
	{
		context = c;
	}

	/*
	 * Presetup and play ringtone
	 */
	public void play()
	{
		mediaPlayer = new MediaPlayer();
		try
		{
			File f = FileUtils.getInternalFile(context, "Alert.ringtone");
			if (!f.exists())
			{
				// On first use the sound is copied from the app assets into this file.
				FileUtils.copyFileFromAssetsToInternal(context, f);
			}
			stream = new FileInputStream(f);
			// Any failure while opening or attaching the file is ignored. The player is then left
			// without a data source, and prepare() below throws an exception that is caught.
			mediaPlayer.setDataSource(stream.getFD());
		}
		catch (IllegalArgumentException e1) { }
		catch (SecurityException e1) { }
		catch (IllegalStateException e1) { }
		catch (IOException e1) { }

		final AudioManager manager = getAudioManager();
		// The current alarm volume is saved before it is raised to the maximum, so stop() can put
		// it back.
		savedStreamVolume = manager.getStreamVolume(AudioManager.STREAM_ALARM);
		final int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		
		manager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
		// The stream type is set before prepare(), as MediaPlayer requires.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mediaPlayer.setLooping(true);
		try
		{
			mediaPlayer.prepare();
			// Looping is on, so playback ends only when stop() is called. A player that could not
			// be prepared (no sound file) is not started.
			mediaPlayer.start();
		}
		catch (IllegalStateException e) { }
		catch (IOException e) { }
	}
	
	/*
	 * Stop ringtone
	 */
	public void stop()
	{
		mediaPlayer.stop();
		getAudioManager().setStreamVolume(AudioManager.STREAM_ALARM, savedStreamVolume, 0);
		try
		{
			// A stream that was never opened, or that fails to close, is ignored.
			stream.close();
		}
		catch (Exception e) { }
	}

	/*
	 * Obtain audio manager
	 */
	private AudioManager getAudioManager()
	{
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
}
