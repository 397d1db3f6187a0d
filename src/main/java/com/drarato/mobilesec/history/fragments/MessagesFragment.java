/*
 * Shows two SMS history lists, recent messages and blocked spam, in one ListView whose adapter is
 * swapped by two tab buttons. Users act on single rows through context menus and on whole lists
 * through the options menu. Most actions run an AsyncTask that writes through DatabaseUtils, and
 * CMCEngine for keyword and smart-filter data, then calls onLoadTask. Its UpdateTask reloads both
 * tables and rebinds the adapter on the UI thread. Row click handlers set recentSelectedItem,
 * blockedSelectedItem and action before a context menu opens, and the chosen menu item reads them;
 * onResume starts a load and onPause cancels it.
 */
package com.drarato.mobilesec.history.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.activities.AddKeywordDialog;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.BlockedSmsTbl;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends Fragment {
	
	/**
	 * Looked up and bound only in UpdateTask.setListAdapter, so it stays null until the first load
	 * has finished.
	 */
	private ListView listView = null;
	/**
	 * Replaced by onCreateView and by the tab click handlers with a RecentAdapter or a
	 * BlockedAdapter; the tasks call notifyDataSetChanged on whichever one is current, and the
	 * ListView is handed the current adapter when setListAdapter runs.
	 */
	private BaseAdapter adapter;
	/**
	 * Shared by both adapter classes; each adapter constructor overwrites it, so the adapter built
	 * last decides which context inflates rows.
	 */
	private LayoutInflater mInflater;
	
	/**
	 * Static, so every instance of this fragment shares it and it outlives view recreation; it
	 * holds RECENT_LIST (1) or SPAM_LIST (2), and both newInstance and onCreate reset it to
	 * RECENT_LIST.
	 */
	private static int currentList;
	private static final int RECENT_LIST = 1;
	private static final int SPAM_LIST = 2;

	private Button recentButton;
	private Button spamButton;
	private ArrayList<RecentSmsTbl> recentList;
	private ArrayList<BlockedSmsTbl> blockedList;
	
	private View view;
    private CMCEngine engine = null;
    
    /**
     * Each menu item id is a string resource id that is also passed as the title resource to
     * menu.add, so onOptionsItemSelected switches on the same values it was built with.
     */
    private static final int MENU_RECENT_CLEAR_LIST = R.string.menutitle_clear_recent_sms_list;
	private static final int MENU_RECENT_UPDATE_LIST = R.string.menutitle_update_recent_sms_list;
	private static final int MENU_SPAM_DELETE_ALL = R.string.menutitle_delete_spam_sms_list;
	private static final int MENU_SPAM_RESTORE_ALL = R.string.menutitle_restore_spam_sms_list;
	
	/**
	 * Only the comparison with ACTION_HANDLING (0) matters; ACTION_TRAINING is a resource id,
	 * which is never 0, so the two modes cannot collide.
	 */
	private static int ACTION_HANDLING = 0;
	private static int ACTION_TRAINING = R.string.menutitle_train;
	/**
	 * Starts at 0, which equals ACTION_HANDLING, until a row handler in RecentAdapter sets it.
	 */
	private int action;
	
	/**
	 * Same scheme as the options menu: each string resource id is both the item id and its title.
	 */
	private static final int CONTEXTMENU_BLOCK_BY_SENDER_NUMBER = R.string.contextmenutitle_block_by_sender_number;
	private static final int CONTEXTMENU_BLOCK_BY_NEW_KEYWORD = R.string.contextmenutitle_block_by_new_keyword;
	private static final int CONTEXTMENU_UNBLOCK_BY_FORGIVING_NUMBER = R.string.contextmenutitle_unblock_by_forgiving_number;
	private static final int CONTEXTMENU_UNBLOCK_BY_FORGETTING_KEYWORD = R.string.contextmenutitle_unblock_by_forgetting_keyword;
	private static final int CONTEXTMENU_MARK_AS_SPAM = R.string.contextmenutitle_mark_as_spam;
	private static final int CONTEXTMENU_MARK_AS_NORMAL = R.string.contextmenutitle_mark_as_normal;
	private static final int CONTEXTMENU_DELETE_SPAM = R.string.contextmenutitle_delete_spam;
	private static final int CONTEXTMENU_RESTORE_SPAM = R.string.contextmenutitle_restore_spam;
	
	/**
	 * loadTask is kept so onLoadTaskCancel can stop it; the two clear tasks are kept so a second
	 * bulk request is ignored while one is still pending or running.
	 */
	private UpdateTask loadTask;
	private ClearRecentTask clearRecentTask;
	private ClearSpamTask clearSpamTask;

	/**
	 * Set by RecentAdapter's row handlers before a context menu opens. The tasks started from
	 * onContextItemSelected read this field when their worker runs, not when they are created, so
	 * a selection made in between changes which row they act on.
	 */
	private RecentSmsTbl recentSelectedItem;
	/**
	 * Set only by BlockedAdapter's long-click handler; the delete and restore tasks read its id.
	 */
	private BlockedSmsTbl blockedSelectedItem;
	
	/**
	 * Resets the shared tab state before the fragment exists; no arguments Bundle is attached.
	 */
	public static MessagesFragment newInstance() {
		currentList = RECENT_LIST;
		return new MessagesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resetting here as well means a fragment recreated by the system, without newInstance,
		// also opens on the recent tab.
		currentList = RECENT_LIST;
		// Without this call onPrepareOptionsMenu is not invoked for this fragment and the bulk
		// actions never appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		// Reloading on every resume picks up rows written elsewhere while the fragment was paused.
		onLoadTask();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// A cancelled UpdateTask skips onPostExecute, so a load finishing after the pause does not
		// touch the lists or views.
		onLoadTaskCancel();
		super.onPause();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Nothing is inflated here; items are built in onPrepareOptionsMenu so they follow the tab
		// that is current when the menu is shown.
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first means a tab switch swaps the two recent-list items for the two spam-list
		// items instead of adding to them.
		menu.clear();
		
		switch (currentList) {
			case RECENT_LIST:
				menu.add(0,
						MENU_RECENT_CLEAR_LIST,
						0,
						MENU_RECENT_CLEAR_LIST);
				
				menu.add(0,
						MENU_RECENT_UPDATE_LIST,
						0,
						MENU_RECENT_UPDATE_LIST);
				break;
			case SPAM_LIST:
				menu.add(0,
						MENU_SPAM_DELETE_ALL,
						0,
						MENU_SPAM_DELETE_ALL);
				
				menu.add(0,
						MENU_SPAM_RESTORE_ALL,
						0,
						MENU_SPAM_RESTORE_ALL);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case is the resource id the item was added with in onPrepareOptionsMenu.
		switch (item.getItemId()) {
			case MENU_RECENT_CLEAR_LIST:
				// Bulk actions on an empty list, or before the first load, are skipped without showing
				// a confirmation dialog.
				if (recentList != null && recentList.size()>0) {
					onClearRecentAll();
				}
				break;
			case MENU_RECENT_UPDATE_LIST:
				if (recentList != null && recentList.size()>0) {
					onUpdateRecentAll();
				}
				break;
			case MENU_SPAM_DELETE_ALL:
				if (blockedList != null && blockedList.size()>0) {
					onClearSpamAll();
				}
				break;
			case MENU_SPAM_RESTORE_ALL:
				if (blockedList != null && blockedList.size()>0) {
					onRestoreSpamAll();
				}
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.menutitle_smsfilter));
		menu.clear();

		// Depends on recentSelectedItem or blockedSelectedItem being set already; the row
		// long-click handlers return false so the long press goes on to open this menu after they
		// set it.
		switch (currentList) {
			case RECENT_LIST:
				// Creates content of Context Menu in Recent Log
				if (action==ACTION_HANDLING) {
					// A long press offers block or unblock actions by how the message was
					// classified: normal rows can be blocked by sender or by a new keyword,
					// blacklisted rows unblocked by number, keyword rows unblocked by keyword, and
					// smart-filter or manual spam rows marked normal.
					switch (recentSelectedItem.typeBlocking) {
						case BlockedSmsTbl.TYPE_NORMAL:
						case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_NORMAL:
								menu.setHeaderTitle(getString(R.string.menutitle_block));
	
								menu.add(0,
										CONTEXTMENU_BLOCK_BY_SENDER_NUMBER,
										0,
										CONTEXTMENU_BLOCK_BY_SENDER_NUMBER);
	
								menu.add(0,
										CONTEXTMENU_BLOCK_BY_NEW_KEYWORD,
										0,
										CONTEXTMENU_BLOCK_BY_NEW_KEYWORD);
							break;
						case BlockedSmsTbl.TYPE_BLACK_LIST:
								menu.setHeaderTitle(getString(R.string.menutitle_unblock));
								
								menu.add(0,
										CONTEXTMENU_UNBLOCK_BY_FORGIVING_NUMBER,
										0,
										CONTEXTMENU_UNBLOCK_BY_FORGIVING_NUMBER);
							break;
						case BlockedSmsTbl.TYPE_SPAM_KEYWORD:
								menu.setHeaderTitle(getString(R.string.menutitle_unblock));
								
								menu.add(0,
										CONTEXTMENU_UNBLOCK_BY_FORGETTING_KEYWORD,
										0,
										CONTEXTMENU_UNBLOCK_BY_FORGETTING_KEYWORD);
							break;
						case BlockedSmsTbl.TYPE_SMART_FILTER:
						case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_SPAM:
								menu.setHeaderTitle(getString(R.string.menutitle_unblock));
								
								menu.add(0,
										CONTEXTMENU_MARK_AS_NORMAL,
										0,
										CONTEXTMENU_MARK_AS_NORMAL);
							break;
							
						default:
							break;
					}
				} else {
					// A short tap offers a single toggle: normal and manual-normal rows can be
					// marked spam, and every other type can be marked normal.
					menu.setHeaderTitle(getString(R.string.menutitle_train));
					switch (recentSelectedItem.typeBlocking) {
						case BlockedSmsTbl.TYPE_NORMAL:
						case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_NORMAL:
							menu.add(0,
									CONTEXTMENU_MARK_AS_SPAM,
									0,
									CONTEXTMENU_MARK_AS_SPAM);
							break;
						default:
							menu.add(0,
									CONTEXTMENU_MARK_AS_NORMAL,
									0,
									CONTEXTMENU_MARK_AS_NORMAL);
							break;
					}
				}
				
				break;
			case SPAM_LIST:
				// Creates content of Context Menu in Spam Log
				menu.setHeaderTitle(getString(R.string.menutitle_spam_messages));

				// Both spam-tab items act on blockedSelectedItem.
				menu.add(0,
						CONTEXTMENU_DELETE_SPAM,
						0,
						CONTEXTMENU_DELETE_SPAM);
	
				menu.add(0,
						CONTEXTMENU_RESTORE_SPAM,
						0,
						CONTEXTMENU_RESTORE_SPAM);
				
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Blocking a number, forgiving a number and forgetting a keyword first ask for
		// confirmation, and the new-keyword case hands off to AddKeywordDialog; marking, deleting
		// and restoring start their task at once.
		switch (item.getItemId()) {
			case CONTEXTMENU_BLOCK_BY_SENDER_NUMBER:
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

				alert.setTitle(getString(R.string.his_dialog_header_blocknumber));
				// The number fills both format arguments of the confirmation string.
				alert.setMessage(String.format(getString(R.string.his_dialog_confirm_blocknumber), recentSelectedItem.number, recentSelectedItem.number));

				alert.setPositiveButton(getString(R.string.gnr_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						class BlockNumberTask extends AsyncTask<Void, Void, Void> {
							// Taken on the UI thread, so the worker still has it if the screen is
							// left meanwhile. The other tasks here do the same.
							private final Context context = getActivity();

							@Override
							protected Void doInBackground(Void... params) {
								// The new blacklist entry takes the default contact label as its
								// name.
								String name = context.getString(R.string.msc_def_phone_contact);
								BlacklistItem phoneNumber = new BlacklistItem(
										recentSelectedItem.number, name);
								
								// Checking first keeps a repeated block of the same number from
								// inserting a second blacklist row.
								if (!BlacklistItem.isInBlacklist(context, recentSelectedItem.number)) {
									DatabaseUtils.insert(context, phoneNumber);
								}
								
								// RecentSmsTbl.blockByNumber runs even when the number was already
								// listed, so the recent table is processed on every confirmation.
								RecentSmsTbl.blockByNumber(context, recentSelectedItem.number);
								
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								// Once the screen was left there is no list to reload. After a rotation
								// the new fragment loads after this task, on the same serial executor.
								if (getActivity() != null)
									onLoadTask();
								super.onPostExecute(result);
							}
						}
						
						// Created inside the OK handler, so nothing is written unless OK is
						// pressed; the cancel button has a null listener and only dismisses the
						// dialog.
						BlockNumberTask blockNumberTask = new BlockNumberTask();
						blockNumberTask.execute();
					}
				});

				alert.setNegativeButton(getString(R.string.gnr_cancel), null);
				alert.show();
				break;
			case CONTEXTMENU_BLOCK_BY_NEW_KEYWORD:
				new AddKeywordDialog(this, recentSelectedItem).show();
				break;
			case CONTEXTMENU_UNBLOCK_BY_FORGIVING_NUMBER:
				alert = new AlertDialog.Builder(
						getActivity());

				alert.setTitle(getString(R.string.his_dialog_header_forgivenumber));
				alert.setMessage(
						String.format(getString(R.string.his_dialog_confirm_forgivenumber),
								recentSelectedItem.number, recentSelectedItem.number));

				alert.setPositiveButton(getString(R.string.gnr_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						class ForgivingNumberTask extends AsyncTask<Void, Void, Void> {
							private final Context context = getActivity();

							@Override
							protected Void doInBackground(Void... params) {
								// Three steps: remove the blacklist entry, restore recent rows,
								// clear blocked rows; each result is only logged, so every step
								// runs whatever the earlier ones returned.
								Log.i("Unblock: "+recentSelectedItem.number,
										"removed: "+BlacklistItem.removeFromBlacklist(context, recentSelectedItem.number));
								Log.i("Unblock: "+recentSelectedItem.number,
										"restored: "+RecentSmsTbl.restoreByNumber(context, recentSelectedItem.number));
								Log.i("Unblock: "+recentSelectedItem.number,
										"cleared: "+BlockedSmsTbl.clearByNumber(context, recentSelectedItem.number));
								
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								if (getActivity() != null)
									onLoadTask();
								super.onPostExecute(result);
							}
						}
						
						ForgivingNumberTask forgivingTask = new ForgivingNumberTask();
						forgivingTask.execute();
					}
				});

				alert.setNegativeButton(getString(R.string.gnr_cancel), null);
				alert.show();
				break;
			case CONTEXTMENU_UNBLOCK_BY_FORGETTING_KEYWORD:
				alert = new AlertDialog.Builder(
						getActivity());

				alert.setTitle(getString(R.string.his_dialog_header_forgetkeyword));
				alert.setMessage(
						String.format(getString(R.string.his_dialog_confirm_forgetkeyword),
								recentSelectedItem.keyword, recentSelectedItem.keyword));

				alert.setPositiveButton(getString(R.string.gnr_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						class ForgettingKeywordTask extends AsyncTask<Void, Void, Void> {
							private final Context context = getActivity();
							
							@Override
							protected Void doInBackground(Void... params) {
								
								// A fresh engine is assigned to the shared engine field from the
								// worker thread; ClearRecentTask assigns the same field.
								engine = new CMCEngine(context);
								
								// The keyword is removed before the loop below so that
								// detectSpamKeyword no longer matches it.
								engine.remSpamKeyword(recentSelectedItem.keyword);
							    engine.dumpSpamKeywordDb();
				    			
				    			// Quotes are doubled so the keyword stays inside the SQL literal
				    			String escapedKeyword = String.valueOf(recentSelectedItem.keyword).replace("'", "''");
				    			
				    			// Every recent row blocked by this keyword is checked against the
				    			// remaining keywords. A message that also contains another listed
				    			// keyword stays spam under that keyword, while one with no
				    			// remaining match returns to TYPE_NORMAL with an empty keyword.
				    			List<RecentSmsTbl> recentBlockedList = DatabaseUtils.getSelectionList(context,
				    					RecentSmsTbl.class, "keyword= '"+escapedKeyword+"'", null);
				    			
				    			for (RecentSmsTbl recentItem : recentBlockedList) {
				    				String keyword = engine.detectSpamKeyword(recentItem.content);
				    				
				    				if (keyword == null) {
				    					recentItem.updateSpamStatus(RecentSmsTbl.CLEAR, BlockedSmsTbl.TYPE_NORMAL, "");
				    				} else {
				    					recentItem.updateSpamStatus(RecentSmsTbl.SPAM, BlockedSmsTbl.TYPE_SPAM_KEYWORD, keyword);
				    				}
				    				DatabaseUtils.update(context, recentItem);
				    			}
				    			
				    			
				    			// Blocked-table rows carrying the forgotten keyword are deleted
				    			// outright, not pushed back to the inbox.
				    			List<BlockedSmsTbl> spamList = DatabaseUtils.getSelectionList(context,
				    					BlockedSmsTbl.class, "keyword= '"+escapedKeyword+"'", null);
				    			
				    			for (BlockedSmsTbl spamItem : spamList) {
				    				DatabaseUtils.delete(context, spamItem);
				    			}

				    			
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								if (getActivity() != null)
									onLoadTask();
								super.onPostExecute(result);
							}
						}
						ForgettingKeywordTask forgettingKeywordTask = new ForgettingKeywordTask();
						forgettingKeywordTask.execute();
					}
				});

				alert.setNegativeButton(getString(R.string.gnr_cancel), null);
				alert.show();
				break;
			case CONTEXTMENU_MARK_AS_NORMAL:
				class MarkAsNormalTask extends AsyncTask<Void, Void, Void> {
					private final Context context = getActivity();

					@Override
					protected Void doInBackground(Void... params) {
						
						// TYPE_MANUAL_SPECIFY_NORMAL records the user's choice; ClearRecentTask's
						// update path later trains the smart filter on such rows with label 0 and
						// does not back them up.
						recentSelectedItem.updateSpamStatus(RecentSmsTbl.CLEAR, BlockedSmsTbl.TYPE_MANUAL_SPECIFY_NORMAL, "");
						DatabaseUtils.update(context, recentSelectedItem);
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						if (getActivity() != null)
							onLoadTask();
						super.onPostExecute(result);
					}
					
				}
				
				MarkAsNormalTask markAsNormalTask = new MarkAsNormalTask();
				markAsNormalTask.execute();
				
				break;
			case CONTEXTMENU_MARK_AS_SPAM:
				class MarkAsSpamTask extends AsyncTask<Void, Void, Void> {
					private final Context context = getActivity();

					@Override
					protected Void doInBackground(Void... params) {
						
						// TYPE_MANUAL_SPECIFY_SPAM makes ClearRecentTask's update path back the
						// row up to the blocked table and train the smart filter with label 1.
						recentSelectedItem.updateSpamStatus(RecentSmsTbl.SPAM, BlockedSmsTbl.TYPE_MANUAL_SPECIFY_SPAM, "");
						DatabaseUtils.update(context, recentSelectedItem);						
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						if (getActivity() != null)
							onLoadTask();
						super.onPostExecute(result);
					}
					
				}
				
				MarkAsSpamTask markAsSpamTask = new MarkAsSpamTask();
				markAsSpamTask.execute();
				
				break;
			case CONTEXTMENU_DELETE_SPAM:
				class DeleteSpamTask extends AsyncTask<Void, Void, Void> {
					private final Context context = getActivity();

					@Override
					protected Void doInBackground(Void... params) {
						
						// The selected spam row is looked up by its id.
						List<BlockedSmsTbl> blockedList = (List<BlockedSmsTbl>) DatabaseUtils.query(context, BlockedSmsTbl.class, null, "id=?",
								new String[] { String.valueOf(blockedSelectedItem.id) }, null, null, null);
						
						// When no row with that id remains, nothing is deleted and the list is
						// simply reloaded.
						if (blockedList!=null && blockedList.size()>0) {
							DatabaseUtils.delete(context, blockedList.get(0));
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						if (getActivity() != null)
							onLoadTask();
						super.onPostExecute(result);
					}
					
				}
				
				DeleteSpamTask deleteSpamTask = new DeleteSpamTask();
				deleteSpamTask.execute();
				
				break;
			case CONTEXTMENU_RESTORE_SPAM:
				class RestoreSpamTask extends AsyncTask<Void, Void, Void> {
					private final Context context = getActivity();

					@Override
					protected Void doInBackground(Void... params) {
						
						List<BlockedSmsTbl> blockedList = (List<BlockedSmsTbl>) DatabaseUtils.query(context, BlockedSmsTbl.class, null, "id=?",
								new String[] { String.valueOf(blockedSelectedItem.id) }, null, null, null);
						
						if (blockedList!=null && blockedList.size()>0) {
							BlockedSmsTbl blockedSms = blockedList.get(0);
							// The row leaves the blocked table only when pushToInbox reports
							// success, so a failed restore keeps the message in the spam list.
							if (blockedSms.pushToInbox(context))
								DatabaseUtils.delete(context, blockedSms);
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						if (getActivity() != null)
							onLoadTask();
						super.onPostExecute(result);
					}
					
				}
				
				RestoreSpamTask restoreSpamTask = new RestoreSpamTask();
				restoreSpamTask.execute();
				break;
			default:
				break;
		}
		// True for every id, including ones no case matches, so each context selection counts as
		// handled here.
		return true;
	}

	/**
	 * Returns the result of cancel while a load is pending or running, and true when there is
	 * nothing to cancel, either because no load has started or because the last one finished.
	 */
	public boolean onLoadTaskCancel() {
		if (loadTask != null
			&& loadTask.getStatus() != AsyncTask.Status.FINISHED)
			return loadTask.cancel(true);
		return true;
	}
	
	/**
	 * A load still running is cancelled, and so delivers nothing. A fresh load always starts.
	 */
	public void onLoadTask() {
		onLoadTaskCancel();
		// The cast is needed because execute returns the task as a plain AsyncTask.
		loadTask = (UpdateTask) new UpdateTask().execute();
	}

	/**
	 * Starts a ClearRecentTask only when none exists or the last one finished; a request made
	 * while one is pending or running is dropped. true means update and train, false means clear.
	 */
	private void onClearDataTask(boolean isUpdate) {
		if (clearRecentTask == null
				|| clearRecentTask.getStatus() == AsyncTask.Status.FINISHED) {
			clearRecentTask = (ClearRecentTask) new ClearRecentTask()
					.execute(isUpdate);
		}

	}
	
	/**
	 * The clear only starts from the accept button, with false.
	 */
	private void onClearRecentAll() {
		DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClearDataTask(false);
			}
		};

		DialogUtils.showConfirmDialog(getActivity(),
				getString(R.string.his_dialog_header_delete_sms),
				R.string.his_dialog_confirm_delete_recentsms, R.string.gnr_yes,
				R.string.gnr_no, onAccept);
	}
	
	/**
	 * The update only starts from the accept button, with true.
	 */
	private void onUpdateRecentAll() {
		DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClearDataTask(true);
			}
		};

		DialogUtils.showConfirmDialog(getActivity(),
				getString(R.string.his_dialog_header_update_sms),
				R.string.his_dialog_confirm_update_recentsms, R.string.gnr_yes,
				R.string.gnr_no, onAccept);
	}

	/**
	 * Same guard as onClearDataTask; ClearSpamTask reads the flag as restore, so true pushes
	 * messages back to the inbox and false deletes them.
	 */
	private void onClearSpamTask(boolean isUpdate) {
		if (clearSpamTask == null
				|| clearSpamTask.getStatus() == AsyncTask.Status.FINISHED) {
			clearSpamTask = (ClearSpamTask) new ClearSpamTask()
					.execute(isUpdate);
		}

	}

	/**
	 * Deleting every spam row starts only from the accept button, with false.
	 */
	private void onClearSpamAll() {
		DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClearSpamTask(false);
			}
		};

		DialogUtils.showConfirmDialog(getActivity(),
				getString(R.string.his_dialog_header_delete_sms),
				R.string.his_dialog_confirm_delete_spamsms, R.string.gnr_yes,
				R.string.gnr_no, onAccept);
	}

	/**
	 * Restoring every spam row starts only from the accept button, with true.
	 */
	private void onRestoreSpamAll() {
		DialogInterface.OnClickListener onAccept = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClearSpamTask(true);
			}
		};

		DialogUtils.showConfirmDialog(getActivity(),
				getString(R.string.his_dialog_header_restore_spamsms),
				R.string.his_dialog_confirm_restore_spamsms, R.string.gnr_yes,
				R.string.gnr_no, onAccept);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.layout_fragment_sms,
				container, false);
		
		// Creates content of tab Recent
    	recentButton = (Button) view.findViewById(R.id.tab_sms_recent);
    	// The tab matching currentList is drawn as on, made unclickable so it cannot be picked
    	// again, and supplies the adapter; the adapter reaches the ListView only when
    	// UpdateTask.setListAdapter runs.
    	recentButton.setText(getString(R.string.his_button_recentsms));
    	if (currentList == RECENT_LIST) {
    		recentButton.setBackgroundResource(R.drawable.button_on_120);
    		recentButton.setTextColor(Color.WHITE);
    		recentButton.setClickable(false);
    		adapter = new RecentAdapter(getActivity());
    	} else {
    		recentButton.setBackgroundResource(R.drawable.button_off_120);
    		recentButton.setTextColor(Color.GRAY);
    		recentButton.setClickable(true);
    	}
    	// A tab click swaps the button styles, sets currentList, builds the matching adapter and
    	// reloads; the options menu follows the next time onPrepareOptionsMenu reads currentList.
    	recentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recentButton.setBackgroundResource(R.drawable.button_on_120);
				recentButton.setTextColor(Color.WHITE);
				recentButton.setClickable(false);
				currentList = RECENT_LIST;
				spamButton.setBackgroundResource(R.drawable.button_off_120);
				spamButton.setTextColor(Color.GRAY);
				spamButton.setClickable(true);
				adapter = new RecentAdapter(getActivity());
				onLoadTask();
			}
		});
    	
    	// Creates content of tab Spam
    	spamButton = (Button) view.findViewById(R.id.tab_sms_spam);
    	spamButton.setText(getString(R.string.his_button_spamsms));
    	if (currentList == SPAM_LIST) {
    		spamButton.setBackgroundResource(R.drawable.button_on_120);
    		spamButton.setTextColor(Color.WHITE);
    		spamButton.setClickable(false);
    		adapter = new BlockedAdapter(getActivity());
    	} else {
    		spamButton.setBackgroundResource(R.drawable.button_off_120);
    		spamButton.setTextColor(Color.GRAY);
    		spamButton.setClickable(true);
    	}
    	spamButton.setTextColor(Color.GRAY);
    	spamButton.setClickable(true);
    	spamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				spamButton.setBackgroundResource(R.drawable.button_on_120);
				spamButton.setTextColor(Color.WHITE);
				spamButton.setClickable(false);
				currentList = SPAM_LIST;
				recentButton.setBackgroundResource(R.drawable.button_off_120);
				recentButton.setTextColor(Color.GRAY);	
				recentButton.setClickable(true);
				adapter = new BlockedAdapter(getActivity());
				onLoadTask();
			}
		});
		return view;
	}
	
    /**
     * Rows are read from the recentList field at call time, so assigning the field and calling
     * notifyDataSetChanged is enough to refresh; getItem and getItemId return the position, not
     * the row.
     */
    private class RecentAdapter extends BaseAdapter {

		public RecentAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// recentList is null until the first load finishes, and that case counts as an empty
			// list.
			return recentList == null ? 0 : recentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final so the click listeners below capture this row even after convertView is reused
			// for another position.
			final RecentSmsTbl recent = recentList.get(position);
			RecentHolderView viewHolder;
			
			// The child views are looked up once per inflated row and stored in its tag; recycled
			// rows reuse the holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_recentsms,
						parent, false);

				viewHolder = new RecentHolderView();
				
				viewHolder.spamButton = (Button) convertView
						.findViewById(R.id.recent_spam_button);
				viewHolder.timeReceived = (TextView) convertView
						.findViewById(R.id.recent_received_time);
				viewHolder.contentView = (TextView) convertView
						.findViewById(R.id.recent_sms_content);
				viewHolder.numberView = (TextView) convertView
						.findViewById(R.id.recent_number);
				viewHolder.blockByView = (TextView) convertView
						.findViewById(R.id.recent_block_type);
				viewHolder.blockByLabelView = (TextView) convertView
						.findViewById(R.id.recent_label_blockby);
				
				convertView.setTag(viewHolder);
			} else
				viewHolder = (RecentHolderView) convertView.getTag();

			// Spam rows get the spam icon and the blocked-by label; other rows hide the label and
			// get the clear icon when fromContact is true, otherwise the unknown icon.
			if (recent.spam == RecentSmsTbl.SPAM) {
				viewHolder.spamButton.setBackgroundResource(R.drawable.status_sms_spam);
				viewHolder.blockByLabelView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.blockByLabelView.setVisibility(View.GONE);
				if (recent.fromContact()) {
					viewHolder.spamButton.setBackgroundResource(R.drawable.status_sms_clear);
				} else {
					viewHolder.spamButton.setBackgroundResource(R.drawable.status_sms_unknown);
				}
			}
			
			// TYPE_NORMAL and unknown types fall to the default case and set empty text, which
			// also wipes text left over from the row this view last showed.
			switch (recent.typeBlocking) {
				case BlockedSmsTbl.TYPE_BLACK_LIST:
					viewHolder.blockByView.setText("Black List");
					break;
				case BlockedSmsTbl.TYPE_SMART_FILTER:
					viewHolder.blockByView.setText("Smart Filter");
					break;
				case BlockedSmsTbl.TYPE_SPAM_KEYWORD:
					viewHolder.blockByView
							.setText("\""
									+ recent.keyword
									+ "\"");
					break;
				case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_NORMAL:
					viewHolder.blockByView.setText(getString(R.string.his_label_sms_userdefinenormal));
					break;
				case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_SPAM:
					viewHolder.blockByView.setText(getString(R.string.his_label_sms_userdefinespam));
					break;
				default:
					viewHolder.blockByView.setText("");
					break;
			}
                
			viewHolder.timeReceived
					.setText(FileUtils
							.getDateFormat(
									recent.time,
									getString(R.string.fmt_datetime24h)));
			viewHolder.contentView.setText(recent.content);
			viewHolder.numberView.setText(recent.number);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The context menu is opened from code for a short tap; the row is registered
					// only around openContextMenu and then unregistered, so it keeps no menu
					// listener of its own.
					action = ACTION_TRAINING;
					recentSelectedItem = recent;
					registerForContextMenu(v);
					getActivity().openContextMenu(v);
					unregisterForContextMenu(v);
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The long press is not consumed, so after setting the mode and the selection
					// the context menu registered on the ListView still opens.
					action = ACTION_HANDLING;
					recentSelectedItem = recent;
					
					return false;
				}
			});

			return convertView;
		}
	}
    
    /**
     * Uses the same row layout and holder as RecentAdapter; every row shows the spam icon, and
     * rows come from blockedList at call time.
     */
    private class BlockedAdapter extends BaseAdapter {

		public BlockedAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return blockedList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            final BlockedSmsTbl blocked = blockedList
					.get(position);
			RecentHolderView viewHolder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_recentsms,
						parent, false);
				viewHolder = new RecentHolderView();
                        	
				viewHolder.spamButton = (Button) convertView
						.findViewById(R.id.recent_spam_button);
				viewHolder.timeReceived = (TextView) convertView
						.findViewById(R.id.recent_received_time);
				viewHolder.contentView = (TextView) convertView
						.findViewById(R.id.recent_sms_content);
				viewHolder.numberView = (TextView) convertView
						.findViewById(R.id.recent_number);
				// The blocked-by label is not looked up here, so holders made by this adapter keep
				// it null and getView never touches it.
				viewHolder.blockByView = (TextView) convertView
						.findViewById(R.id.recent_block_type);
				
				convertView.setTag(viewHolder);
			} else
				viewHolder = (RecentHolderView) convertView.getTag();

			viewHolder.spamButton.setBackgroundResource(R.drawable.status_sms_spam);

			switch (blocked.typeBlocking) {
				case BlockedSmsTbl.TYPE_BLACK_LIST:
					viewHolder.blockByView.setText("Black List");
					break;
				case BlockedSmsTbl.TYPE_SMART_FILTER:
					viewHolder.blockByView.setText("Smart Filter");
					break;
				case BlockedSmsTbl.TYPE_SPAM_KEYWORD:
					viewHolder.blockByView
							.setText("\""
									+ blocked.keyword
									+ "\"");
					break;
				case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_NORMAL:
					viewHolder.blockByView.setText(getString(R.string.his_label_sms_userdefinenormal));
					break;
				case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_SPAM:
					viewHolder.blockByView.setText(getString(R.string.his_label_sms_userdefinespam));
					break;
				default:
					viewHolder.blockByView.setText("");
					break;
			}
			
			viewHolder.timeReceived
					.setText(FileUtils
							.getDateFormat(
									blocked.time,
									getString(R.string.fmt_datetime24h)));
			viewHolder.contentView.setText(blocked.content);
			viewHolder.numberView.setText(blocked.number);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			// Stores the row for the spam context menu and returns false so that menu still opens;
			// a short tap on this tab does nothing.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					blockedSelectedItem = blocked;
					return false;
				}
			});

			return convertView;
		}
	}
    
	/**
	 * Holds the child views of one row for both adapters; blockByLabelView is filled only by
	 * RecentAdapter.
	 */
	private class RecentHolderView {
		public Button spamButton;
		public TextView timeReceived;
		public TextView contentView;
		public TextView numberView;
		public TextView blockByLabelView;
		public TextView blockByView;
	}

    /**
     * Works through the blockedList field as of the last load, not a fresh query; with true each
     * message is restored to the inbox and removed from the table on success, with false every row
     * is deleted.
     */
    private class ClearSpamTask extends AsyncTask<Boolean, Void, Boolean> {
		ProgressDialog pd;
		private ArrayList<BlockedSmsTbl> blocked;
		// Taken on the UI thread, so the worker still has it if the screen is left meanwhile.
		private final Context context = getActivity();

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the worker starts and dismissed in onPostExecute.
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getActivity().getString(R.string.gnr_wait));
			pd.show();
		};

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The flag onClearSpamTask passed under the name isUpdate.
			boolean isRestore = params[0];

			if (isRestore) {
				// Rows whose restore fails stay in the table and appear again after the reload.
				for (BlockedSmsTbl selectedItem : blockedList) {
					if (selectedItem.pushToInbox(context))
						DatabaseUtils.delete(context, selectedItem);
				}
			}
			else {
				for (BlockedSmsTbl selectedItem : blockedList) 
					DatabaseUtils.delete(context, selectedItem);
			}
			
			// Reloads the list before returning so the next adapter pass sees the emptied table. It
			// reaches blockedList on the UI thread.
			blocked = (ArrayList<BlockedSmsTbl>) DatabaseUtils.getFullList(
					context, BlockedSmsTbl.class, null, null);
			// Always true, so onPostExecute always swaps the lists and reloads.
			return true;
		};

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if (result) {
				// The emptied list is shown at once, and the following onLoadTask reloads both
				// tables and rebinds the adapter.
				blockedList = blocked;
				adapter.notifyDataSetChanged();
				// Once the screen was left there is no list to reload.
				if (getActivity() != null)
					onLoadTask();
			}
		};
	}
    
    /**
     * Works through the recentList field as of the last load and deletes every row it visits; true
     * backs up the spam types and trains the smart filter on each row, false backs up every row
     * not classified normal without training.
     */
    private class ClearRecentTask extends AsyncTask<Boolean, Void, Boolean> {
		ProgressDialog pd;
		private ArrayList<RecentSmsTbl> recent;
		private ArrayList<BlockedSmsTbl> blocked;
		// Taken on the UI thread, so the worker still has it if the screen is left meanwhile.
		private final Context context = getActivity();
		
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setMessage(getActivity().getString(R.string.gnr_wait));
			pd.show();
		};
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean isUpdate = params[0];
			
			if (isUpdate) {// Update List -- back up spam and retrain the smart filter
				// The engine calls bracket the loop: prepareUpdateSmartSpamFilter before any
				// update, completeUpdateSmartSpamFilter after the last one, then the dump.
				engine = new CMCEngine(context);
				engine.prepareUpdateSmartSpamFilter();
				for (RecentSmsTbl selectedItem : recentList) {
					BlockedSmsTbl blockedItem;
					
					blockedItem = new BlockedSmsTbl(selectedItem.time,
							selectedItem.number, selectedItem.typeBlocking,
							selectedItem.keyword, selectedItem.content);
					
					// Keyword and manual spam rows are backed up and trained with label 1,
					// blacklist and smart-filter rows only backed up, and normal, manual normal
					// and any other type only trained with label 0. Rows typed keyword, blacklist
					// and normal give two inserts and two training calls, labels 1 and 0.
					switch (selectedItem.typeBlocking) {
						case BlockedSmsTbl.TYPE_BLACK_LIST:
						case BlockedSmsTbl.TYPE_SMART_FILTER:
							DatabaseUtils.insert(context, blockedItem);
							break;
						case BlockedSmsTbl.TYPE_SPAM_KEYWORD:
						case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_SPAM:
							DatabaseUtils.insert(context, blockedItem);
							// Updates Smart Spam Filter to avoid recurrence
							engine.updateSmartSpamFilter(1, selectedItem.content);
							break;
						case BlockedSmsTbl.TYPE_MANUAL_SPECIFY_NORMAL:
						default:
							engine.updateSmartSpamFilter(0, selectedItem.content);
							break;
					}
					
					DatabaseUtils.delete(context, selectedItem);
				}
				engine.completeUpdateSmartSpamFilter();
				engine.dumpSmartSpamFilterDb();
			}
			else {// Clear List -- backup all spam and delete all SMS
				for (RecentSmsTbl selectedItem : recentList) {
					BlockedSmsTbl blockedItem;
					
					// Clear mode backs up every type other than the two normal ones, manual spam
					// included, and never trains the filter.
					if (selectedItem.typeBlocking != BlockedSmsTbl.TYPE_NORMAL && selectedItem.typeBlocking != BlockedSmsTbl.TYPE_MANUAL_SPECIFY_NORMAL) {
						blockedItem = new BlockedSmsTbl(selectedItem.time,
								selectedItem.number, selectedItem.typeBlocking,
								selectedItem.keyword, selectedItem.content);

						DatabaseUtils.insert(context, blockedItem);
					}
					DatabaseUtils.delete(context, selectedItem);
				}
			}
			
			// The lists reach the fields on the UI thread.
			recent = (ArrayList<RecentSmsTbl>) DatabaseUtils.getFullList(
					context, RecentSmsTbl.class, null, null);
			// Both tables are read again after the writes, so onPostExecute shows their state
			// after this task.
			blocked = (ArrayList<BlockedSmsTbl>) DatabaseUtils.getFullList(
					context, BlockedSmsTbl.class, null, null);
			return true;
		};
		
		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if (result) {
				recentList = recent;
				blockedList = blocked;
				adapter.notifyDataSetChanged();
				if (getActivity() != null)
					onLoadTask();
			}
		};
	}

    /**
     * The worker reads both tables into the task's own fields; onPostExecute publishes them and
     * binds the adapter, and a cancelled task skips that step.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<RecentSmsTbl> recent;
		private ArrayList<BlockedSmsTbl> blocked;

		private void setListAdapter() {
			
			// Looked up in the view inflated by onCreateView; the adapter bound here is whichever
			// tab's adapter is current when the load completes.
			listView = (ListView) view
					.findViewById(R.id.sms_fragmnent_list);
			registerForContextMenu(listView);
			listView.setAdapter(adapter);
			
			
			adapter.notifyDataSetChanged();
			
		};

		@Override
		protected Boolean doInBackground(Void... params) {

			// Both lists are refreshed whatever the tab, so the size checks in
			// onOptionsItemSelected see current data. They reach the fields on the UI thread.
			recent = (ArrayList<RecentSmsTbl>) DatabaseUtils.getFullList(
					getActivity(), RecentSmsTbl.class, null, null);
			blocked = (ArrayList<BlockedSmsTbl>) DatabaseUtils.getFullList(
					getActivity(), BlockedSmsTbl.class, null, null);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground always returns true, so this branch runs for every load that is not
			// cancelled.
			if (result) {
				recentList = recent;
				blockedList = blocked;
				setListAdapter();
			}
		}
	}
	
}
