/*
 * Keeps the file-monitor mode, disinfection mode and monitored-path list in static fields backed
 * by shared preferences. It also keeps a CRC32 of the in-memory list. apply starts a background
 * task that compares the in-memory values with the last stored ones to decide whether to stop,
 * restart or re-register the RecursiveFileObserver, and only then commits. Because that comparison
 * reads the stored values, the order of calls matters: changeConfig, then apply. A commit in
 * between makes the task see no change.
 */
package com.drarato.mobilesec.setting.configs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.ProcessingDialog;
import com.drarato.mobilesec.protection.monitor.bases.RecursiveFileObserver;
import com.drarato.mobilesec.protection.monitor.tasks.StopWatchingTask;

import java.util.zip.CRC32;

public class ProtectionConfigs
{
	public static boolean commited = false;
	/**
	 * Both modes are stored as string resource ids, and those ids are compared directly as mode
	 * identifiers.
	 */
	public static int monitorMode = R.string.set_protection_title_default;
	public static int disinfectionMode = R.string.set_protection_title_quarantine;
	public static String monitorList = "";
	
	/**
	 * Checksum of the in-memory monitorList, kept at 0 when the list is empty so that no checksum
	 * is computed over nothing.
	 */
	private static long crc32MonitorList = 0;
	private static ApplySettingTask task = null;
	
	/**
	 * Init static object
	 */
	public static void init(Context context)
	{		
		SharedPreferences pref = CMCConfig.getPrefs(context);
		
		monitorMode = pref.getInt("ST_FILE_MONITOR_MODE", monitorMode);
		
		monitorList = pref.getString("ST_FILE_MONITOR_LIST", "");
		if (monitorList.length() == 0)
			crc32MonitorList = 0;
		else
		{
			CRC32 crc32 = new CRC32();
			// getBytes uses the platform default charset, the same as the comparison in
			// ApplySettingTask, so both checksums are computed the same way.
			crc32.update(monitorList.getBytes());
			crc32MonitorList = crc32.getValue();
		}
		
		disinfectionMode = pref.getInt("ST_AUTO_DISINFECTION_MODE", disinfectionMode);
		// Writes the loaded values back, which also stores the defaults on a first run when no
		// keys exist yet.
		commit(context);
	}
	
	/**
	 * Changes the monitor mode or the disinfection mode
	 * @throws Exception if the key is unknown
	 */
	public static void changeConfig(String key, int value) throws Exception
	{		
		if (key.equals("ST_FILE_MONITOR_MODE"))
			monitorMode = value;
		else if (key.equals("ST_AUTO_DISINFECTION_MODE"))
			disinfectionMode = value;
		else
			throw new Exception();
		commited = false;
	}
	
	/**
	 * Use to update monitor list
	 * @throws Exception if the key is unknown
	 */
	public static void changeConfig(Context context, String key, String value) throws Exception
	{
		if (key.equals("ST_FILE_MONITOR_LIST"))
		{
			monitorList = value;
			// An empty list also switches monitoring off and shows a long toast, so apply will
			// then unregister the observer.
			if (value.length() == 0)
			{
				crc32MonitorList = 0;
				monitorMode = R.string.set_protection_title_file_off;
				Toast.makeText(context, R.string.set_protection_noti_emptylist, Toast.LENGTH_LONG).show();
			}
			else
			{
				CRC32 crc32 = new CRC32();
				crc32.update(value.getBytes());
				crc32MonitorList = crc32.getValue();
			}
		}
		else
			throw new Exception();
		
		commited =false;
	}

	/**
	 * Commit changed values
	 */
	public static void commit(Context context)
	{
		SharedPreferences.Editor editor = CMCConfig.getPrefsEditor(context);		
		editor.putInt("ST_FILE_MONITOR_MODE", monitorMode);
		editor.putInt("ST_AUTO_DISINFECTION_MODE", disinfectionMode);
		editor.putString("ST_FILE_MONITOR_LIST", monitorList);		
		editor.commit();
		commited = true;
	}
	
	public static void apply(Context context)
	{
		// Each call creates a new task and overwrites the static reference; an earlier task is not
		// cancelled.
		task = new ApplySettingTask(context);
		task.execute();
	}
	
	private static class ApplySettingTask extends AsyncTask<Void, Void, Void>
	{
		private Context context;
		private ProcessingDialog pd;
		
		public ApplySettingTask(Context _context)
		{
			context = _context;			
		}
		
		@Override
		protected void onPreExecute()
		{
			pd = new ProcessingDialog(context, context.getString(R.string.set_applying));
			pd.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{		
			// With monitoring off, the observer is unregistered whatever the list or stored mode
			// holds.
			if (monitorMode == R.string.set_protection_title_file_off)
				RecursiveFileObserver.unregister(context);
			else
			{								
				SharedPreferences pref = CMCConfig.getPrefs(context);
				// The stored mode is still the last committed one, because commit runs only at the
				// end of this method; a difference means the user changed the mode.
				boolean modeChanged = monitorMode != pref.getInt("ST_FILE_MONITOR_MODE", R.string.set_protection_title_default);
			
				if (modeChanged)
				{
					// A mode change takes the restart path of StopWatchingTask instead of
					// re-registering here.
					StopWatchingTask.restart = true;
					StopWatchingTask.execute(context);
				}
				else
				{
					String storedList = pref.getString("ST_FILE_MONITOR_LIST", "");
					// An empty stored list skips the checksum comparison, so the first non-empty
					// list does not re-register the observer here.
					if (storedList.length() != 0)
					{
						CRC32 crc32 = new CRC32();
						crc32.update(storedList.getBytes());
						long storedCrc32 = crc32.getValue();
						
						if (storedCrc32 != crc32MonitorList)
						{
							// Re-registration happens only when unregister reports success, so an
							// observer that was not running is not started by a list change.
							if (RecursiveFileObserver.unregister(context))
								RecursiveFileObserver.register(context);
						}
					}
				}
			}
			
			// Committing after the comparisons is what makes the next apply compare against these
			// values.
			commit(context);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{			
			if (pd != null)
				pd.dismiss();
			
			super.onPostExecute(result);
		}
	}
}
