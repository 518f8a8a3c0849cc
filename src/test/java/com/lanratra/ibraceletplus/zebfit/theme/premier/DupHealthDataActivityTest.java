/*
 * Seeds history rows directly into the health_data_history table and checks that
 * DupHealthDataActivity lists, by type and newest first, only those for user u1 on the band on
 * record. The only user id and device stored are u1 and BAND. They are written before
 * PremierMainActivity is set up for each test. The list fills asynchronously, so each test waits
 * for rows before asserting.
 */
package com.lanratra.ibraceletplus.zebfit.theme.premier;

import static com.lanratra.ibraceletplus.zebfit.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.zebfit.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.zebfit.R;
import com.lanratra.ibraceletplus.zebfit.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DupHealthDataActivityTest {

    @Before
    public void storeHistory() {
        IBraceletplusSQLiteHelper helper = TestSupport.helper();
        IBraceletplusSQLiteHelper.addRunningData(helper, "userid", "u1");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(helper, "ZEBFIT", TestSupport.BAND, "xMan");
        // Addresses are stored without colons. Type 1 is heart rate; type 2 is blood pressure,
        // with shrinkvalue as the lower reading.
        row(helper, 1, "u1", "AABBCCDDEE01", 72, 0, "2026-12-01 08:00");
        row(helper, 1, "u1", "AABBCCDDEE01", 80, 0, "2026-12-02 08:00");
        row(helper, 2, "u1", "AABBCCDDEE01", 121, 79, "2026-12-01 09:00");
        // These rows belong to another band and another user, and both must be left out of the
        // lists.
        row(helper, 1, "u1", "112233445566", 99, 0, "2026-12-03 08:00");
        row(helper, 1, "u2", "AABBCCDDEE01", 98, 0, "2026-12-03 08:00");
        // Builds and sets up PremierMainActivity, so whatever its startup does has run before each
        // test opens the history screen.
        Robolectric.buildActivity(PremierMainActivity.class).setup();
    }

    private static void row(IBraceletplusSQLiteHelper helper, int type, String user, String address, int value, int shrink, String date) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("userid", user);
        values.put("address", address);
        values.put("value", value);
        // Second blood pressure value; zero for heart rate rows.
        values.put("shrinkvalue", shrink);
        values.put("date", date);
        helper.getWritableDatabase().insert("health_data_history", null, values);
    }

    private static DupHealthDataActivity open(int type) throws Exception {
        DupHealthDataActivity activity = Robolectric.buildActivity(DupHealthDataActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        final ListView list = activity.findViewById(R.id.lvContent);
        // Waits until the adapter has rows; if the query returns nothing, the wait fails after
        // about ten seconds.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void heartRateListsThisUsersBandNewestFirst() throws Exception {
        DupHealthDataActivity activity = open(1);
        ListView list = activity.findViewById(R.id.lvContent);
        assertEquals("Heart rate history", text(activity.getWindow().getDecorView(), R.id.title_health));
        // Of four heart rate rows, only the two for u1 on AABBCCDDEE01 remain, and the later row
        // (80) comes before the earlier one (72).
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("80 BPM", text(first, R.id.ItemTitle));
        assertEquals("2026-12-02 08:00", text(first, R.id.ItemDate));
        assertEquals("72 BPM", text(list.getAdapter().getView(1, null, list), R.id.ItemTitle));

        activity.findViewById(R.id.llBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bloodPressureShowsBothValues() throws Exception {
        DupHealthDataActivity activity = open(2);
        ListView list = activity.findViewById(R.id.lvContent);
        assertEquals("Blood pressure history", text(activity.getWindow().getDecorView(), R.id.title_health));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // value supplies the title and shrinkvalue the blood_min text, each with the mmHg unit
        // appended.
        assertEquals("121 mmHg", text(row, R.id.ItemTitle));
        assertEquals("79 mmHg", text(row, R.id.blood_min));
        assertEquals(View.VISIBLE, row.findViewById(R.id.blood_min).getVisibility());
    }
}
