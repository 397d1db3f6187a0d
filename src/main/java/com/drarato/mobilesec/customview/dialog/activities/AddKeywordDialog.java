/*
 * Lets the user pick or type a spam keyword for one recent SMS. When built, the dialog loads
 * keyword suggestions for the message text in the background and lists them; tapping a suggestion
 * copies it into the edit box. The add button closes the dialog and runs a background task. That
 * task checks the word, adds it through the engine, saves the keyword store, and marks matching
 * non-spam recent messages as spam. On success a yes/no dialog either opens a fresh
 * AddKeywordDialog for the same message or just reloads the fragment's list. The background work
 * reports failure text through a shared field.
 */
package com.drarato.mobilesec.customview.dialog.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.dialog.utils.DialogUtils;
import com.drarato.mobilesec.database.tables.BlockedSmsTbl;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.filtering.model.SpamKeywordItem;
import com.drarato.mobilesec.history.fragments.MessagesFragment;

import java.util.ArrayList;
import java.util.List;

public class AddKeywordDialog extends Dialog implements View.OnClickListener
{
	//===========================================================================================
	// Variables
	//===========================================================================================

	private MessagesFragment messageManager;
	private RecentSmsTbl recentItem;
	/**
	 * Starts empty so the adapter count is 0 until a load result replaces the list.
	 */
	private List<SpamKeywordItem> spamList = new ArrayList<SpamKeywordItem>();
	/**
	 * Written in doInBackground on every path that returns false, and read in onPostExecute to
	 * fill the warning dialog.
	 */
	private String errorContent = "";
	
	//view components
	private EditText keywordEdittext;
	private Button addButton;
	private ListView listView;
	private TextView keywordTextView;
	
	//tasks
	private SpamKeywordAddTask addTask;
	private SpamKeywordLoadTask loadTask;

	//===========================================================================================
	// Methods
	//===========================================================================================

	/*
	 * Constructor
	 */
	public AddKeywordDialog(MessagesFragment manager, RecentSmsTbl recent)
	{
		super(manager.getActivity());
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_dialog_addnewkeyword);
		
		this.messageManager = manager;
		this.recentItem = recent;

		//set keyword word textbox
		keywordEdittext = (EditText) findViewById(R.id.add_keyword_edittext);
		addButton = (Button) findViewById(R.id.add_keyword_button_ok);
		addButton.setOnClickListener(this);

