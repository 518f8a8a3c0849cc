/*
 * Drives AppShowNotificationActivity under Robolectric. It covers the list of eight supported apps
 * and the per-app switches, whose state is stored as running data under "nls_" plus the package
 * name. It also covers the dialog shown when notification listener access is missing, and the tab
 * and toolbar buttons. Access is granted by writing the secure setting directly before the
 * activity is built, because the dialog's presence is decided during setup.
 */
package com.lanratra.ibraceletplus.zebfit.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.zebfit.CommonAttributes;
import com.lanratra.ibraceletplus.zebfit.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.zebfit.R;
import com.lanratra.ibraceletplus.zebfit.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppShowNotificationActivityTest {
    /**
     * Same value as Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
     */
    private static final String SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    private static void grantListenerAccess() {
        // Colon-separated list of listener components with this app's listener in second place, so
        // the test also covers finding it after another app's entry.
        Settings.Secure.putString(TestSupport.app().getContentResolver(), "enabled_notification_listeners",
                "com.other/.Listener:com.lanratra.ibraceletplus.zebfit/.NotificationListener");
    }

    private static View row(AppShowNotificationActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv);
        // Builds a fresh row view with no view to recycle, so the holder in its tag reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static CompoundButton switchOf(View row) {
        // The adapter keeps a ViewHolder as the row's tag, and its switch is the one the user
        // toggles.
        return ((AppShowNotificationActivity.ViewHolder) row.getTag()).MsgSwitchButton;
    }

    @Test
    public void switchesStoreEachAppsSetting() {
        grantListenerAccess();
        AppShowNotificationActivity activity = Robolectric.buildActivity(AppShowNotificationActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ListView list = activity.findViewById(R.id.lv);
        // The first tab lists eight apps, from Wechat at position 0 to LinkedIn at 7; position 4
        // is WhatsApp.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Wechat", ((TextView) row(activity, 0).findViewById(R.id.appName)).getText().toString());
        assertEquals("LinkedIn", ((TextView) row(activity, 7).findViewById(R.id.appName)).getText().toString());

        CompoundButton whatsapp = switchOf(row(activity, 4));
        assertFalse(whatsapp.isChecked());
        whatsapp.setChecked(true);
        // Toggling the switch writes the string "true" at once, with no separate save step. With
        // the empty default, a key that was never written reads as "".
        assertEquals("true", IBraceletplusSQLiteHelper.getRunningData(TestSupport.helper(), "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, ""));
        // A second activity reads the stored value back to set its switch.
        AppShowNotificationActivity again = Robolectric.buildActivity(AppShowNotificationActivity.class).setup().get();
        assertTrue(switchOf(row(again, 4)).isChecked());
    }

    @Test
    public void qqInternationalSharesQqsKey() {
        grantListenerAccess();
        // Stored under the plain QQ package before the activity is built.
        IBraceletplusSQLiteHelper.addRunningData(TestSupport.helper(), "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ, "true");
        AppShowNotificationActivity activity = Robolectric.buildActivity(AppShowNotificationActivity.class).setup().get();
        PackageInfo international = new PackageInfo();
        international.applicationInfo = new ApplicationInfo();
        international.applicationInfo.packageName = CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ_INTERNATIONAL;
        // Replaces the list with a single QQ International entry.
        activity.adapter.setData(Collections.singletonList(international), 1);

        CompoundButton qq = switchOf(row(activity, 0));
        // The international row shows the setting stored for QQ.
        assertTrue(qq.isChecked());
        qq.setChecked(false);
        assertEquals("false", IBraceletplusSQLiteHelper.getRunningData(TestSupport.helper(), "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ, ""));
        // Nothing is written under the international package's own key.
        assertEquals("", IBraceletplusSQLiteHelper.getRunningData(TestSupport.helper(), "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ_INTERNATIONAL, ""));
    }

    @Test
    public void withoutAccessTheDialogOpensTheListenerSettings() {
        AppShowNotificationActivity activity = Robolectric.buildActivity(AppShowNotificationActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are delivered through a message on the main looper, so the looper
        // is idled before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tabsSettingsAndBack() {
        grantListenerAccess();
        AppShowNotificationActivity activity = Robolectric.buildActivity(AppShowNotificationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv);

        activity.findViewById(R.id.button02).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.index_port1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.index_port2).getVisibility());
        // The second tab shows an empty list and swaps which indicator is visible.
        assertEquals(0, list.getAdapter().getCount());
        activity.findViewById(R.id.button01).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.index_port1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.index_port2).getVisibility());
        assertEquals(8, list.getAdapter().getCount());

        activity.findViewById(R.id.set_notification).performClick();
        assertEquals(SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.llBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
