/*
 * Stands in for the platform's clearAbortBroadcast() in an ordered broadcast. Robolectric's
 * ShadowBroadcastReceiver records abortBroadcast() but not its undo, so a receiver that holds a
 * message and then lets it go (the SMS filters) would still end the broadcast there. Named in
 * robolectric.properties, it applies to every test.
 */
package com.drarato.mobilesec.stubs;

import android.content.BroadcastReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(BroadcastReceiver.class)
public class OrderedBroadcastShadow extends ShadowBroadcastReceiver {

	@Implementation
	protected void clearAbortBroadcast() throws Exception {
		Field field = ShadowBroadcastReceiver.class.getDeclaredField("abort");
		field.setAccessible(true);
		AtomicBoolean abort = (AtomicBoolean) field.get(this);
		if (abort != null)
			abort.set(false);
	}
}
