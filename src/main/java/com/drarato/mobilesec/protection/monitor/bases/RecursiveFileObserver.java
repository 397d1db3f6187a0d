/*
 * Watches the external partitions for file changes and hands each changed file's events to a
 * per-path EventStack that decides when to scan it. register builds one observer per partition,
 * keeps them in a static list and sets isRegistered. Each observer walks its tree in startWatching
 * and gives a SingleFileObserver to every directory whose path contains a fragment picked by the
 * monitor mode. Child watchers forward events with the full path to the outer onEvent, which adds
 * watchers for new directories and otherwise routes the event to the path's EventStack. The path
 * list is fixed at construction, and a new walk happens only after stopWatching has cleared
 * mObservers.
 */
package com.drarato.mobilesec.protection.monitor.bases;

import android.content.Context;
import android.os.FileObserver;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.setting.configs.ProtectionConfigs;
import com.drarato.mobilesec.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/** This class is a simple extension of {@link FileObserver} that 
 * recursively observes the subdirectories of a directory whose paths 
 * match one of the monitored paths.
 * 
 * When a new subdirectory is created in a directory that is being recursively 
 * observed, it will also be added to the list of observed files. */
public class RecursiveFileObserver extends FileObserver{
	public final static int CREATE_DIR 		= 0x40000100;
	public final static int DELETE_DIR 		= 0x40000010;
	/**
	 * This is the mask register passes to every partition observer, so those watchers report only
	 * these four kinds of event.
	 */
	public final static int EVENT_CHANGES_ONLY = CREATE_DIR | DELETE_DIR | CLOSE_WRITE | MODIFY;
	private Context mContext;
	
	/** Monitor mode from configs */
	private int protectionMode = 0;
	/** List all monitored paths */
	private ArrayList<String> mListPath;
	/** Observers for each watched directory */
	private ArrayList<SingleFileObserver> mObservers;
	private String mPath;
	private int mMask;
	
	/**
	 * Holds paths and their EventStacks in two parallel lists at matching indexes; onEvent always
	 * appends to both together so the indexes stay aligned.
	 */
	private MonitorList mList;
	
	
	public RecursiveFileObserver(Context context, String path) {
		this(context, path, ALL_EVENTS);
		
	}
	
	public RecursiveFileObserver(Context context, String path, int mask) {
		super(path, mask);
		// protectionMode and the custom list are read from ProtectionConfigs, so its values must
		// be loaded before they are copied below.
		if (!ProtectionConfigs.commited)
			ProtectionConfigs.init(context);
		
		mContext = context;
		mList = new MonitorList();
		mPath = path;
		mMask = mask;
		protectionMode = ProtectionConfigs.monitorMode;

		// Must run after protectionMode is set, since the switch in getListPath reads it.
		getListPath();
	}
	
	/** Create path list to be monitored */
	private void getListPath() {
		mListPath = new ArrayList<String> ();
		
		// Mode picks the fragments: default adds two fixed ones, full adds every external
		// partition path, and custom adds the two plus the saved list. Any other mode leaves the
		// list empty, so the walk attaches no watchers.
		switch (protectionMode) {
		case R.string.set_protection_title_default:
			mListPath.add("bluetooth");
			mListPath.add("download");
			break;
		case R.string.set_protection_title_full:
			mListPath.addAll(FileUtils.getExternalPartitions());
			break;
		case R.string.set_protection_title_custom:
			mListPath.add("bluetooth");
			mListPath.add("download");
			String list = ProtectionConfigs.monitorList;
			// An empty saved list adds nothing, and a string with no ';' is added whole; "a;b"
			// adds "a" and "b".
			if (list.length() > 0) {
				if (list.contains(";")) {
					String[] custom = list.split(";");
					for (String str : custom) 
						mListPath.add(str);
				} else
					mListPath.add(list);
			}
			break;
		default:
			break;
		}
	}
	public static boolean isRegistered = false;
	private static List<RecursiveFileObserver> observerList;
	
	/**
	 * isRegistered becomes true only if some observer attached at least one watcher, so a call
	 * that matches no directory leaves it false and a later call rebuilds the list; both branches
	 * return true.
	 */
	public static boolean register(Context context) {	
		if (!isRegistered) {
			RecursiveFileObserver recursiveObserver;
			List<String> paths = FileUtils.getExternalPartitions();
			observerList = new ArrayList<RecursiveFileObserver>();
			for (String path : paths) {
				recursiveObserver = new RecursiveFileObserver(context, path, EVENT_CHANGES_ONLY);
				recursiveObserver.startWatching();
				observerList.add(recursiveObserver);
			}
			for (RecursiveFileObserver observer : observerList)
				if (observer.mObservers.size() > 0) isRegistered = true;
			return true;
		} else
			return true;
	}
	
