/*
 * Lets the user choose a country for PhoneNumberVerify in one of two ways. One is an autocomplete
 * box over the manager's country names; the other is a full list that shows each country with its
 * flag and code. A pick from the autocomplete passes the country name to setLocation. A pick from
 * the list passes the row position instead. Either pick dismisses the dialog. countries, flags and
 * codes are read as parallel arrays indexed by the same position.
 */
package com.drarato.mobilesec.customview.dialog.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.firstrun.activities.PhoneNumberVerify;

public class SelectCountryCodeDialog extends Dialog implements View.OnClickListener
{
	//===========================================================================================
	// Variables
	//===========================================================================================

	private PhoneNumberVerify manager;

	//view components
	private AutoCompleteTextView locationView;
	private Button clearButton;
	private ListView listView;

	//===========================================================================================
	// Methods
	//===========================================================================================

	/*
	 * Constructor
	 */
	public SelectCountryCodeDialog(PhoneNumberVerify manager)
	{
		// The PhoneNumberVerify passed in serves as the dialog's Context.
		super(manager);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_dialog_countrycodes);
		this.manager = manager;

		locationView = (AutoCompleteTextView) findViewById(R.id.edit_location);
		locationView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
				// The dropdown row is a single TextView from simple_dropdown_item_1line, so its
				// text is the chosen country name.
				manager.setLocation(((TextView) view).getText().toString());
				dismiss();
            }
        });

		// The autocomplete suggests entries from manager.countries that match the typed text.
		ArrayAdapter<String> adapter = new
	    		 ArrayAdapter<String>(manager,
	    		 android.R.layout.simple_dropdown_item_1line,
	    		 manager.countries);
		locationView.setAdapter(adapter);

		clearButton = (Button) findViewById(R.id.button_clear);
		clearButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list_location);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
				 // getView sets each row's id to its position, so this passes the same value as
				 // pos, for example 3 for the fourth country.
				 manager.setLocation(view.getId());
				 dismiss();
            }
        });

		listView.setAdapter(new CountryCodeAdapter());
	}

	//===========================================================================================
	// Listeners
	//===========================================================================================

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView.equals(clearButton))
		{
			// Clearing the text also clears the autocomplete filter input.
			locationView.setText("");
		}
		else if (clickedView.equals(locationView))
		{
		}
	}

	//===========================================================================================
	// Supporting classes
	//===========================================================================================

	/*
	 * View holder for each item
	 */
	private class ViewHolder
	{
		TextView countryView;
		TextView codeView;
	}

	/*
	 * Country code list adapter
	 */
	private class CountryCodeAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public CountryCodeAdapter()
		{
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// The row count comes from countries alone, so flags and codes must each hold at least
			// as many entries.
			return (manager.countries == null) ? 0 : manager.countries.length;
		}

		@Override
		public Object getItem(int pos)
		{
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
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_countrycode, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.countryView = (TextView) convertView.findViewById(R.id.country_view);
				viewHolder.codeView = (TextView) convertView.findViewById(R.id.country_code);

				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			//the row id carries the position for the item click listener
			convertView.setId(pos);

			viewHolder.countryView.setText(manager.countries[pos]);
			// The flag resource at the same position is drawn to the left of the country name; -1
			// is the default when the typed array has no resource there.
			viewHolder.countryView.setCompoundDrawablesWithIntrinsicBounds(manager.flags.getResourceId(pos, -1), 0, 0, 0);
			viewHolder.codeView.setText(manager.codes[pos]);

			return convertView;
		}
	}
}
