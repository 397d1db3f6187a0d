/*
 * Stands in for the phone network's SMS delivery: deliver() hands the app an incoming message as
 * the SMS_RECEIVED ordered broadcast with its "pdus" (an SMS-DELIVER PDU, text in UCS-2, stamped
 * with the time of delivery), and
 * echoSent() delivers back the last message that the app sent, as a network does when a phone
 * texts its own number.
 */
package com.drarato.mobilesec.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Network {

	public static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		out.write(0x00);
		out.write(0x04);
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		semiOctets(out, digits.length() % 2 == 0 ? digits : digits + "F");
		out.write(0x00);
		out.write(0x08);
		SimpleDateFormat scts = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		scts.setTimeZone(TimeZone.getTimeZone("UTC"));
		semiOctets(out, scts.format(new Date()) + "00");
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	/** Writes the digits two by two, each pair swapped, as a PDU's semi-octets are. */
	private static void semiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2)
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
	}

	/** Sends the message as the ordered SMS_RECEIVED broadcast and returns once it is handled. */
	public static Intent deliver(Context context, String from, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu(from, text) });
		intent.putExtra("format", "3gpp");
		context.sendOrderedBroadcast(intent, null);
		ShadowLooper.idleMainLooper();
		return intent;
	}

	/** Reports the last sent message as sent, then delivers it back to its own number. */
	public static void echoSent(Context context) throws Exception {
		ShadowSmsManager.TextSmsParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		if (sent.getSentIntent() != null)
			sent.getSentIntent().send(context, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		deliver(context, sent.getDestinationAddress(), sent.getText());
	}
}
