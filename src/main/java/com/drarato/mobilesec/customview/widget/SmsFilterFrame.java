/*
 * Builds the SMS filter summary panel. It shows the totals of received and spam messages and wires
 * a button to the SMS history tab. setSpamInfo then loads RecentSmsTbl rows through DatabaseUtils
 * and shows the first row's number and content, plus, for spam, how the message was blocked.
 * Counts and the database read happen once, in the constructor.
 */
package com.drarato.mobilesec.customview.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.BlockedSmsTbl;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.history.activities.HistoryActivity;

import java.util.List;

public class SmsFilterFrame extends LinearLayout {

	private Context mContext;
	private View view;

	private TextView smsContent;
	private TextView recentSpamNumberTxt;
	private LinearLayout recentBlockedBy;
	private TextView spamKeyword;
	private Button recentButton;
	
	private TextView totalReceivedTxt;
	private TextView totalSpamTxt;

	public SmsFilterFrame(Context context) {
		// The default form shows zero counts but still queries the database for the recent
		// message.
		this(context, 0, 0);
	}

	public SmsFilterFrame(Context context, int totalReceived, int totalSpam) {
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_main_smsfilter, this);

		StringBuffer receivedBuffer = new StringBuffer();
		// Each count reads as the number, a space and "msges"; for example 5 becomes "5 msges".
		receivedBuffer.append(totalReceived);
		receivedBuffer.append(" ");
		receivedBuffer.append("msges");
		
		totalReceivedTxt = (TextView) view
				.findViewById(R.id.firstpage_info_total_captured_sms);
		totalReceivedTxt.setText(receivedBuffer.toString());
		
		StringBuffer spamBuffer = new StringBuffer();
		spamBuffer.append(totalSpam);
		spamBuffer.append(" ");
		spamBuffer.append("msges");
		
		totalSpamTxt = (TextView) view.findViewById(R.id.firstpage_info_total_spam);
		totalSpamTxt.setText(spamBuffer.toString());

		smsContent = (TextView) view.findViewById(R.id.firstpage_notify_detail_sms_content);
		recentSpamNumberTxt = (TextView) view.findViewById(R.id.firstpage_notify_detail_number);
		recentBlockedBy = (LinearLayout) findViewById(R.id.firstpage_notify_detail_blockedby);
		spamKeyword = (TextView) view.findViewById(R.id.firstpage_notify_detail_keyword);
		recentButton = (Button) findViewById(R.id.firstpage_button_recent);
		recentButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HistoryActivity.class);
				intent.putExtra("NEW_DETECTED_POSITION_EXTRA", HistoryActivity.SMS_TAB);
				mContext.startActivity(intent);
			}
		});
		
		// This must come last, since setSpamInfo writes into the view fields assigned above.
		setSpamInfo();
	}

	private void setSpamInfo() {
		// The query passes null for both trailing arguments, and the code treats the first element
		// of the returned list as the message to show.
		List<RecentSmsTbl> recentlist = DatabaseUtils.getFullList(mContext,
				RecentSmsTbl.class, null, null);

		// A null or empty list leaves all detail views with the text and visibility the layout
		// gave them.
		if (recentlist != null && recentlist.size() > 0) {
			final RecentSmsTbl recent = recentlist.get(0);
			// For a clear message, the blocked-by row is hidden and the keyword text is blanked.
			if(recent.spam == RecentSmsTbl.CLEAR){
				recentBlockedBy.setVisibility(View.GONE);
				spamKeyword.setText("");
			}
			else{
				// A typeBlocking value that matches none of the three cases leaves the keyword
				// text as the layout set it.
				recentBlockedBy.setVisibility(View.VISIBLE);
				// blocking type: 1 black list, 2 keyword, 3 smart filter
				switch(recent.typeBlocking){
				case BlockedSmsTbl.TYPE_BLACK_LIST:
					spamKeyword.setText("Black List");
					break;
				case BlockedSmsTbl.TYPE_SPAM_KEYWORD:
					// The matched keyword is shown in double quotes; for example, the keyword free
					// is displayed as "free" with the quote marks.
					spamKeyword.setText("\""+recent.keyword+"\"");
					break;
				case BlockedSmsTbl.TYPE_SMART_FILTER:
					spamKeyword.setText("Smart Filter");
					break;	
				}
			}
			// The number and content are filled for both clear and spam messages.
			recentSpamNumberTxt.setText(recent.number);
			smsContent.setText(recent.content);
		}
	}
}
