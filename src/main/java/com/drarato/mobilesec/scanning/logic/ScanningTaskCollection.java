/*
 * Keeps process-wide static registries: names mapped to task ids, and task ids mapped to
 * ScanningTask. Listeners run whenever a name is pushed or freed. Adding a task is refused while a
 * custom, extra, full or system scan id is registered, so only one of those four runs at a time.
 */
package com.drarato.mobilesec.scanning.logic;

import android.annotation.SuppressLint;

import com.drarato.mobilesec.CMCNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class ScanningTaskCollection {

	private static Map<String, Integer> taskIdList = new HashMap<String, Integer>();
	/**
	 * Each listener runs synchronously inside pushTaskId and freeTaskId, in HashSet order.
	 */
	private static Set<Runnable> attachedListener = new HashSet<Runnable>();
	private static Map<Integer, ScanningTask> taskList = new HashMap<Integer, ScanningTask>();

	/**
	 * Returns -1 when the name is absent.
	 */
	public static int getTaskId(String name) {
		return taskIdList.containsKey(name) ? taskIdList.get(name).intValue()
				: -1;
	}

	/**
	 * Replaces any earlier id for the name and returns it, or -1 if there was none; listeners run
	 * even when the id is unchanged.
	 */
	public static int pushTaskId(String name, int taskId) {
		Integer ret = taskIdList.put(name, taskId);

		for (Runnable runnable : attachedListener) {
			runnable.run();
		}

		return ret != null ? ret.intValue() : -1;
	}

	public static int freeTaskId(String name) {
		Integer ret = taskIdList.remove(name);

		for (Runnable runnable : attachedListener) {
			runnable.run();
		}

		return ret != null ? ret.intValue() : -1;
	}

	public static boolean addListener(Runnable runnable) {
		return attachedListener.add(runnable);
	}

	public static boolean removeListener(Runnable runnable) {
		return attachedListener.remove(runnable);
	}

	public static ScanningTask getTask(int taskId) {
		return taskList.containsKey(Integer.valueOf(taskId)) ? taskList
				.get(Integer.valueOf(taskId)) : null;
	}

	/**
	 * taskId is not used here. Starting is allowed only while no system, extra, custom or full
	 * scan is registered.
	 */
	public static boolean canStartTask(int taskId) {

		boolean result = true;

		if (taskList.containsKey(CMCNotification.CUSTOM_SCAN)
				|| taskList.containsKey(CMCNotification.EXTRA_SCAN)
				|| taskList.containsKey(CMCNotification.FULL_SCAN)
				|| taskList.containsKey(CMCNotification.SYSTEM_SCAN)) {
			result = false;
		}

		return result;
	}

	/**
	 * Returns -1 and stores nothing while any of the four blocking ids is registered; otherwise
	 * stores the task, replacing one with the same id, and returns taskId.
	 */
	public static int pushTask(int taskId, ScanningTask task) {

		if (taskList.containsKey(CMCNotification.CUSTOM_SCAN)
				|| taskList.containsKey(CMCNotification.EXTRA_SCAN)
				|| taskList.containsKey(CMCNotification.FULL_SCAN)
				|| taskList.containsKey(CMCNotification.SYSTEM_SCAN)) {
			taskId = -1;
		} else {
			taskList.put(taskId, task);
		}

		return taskId;
	}

	/**
	 * Returns the removed task, or null if none was registered.
	 */
	public static ScanningTask freeTask(int taskId) {
		return taskList.remove(Integer.valueOf(taskId));
	}
}
