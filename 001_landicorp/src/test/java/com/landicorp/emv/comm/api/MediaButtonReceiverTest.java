/*
 * Checks that a media-button key event handed to MediaButtonReceiver reaches the listener
 * registered on the shared instance. The first event goes to the instance from getInstance, and
 * the second to a new receiver made with the no-argument constructor. Both must reach the one
 * listener, so the test expects listeners to be held where every receiver instance sees them.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {

	@Test
	public void pressReachesTheListener() {
		Context context = RuntimeEnvironment.getApplication();
		final List<KeyEvent> pressed = new ArrayList<KeyEvent>();
		MediaButtonReceiver receiver = MediaButtonReceiver.getInstance(context);
		receiver.registerListener(new MediaButtonReceiver.OnMediaButtonPressListener() {
			@Override
			public void onMediaButtonPressed(KeyEvent event) {
				pressed.add(event);
			}
		});
		// onReceive is called directly with an ACTION_MEDIA_BUTTON intent carrying a key-down
		// event. No broadcast is sent.
		receiver.onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
		assertEquals(1, pressed.size());
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, pressed.get(0).getKeyCode());

		// The system delivers to a receiver it makes by the component's class name.
		new MediaButtonReceiver().onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		// A total of two events shows that the second receiver delivered to the listener
		// registered through getInstance.
		assertEquals(2, pressed.size());
	}
}
