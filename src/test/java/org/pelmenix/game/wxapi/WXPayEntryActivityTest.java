/*
 * Checks that the manifest declares WXPayEntryActivity under the org.pelmenix.game package. It
 * also checks that the activity, started with an intent that names only its component, finishes
 * during setup with RESULT_CANCELED.
 */
package org.pelmenix.game.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void startedByItsManifestComponentFinishesUnpaid() {
        Intent intent = new Intent().setComponent(
                new ComponentName("org.pelmenix.game", "org.pelmenix.game.wxapi.WXPayEntryActivity"));
        // resolveActivity is non-null only when the merged manifest declares this exact component,
        // so a wrong package or class name fails here first.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));

        // setup() runs create, start and resume. By the time it returns, the activity must already
        // have called finish.
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