		keywordTextView = (TextView) findViewById(R.id.add_keyword_empty_text);
		listView = (ListView) findViewById(R.id.add_keyword_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
				// Positions match spamList because the adapter draws its rows from that same list.
				SpamKeywordItem spamKey = spamList.get(pos);
				keywordEdittext.setText(spamKey.keyword);
            }
        });

		// The message text is the input for the suggestions, so loading starts as soon as the
		// dialog is built.
		onLoadTask(recentItem.content);
	}

	/*
	 * Set the list adapter
	 */
	private void setListAdapter()
	{
		listView.setAdapter(new SpamKeywordAdapter());
	}

	/*
	 * Async task to add spam keyword
	 */
	private void onAddKeyword()
	{
		// While an earlier add task has not FINISHED, a new request is ignored, so only one add
		// runs at a time.
		if ((addTask == null) || (addTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			addTask = (SpamKeywordAddTask) new SpamKeywordAddTask().execute(keywordEdittext.getText().toString());
		}
	}

	/*
	 * Async task to get spam keyword list
	 */
	private void onLoadTask(String content)
	{
		// Same guard as the add task: a load is started only when none is unfinished.
		if ((loadTask == null) || (loadTask.getStatus() == AsyncTask.Status.FINISHED))
		{
			loadTask = (SpamKeywordLoadTask) new SpamKeywordLoadTask().execute(content);
		}
	}

	//===========================================================================================
	// Listeners
	//===========================================================================================

	@Override
	public void onClick(View view)
	{
		if (view.equals(addButton))
		{
			this.dismiss();
			// The dialog is dismissed first; the task still holds this object and reports back
			// through the fragment's activity.
			onAddKeyword();
		}

		// Runs after the add task has only been started, so it comes before the keyword reaches
		// the engine in the background.
		SpamKeywordItem.invalidateListCache();
	}

	//===========================================================================================
	// Supporting classes
	//===========================================================================================

	/*
	 * View holder for each item
	 */
	private class ViewHolder
	{
		TextView textView;
	}

	/*
	 * Spam keyword list adapter
	 */
	private class SpamKeywordAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public SpamKeywordAdapter()
		{
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// A null list counts as no rows.
			return (spamList == null) ? 0 : spamList.size();
		}

		@Override
		public Object getItem(int pos)
		{
			// Returns the boxed position, not the keyword item; the click listener reads spamList
			// directly.
			return pos;
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			final SpamKeywordItem spamKey = spamList.get(pos);
			ViewHolder viewHolder;
			// A fresh row is inflated only when none can be reused; a reused row keeps its
			// ViewHolder in the tag, which avoids calling findViewById again.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_spamkeyword, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.textView = (TextView) convertView.findViewById(R.id.spam_keyword);

				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.textView.setText(spamKey.keyword);
			return convertView;
		}
	}

	/*
	 * Spam keyword add task
	 */
	private class SpamKeywordAddTask extends AsyncTask<String, Void, Boolean>
	{
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setTitle(getContext().getString(R.string.his_dialog_header_addkey));
			progressDialog.setMessage(getContext().getString(R.string.gnr_wait));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String keyword = params[0];
			// Stays false on every path except the one where the keyword store is saved and the
			// rescan finishes.
			Boolean success = false;

			//skip if empty
			if ((keyword != null) && (keyword.length() > 0))
			{
				CMCEngine engine = new CMCEngine(messageManager.getActivity());
				// A non-null result means the word already matches an existing keyword, and that
				// is reported as a duplicate below.
				if (engine.detectSpamKeyword(keyword) == null)
				{
					//add
					int result = engine.addSpamKeyword(keyword);
					// The add result is read as -1 for duplicate, 0 for added, and any other value
					// for failure.
					switch (result)
					{
						case -1:
							{
								errorContent = messageManager.getString(R.string.his_dialog_info_addkey_duplicated);
								break;
							}
						case 0:
							{
								// A nonzero result from saving the store is reported as failure,
								// even though addSpamKeyword returned 0.
								if (engine.dumpSpamKeywordDb() == 0)
								{
									//re-check the normal messages against the new keyword list
									List<RecentSmsTbl> normalRecentList = DatabaseUtils.getSelectionList(messageManager.getActivity(), RecentSmsTbl.class, "spam=0", null);
									// Only messages stored with spam=0 are checked. Each one the
									// engine now matches is marked SPAM with the keyword type and
									// the matched keyword, then written back.
									for (RecentSmsTbl item : normalRecentList)
									{
										String detected = engine.detectSpamKeyword(item.content);
										if (detected != null)
										{
											item.updateSpamStatus(RecentSmsTbl.SPAM, BlockedSmsTbl.TYPE_SPAM_KEYWORD, detected);
											DatabaseUtils.update(messageManager.getActivity(), item);
										}
									}

									success = true;
								}
								else
								{
									errorContent = messageManager.getString(R.string.his_dialog_info_addkey_failed);
								}
								break;
							}
						// The last case, so the missing break causes no fall-through.
						default:
							{
								errorContent = messageManager.getString(R.string.his_dialog_info_addkey_failed);
							}
					}
				}
				else
				{
					errorContent = messageManager.getString(R.string.his_dialog_info_addkey_duplicated);
				}
			}
			else
			{
				errorContent = messageManager.getString(R.string.his_dialog_info_addkey_emptyword);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The progress dialog is closed before either the confirm dialog or the warning dialog
			// appears.
			progressDialog.dismiss();

			if (result)
			{
				// The fragment's activity is used because this dialog was already dismissed when
				// the add began.
				createConfirmDialog(messageManager.getActivity()).show();
			}
			else
			{

				DialogUtils.showWarningDialog(messageManager.getActivity(),
											  messageManager.getString(R.string.his_dialog_header_addkey),
											  errorContent);
			}
		}

		/*
		 * Continue action
		 */
		private DialogInterface.OnClickListener createContAction()
		{
			return new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					keywordEdittext.clearComposingText();
					// Both answers reload the fragment's list so newly flagged messages show up.
					messageManager.onLoadTask();

					// A new dialog for the same message is built, and its constructor starts a
					// fresh suggestion load.
					AddKeywordDialog addNewKeywordDialog = new AddKeywordDialog(messageManager, recentItem);
					addNewKeywordDialog.show();
				}
			};
		}

		/*
		 * Finish action
		 */
		private DialogInterface.OnClickListener createFinishAction()
		{
			return new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					messageManager.onLoadTask();
				}
			};
		}

		/*
		 * Confirm dialog - ask whether to continue adding keywords
		 */
		private AlertDialog createConfirmDialog(Context context)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.his_dialog_header_addkey)
			       .setMessage(R.string.his_dialog_info_addkey_continue)
			       .setPositiveButton(R.string.gnr_yes, createContAction())
			       .setNegativeButton(R.string.gnr_no, createFinishAction());

			return builder.create();
		}
	}

	/*
	 * Spam keyword load task
	 */
	private class SpamKeywordLoadTask extends AsyncTask<String, Void, List<SpamKeywordItem>>
	{
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(getContext().getString(R.string.gnr_loading));
			progressDialog.show();
		}

		@Override
		protected List<SpamKeywordItem> doInBackground(String... params)
		{
			String spamSms = params[0];
			// Runs off the UI thread; a null result shows the empty-list text instead of the list.
			return SpamKeywordItem.getSuggestList(getContext(), spamSms);
		}

		@Override
		protected void onPostExecute(List<SpamKeywordItem> result)
		{
			progressDialog.dismiss();

			if (result != null)
			{
				// The list is replaced and a new adapter is set, rather than updating the old
				// adapter.
				spamList = result;
				setListAdapter();

				keywordTextView.setVisibility(View.GONE);
			}
			else
			{
				keywordTextView.setText(messageManager.getString(R.string.his_dialog_info_addkey_emptylist));
				keywordTextView.setVisibility(View.VISIBLE);
			}
		}
	}
}
