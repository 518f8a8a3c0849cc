/*
 * Checks that DFU notifications open NotificationActivity. That activity forwards the device
 * address extra to OtaActivity only when it is its task's root, and finishes itself either way.
 */
package com.lanratra.ibraceletplus.zebfit.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanratra.ibraceletplus.zebfit.OtaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void dfuNotificationOpensOtaOnlyAsTheTasksRoot() {
        assertEquals(NotificationActivity.class, new DfuService().getNotificationTarget());

        // Extra key that the Nordic DFU library uses for the device address.
        Intent notification = new Intent().putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", "AA:BB:CC:DD:EE:02");
        NotificationActivity root = Robolectric.buildActivity(NotificationActivity.class, notification).setup().get();
        Intent started = shadowOf(root).getNextStartedActivity();
        assertEquals(OtaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:02", started.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertTrue(root.isFinishing());

        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class, notification);
        // Set before setup, so onCreate already sees a task it is not the root of; in that case
        // nothing is started.
        shadowOf(controller.get()).setIsTaskRoot(false);
        NotificationActivity other = controller.setup().get();
        assertNull(shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());
    }
}
