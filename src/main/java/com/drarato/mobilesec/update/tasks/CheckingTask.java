/*
 * Checks in the background, at most about once a day, whether the listing offers a different app,
 * hash or signature file, without showing any dialog. start and stop manage one shared task.
 * doInBackground fetches the listing over HTTP, parses it with UpdateInfoParser and stores each
 * differing MD5 in shared preferences as a next-version value.
 */
package com.drarato.mobilesec.update.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.helper.HttpHelper;
import com.drarato.mobilesec.update.UpdateInfo;
import com.drarato.mobilesec.update.UpdateInfoParser;
import com.drarato.mobilesec.utils.PackageManagerUtils;

/**
 * 업데이트가 필요한지 체크만하는 AsyncTask Dialog를 표시하지 않는다.
 */
public class CheckingTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Only one check runs at a time: start makes a new task only when none exists or the last one
	 * finished, and returns whether it did.
	 */
	private static CheckingTask task = null;

	// 1day
	private static final long interval = 1000 * 60 * 60 * 24;

	Context context;

	private CheckingTask(Context ctx) {
		context = ctx;
	}

	public static boolean start(Context ctx) {
		boolean isStart = false;

		if (task == null || task.getStatus() == Status.FINISHED) {
			task = new CheckingTask(ctx);
			task.execute();
			isStart = true;
		}

		return isStart;
	}

	/**
	 * Returns true when no task is running; otherwise the result of cancel, which interrupts the
	 * worker thread.
	 */
	public static boolean stop() {
		boolean isStop = true;

		if (task != null && task.getStatus() != Status.FINISHED) {
			isStop = task.cancel(true);
		}

		return isStop;
	}

	@Override
	protected Void doInBackground(Void... params) {

		SharedPreferences Prefs = CMCConfig.getPrefs(context);

		// Both stamps default to 0, so the first run always checks; later a check runs once either
		// stamp is more than 86,400,000 ms (one day) old.
		long sigLastUpTime = Prefs.getLong("SIG_CHECKED_TIME", 0);
		long appLastUpTime = Prefs.getLong("APP_CHECKED_TIME", 0);

		// 현재시간
		long now = System.currentTimeMillis();

		// 24시간 이상 지났다면 업데이트 확인 수행
		if ((interval < now - sigLastUpTime) || (interval < now - appLastUpTime)) {

			// 현재 시간을 업데이트
			Prefs.edit().putLong("SIG_CHECKED_TIME", now).commit();
			// Stamps are written before the download, so a failed fetch or parse still waits
			// another day before the next try.
			Prefs.edit().putLong("APP_CHECKED_TIME", now).commit();

			UpdateInfoParser updateInfoParser = new UpdateInfoParser();
			try {
				String updateHttp = "http://updates.example/acu/bhl.list";
				if( updateInfoParser.parse(context, HttpHelper.doGet(updateHttp)) ) {
					for(int i=0; i < updateInfoParser.Count; i++) {
						UpdateInfo updateInfo = updateInfoParser.updateInfoList.get(i);
						
						/* APP 업데이트를 위해 */
						if (updateInfo.fileName.toString().equalsIgnoreCase("CMCMobileSecurity.apk")) {
							// The app is compared by the MD5 of the installed package, not a
							// stored value; when hashes match nothing is written, so an older
							// next-version value stays.
							String cur = PackageManagerUtils.getCMCAppMd5(context);
							String nxt = updateInfo.fileMd5.toString();
							if (!cur.equalsIgnoreCase(nxt)) {
								Prefs.edit().putString("APP_NEXT_VERSION", nxt).commit();
							}
						}
						
						if (updateInfo.fileName.toString().equalsIgnoreCase("CMC.Hash.bin")) {
							String cur = Prefs.getString("ENGINE_MD5_CMC_HASH", "");
							String nxt = updateInfo.fileMd5.toString();
							if (!cur.equalsIgnoreCase(nxt)) {
								Prefs.edit().putString("HASH_NEXT_VERSION", updateInfo.fileMd5.toString()).commit();
							}
						} else if (updateInfo.fileName.toString().equalsIgnoreCase("CMC.Sig.bin")) {
							String cur = Prefs.getString("ENGINE_MD5_CMC_SIG", "");
							String nxt = updateInfo.fileMd5.toString();
							if (!cur.equalsIgnoreCase(nxt)) {
								Prefs.edit().putString("SIG_NEXT_VERSION", updateInfo.fileMd5.toString()).commit();
							}
						}
					}
				}
			} catch(Exception ex) {
				Log.e("CheckingTask", "exception: " + ex.getMessage());
			}

		}
		return null;
	}
}