	/**
	 * Stops every partition observer, which drops its watchers; observerList itself is kept until
	 * the next register replaces it.
	 */
	public static boolean unregister(Context context) {		
		if (isRegistered) {
			for (RecursiveFileObserver recursiveObserver : observerList) {
				recursiveObserver.stopWatching();
			}
			isRegistered = false;
			return true;
		} else
			return true;
	}
	
	@Override
	public void startWatching()	{
		// The null check makes a second startWatching a no-op until stopWatching sets mObservers
		// back to null.
		if (mObservers == null) {
			mObservers = new ArrayList<SingleFileObserver>();
			
			// Depth-first walk from mPath; a directory gets a watcher when its path contains an
			// mListPath entry in any letter case, but every subdirectory is walked.
			Stack<String> stack = new Stack<String>();
			stack.push(mPath);
			while (!stack.isEmpty()) {
				String path = stack.pop();
				for (String str : mListPath) {
					// Case-insensitive substring test: "/sdcard/Download/x" contains "download",
					// so it is watched; break keeps a directory that matches two fragments from
					// getting two watchers.
					if (path.toLowerCase().contains(str.toLowerCase())) {
						mObservers.add(new SingleFileObserver(path, mMask));
						break;
					}
				}
				// Walking goes on even for unmatched directories, so a matching folder deep below
				// an unmatched one is still found; missing, non-directory, relative and symlinked
				// paths are not descended into, so links are never followed.
				File f = new File(path);
				if (f == null) continue;
				if (!f.exists()) continue;
				if (!f.isDirectory()) continue;
				if (!f.isAbsolute()) continue;
				if (FileUtils.isSymlink(f)) continue;
		        File[] files = f.listFiles();
		        if (files == null) continue;
		        for (File subDir : files) {
		        	if (subDir == null) continue;
					if (!subDir.exists()) continue;
					if (!subDir.isDirectory()) continue;
			        if (!subDir.isAbsolute()) continue;
			        if (FileUtils.isSymlink(subDir)) continue;
			        stack.push(subDir.getPath());
		        }
			}
			
			// Watchers start only after the whole walk has finished.
			for (SingleFileObserver sfo : mObservers) {
				sfo.startWatching();
			}
		}
	}

	@Override
	public void stopWatching()
	{
		if (mObservers != null) {
			for (SingleFileObserver sfo : mObservers) {
				sfo.stopWatching();
			}
			
			mObservers.clear();
			// Nulling the list lets the next startWatching walk the tree again.
			mObservers = null;
		}
	}

	@Override
	public void onEvent(int event, String path) {
		if (path != null) {
			switch (event) {
			case DELETE_DIR:
				File f = new File(path);
				if (f.isDirectory()) {
					SingleFileObserver observer = new SingleFileObserver(path, mMask);
					if (mObservers.contains(observer)) {
						observer.stopWatching();
						mObservers.remove(observer);
					}
				}
				break;
			// A newly created directory gets its own watcher with the same mask, started at once,
			// whether or not its path matches a fragment; directories nested inside it are not
			// walked.
			case CREATE_DIR:
				f = new File(path);
				if (f.isDirectory()) {
					SingleFileObserver observer = new SingleFileObserver(path, mMask);
					mObservers.add(observer);
					observer.startWatching();
				}
				break;
			// The first event for a path appends the path and a new EventStack, then pushes to the
			// last stack; because both lists grew together, that stack is the path's. Later events
			// find it by indexOf.
			default:
				if (!mList.contains(path)) {
					if (mList.add(path) &&  mList.eventStackList.add(new EventStack(mContext))) {
						mList.eventStackList.get(mList.size() - 1).pushEvent(event, path);
					}
				} else {
					mList.eventStackList.get(mList.indexOf(path)).pushEvent(event, path);
				}
				break;
			}
		}
	}
	
	/** Monitors a single file or directory for file operations. */
	private class SingleFileObserver extends FileObserver {

		String mPath;
		
		public SingleFileObserver(String path)
		{
			this(path, ALL_EVENTS);
			mPath = path;
		}
		
		public SingleFileObserver (String path, int mask){
			super(path, mask);
			mPath = path;	
		}
		
		@Override
		public void onEvent(int event, String path) {
			if (path != null)
			{
				// The child gets a name relative to its directory, so it is joined to mPath:
				// "/sdcard/Download" plus "a.apk" gives "/sdcard/Download/a.apk", the key used in
				// mList.
				String newPath = mPath + "/" + path;
				RecursiveFileObserver.this.onEvent(event, newPath);
			}
		}
	}
}
