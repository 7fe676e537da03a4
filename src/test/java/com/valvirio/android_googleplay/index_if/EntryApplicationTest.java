/*
 * Checks the startup path Android takes from the manifest under Robolectric: the application
 * object is the manifest's EntryApplication, it keeps itself in the static mContext, the CA table
 * has been filled, and a launched player activity then becomes UnityPlayer.currentActivity.
 */
package com.valvirio.android_googleplay.index_if;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util001.framework.init.CA;

@RunWith(RobolectricTestRunner.class)
public class EntryApplicationTest {

	@Test
	public void androidStartsTheAppFromTheManifest() {
		assertEquals(EntryApplication.class, RuntimeEnvironment.getApplication().getClass());
		assertSame(RuntimeEnvironment.getApplication(), EntryApplication.mContext);
		assertEquals(6, CA.TB.length());	// load.entry() has run

		// setup() runs onCreate, which is where the activity makes itself the current one.
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		assertSame(activity, UnityPlayer.currentActivity);
	}
}
