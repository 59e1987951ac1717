/*
 * Exercises the status bar service through its bound Messenger: message 0 with an arg1 value sets
 * the disable flags and message 1 clears them, as read back from the shadow status bar manager.
 * The sender's package, looked up by calling uid, decides whether a hide is accepted, and
 * unbinding, low memory or destruction clear the flags.
 */
package com.garridex.statusbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowStatusBarManager;

@RunWith(RobolectricTestRunner.class)
public class StatusBarServiceTest {
	private final ServiceController<StatusBarService> controller = Robolectric.buildService(StatusBarService.class).create();
	private final StatusBarService service = controller.get();
	/**
	 * JUnit builds a new test instance per test, so each test gets a freshly created service and
	 * its own binder.
	 */
	private final Messenger messenger = new Messenger(service.onBind(new Intent()));

	private int send(int what, int arg1, int uid) throws Exception {
		shadowOf(service.getPackageManager()).setPackagesForUid(1, "com.garridex.fte");
		shadowOf(service.getPackageManager()).setPackagesForUid(2, "com.example.other");
		ShadowBinder.setCallingUid(uid);
		messenger.send(Message.obtain(null, what, arg1, 0));
		// Idling the main looper runs the queued message before the flags are read.
		shadowOf(Looper.getMainLooper()).idle();
		return flags();
	}

	private int flags() {
		return Shadow.<ShadowStatusBarManager>extract(service.getSystemService("statusbar")).getDisableFlags();
	}

	@Test
	public void hideFromListedAppThenFailsafeShows() throws Exception {
		// With arg1 300 the flags are expected to clear again within the one-second wait.
		assertEquals(0x17F0000, send(0, 300, 1));
		Thread.sleep(1000);
		assertEquals(0, flags());
	}

	@Test
	public void hideFromOtherOrUnknownUidIsRefused() throws Exception {
		assertEquals(0, send(0, 600000, 2));
		// Uid 3 has no packages registered, so it is refused like an unlisted package.
		assertEquals(0, send(0, 600000, 3));
	}

	@Test
	public void showAfterHide() throws Exception {
		send(0, 300, 1);
		assertEquals(0, send(1, 0, 1));
		// A 600000 arg1 keeps the flags set past the same one-second wait.
		send(0, 600000, 1);
		Thread.sleep(1000);
		assertEquals(0x17F0000, flags());
	}

	@Test
	public void unbindLowMemoryAndDestroyShow() throws Exception {
		send(0, 600000, 1);
		controller.unbind();
		assertEquals(0, flags());
		send(0, 600000, 1);
		service.onLowMemory();
		assertEquals(0, flags());
		send(0, 600000, 1);
		controller.destroy();
		assertEquals(0, flags());
	}
}
