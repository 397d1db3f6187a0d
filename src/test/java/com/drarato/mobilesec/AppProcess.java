package com.drarato.mobilesec;

import android.app.Application;
import android.os.AsyncTask;

import com.drarato.mobilesec.database.helper.DatabaseHelper;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.filtering.model.SpamKeywordItem;
import com.drarato.mobilesec.history.activities.HistoryActivity;
import com.drarato.mobilesec.licence.RemoteSubmitLicenceKeyService;
import com.drarato.mobilesec.parser.remote.RemoteInfo;
import com.drarato.mobilesec.protection.monitor.tasks.StartWatchingTask;
import com.drarato.mobilesec.protection.monitor.tasks.StopWatchingTask;
import com.drarato.mobilesec.remote.receiver.ActionReceiver;
import com.drarato.mobilesec.setting.activities.Settings;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;
import com.drarato.mobilesec.setting.configs.FilterConfigs;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;
import com.drarato.mobilesec.sim.features.SimFeatures;
import com.drarato.mobilesec.stubs.Device;
import com.drarato.mobilesec.stubs.WebServer;
import com.drarato.mobilesec.userdata.clearing.services.ClearData;
import com.drarato.mobilesec.userdata.making.services.BackupData;
import com.drarato.mobilesec.userdata.restoring.services.RestoreData;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** The app keeps state in static fields, which outlive one test's application: each test starts a new process. */
public final class AppProcess {
	/** The web stand-ins, as the last reset() registered them. */
	public static WebServer web;

	/** Sets the app's static state as a new process has it, registers the device's stand-ins; returns the application. */
	public static Application reset() throws Exception {
		// the last test's tasks end first: one that opens the database after the reset would bind it to that test's files
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++)
			Thread.sleep(10);
		field(DatabaseHelper.class, "helper").set(null, null);
		((Map<?, ?>) field(DatabaseUtils.class, "tableCache").get(null)).clear();
		SpamKeywordItem.invalidateListCache();
		AntiTheftConfigs.commited = FilterConfigs.commited = ProtectionConfigs.commited = false;
		AntiTheftConfigs.lock = AntiTheftConfigs.web = AntiTheftConfigs.track = false;
		FilterConfigs.smartLevel = 2;
		ProtectionConfigs.monitorMode = R.string.set_protection_title_default;
		ProtectionConfigs.disinfectionMode = R.string.set_protection_title_quarantine;
		CMCDashboard.instance = null;
		HistoryActivity.instance = null;
		Settings.instance = null;
		StartWatchingTask.task = null;
		StopWatchingTask.task = null;
		StopWatchingTask.restart = false;
		ActionReceiver.enable = false;
		BackupData.running = ClearData.running = RestoreData.running = RemoteSubmitLicenceKeyService.running = false;
		RemoteInfo.cmdStack.clear();
		field(SimFeatures.class, "features").set(null, null);
		SimFeatures.needCheck(true);
		web = Device.register();
		return RuntimeEnvironment.getApplication();
	}

	private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
