/*
 * Clicks each entry on PremierMainActivity's main screen in turn, checking which activity it
 * starts and the type extra it passes.
 */
package com.lanratra.ibraceletplus.zebfit.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanratra.ibraceletplus.zebfit.OtaActivity;
import com.lanratra.ibraceletplus.zebfit.OtaFirstAidActivity;
import com.lanratra.ibraceletplus.zebfit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PremierMainActivityTest {

    @Test
    public void eachEntryStartsItsScreen() {
        PremierMainActivity main = Robolectric.buildActivity(PremierMainActivity.class).setup().get();
        int[] entries = {R.id.main_firmware_update, R.id.main_firmware_first_aid, R.id.main_heart_rate_history,
                R.id.main_blood_pressure_history, R.id.main_notification_apps};
        Class<?>[] screens = {OtaActivity.class, OtaFirstAidActivity.class, DupHealthDataActivity.class,
                DupHealthDataActivity.class, AppShowNotificationActivity.class};
        // Heart rate history passes type 1 and blood pressure passes type 2. The 0 for the other
        // entries also matches an intent with no type extra, since getIntExtra falls back to the
        // default of 0.
        int[] types = {0, 0, 1, 2, 0};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // Takes the oldest pending started intent, so each click's intent is checked before
            // the next click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getIntExtra("type", 0));
        }
    }
}
