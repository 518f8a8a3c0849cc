/*
 * Pins SysUtils rules the app relies on. These are the month and weekday string resources, dialing
 * codes from the SIM country, hex decoding and the next device address. It also covers firmware
 * capability checks by project code, Sunday-based week arithmetic, and GBK conversion.
 */
package com.lanratra.ibraceletplus.zebfit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanratra.ibraceletplus.zebfit.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SysUtilsTest {

    @Test
    public void monthAndWeekDescriptionsResolve() {
        Context context = TestSupport.app();
        // Indices start at 0: January is 0, and the week runs from Monday at 0 to Sunday at 6.
        assertEquals("Jan", context.getString(SysUtils.getMonthDes(0)));
        assertEquals("Dec", context.getString(SysUtils.getMonthDes(11)));
        assertEquals("Mon", context.getString(SysUtils.getWeekDes(0)));
        assertEquals("Sun", context.getString(SysUtils.getWeekDes(6)));
    }

    @Test
    public void nationCodeComesFromTheSimsCountry() {
        Context context = TestSupport.app();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Country codes are given in lowercase ISO form; an unknown code yields an empty string.
        shadowOf(telephony).setSimCountryIso("cn");
        assertEquals("86", SysUtils.get_nation_code(context));
        shadowOf(telephony).setSimCountryIso("de");
        assertEquals("49", SysUtils.get_nation_code(context));
        shadowOf(telephony).setSimCountryIso("zz");
        assertEquals("", SysUtils.get_nation_code(context));
    }

    @Test
    public void rulesTheFirmwareJobsRestOn() {
        assertEquals("ZEB_CIKN_V105", SysUtils.hexStr2Str("5A45425F43494B4E5F56313035"));
        assertEquals("", SysUtils.hexStr2Str(""));

        // Adds the step to the last byte only. 0E becomes 0f in lowercase, and FF wraps to 00
        // without carrying into EE.
        assertEquals("AA:BB:CC:DD:EE:02", SysUtils.calcNewDeviceAddress("AA:BB:CC:DD:EE:01", 1));
        assertEquals("AA:BB:CC:DD:EE:0f", SysUtils.calcNewDeviceAddress("AA:BB:CC:DD:EE:0E", 1));
        assertEquals("AA:BB:CC:DD:EE:00", SysUtils.calcNewDeviceAddress("AA:BB:CC:DD:EE:FF", 1));

        // isSupportNewFeatures sets static flags instead of returning a result, so each assertion
        // reads the state left by the latest call; the lowercase cikn is accepted too.
        SysUtils.isSupportNewFeatures("CCHN");
        assertFalse(SysUtils.issupport_automatic_detection);
        assertFalse(SysUtils.issupport_heart_threshold);
        SysUtils.isSupportNewFeatures("cikn");
        assertTrue(SysUtils.issupport_automatic_detection);
        assertTrue(SysUtils.issupport_heart_threshold);
        SysUtils.isSupportNewFeatures("CHKN");
        assertTrue(SysUtils.issupport_automatic_detection);
        assertFalse(SysUtils.issupport_heart_threshold);

        assertFalse(SysUtils.isSupportBooldPress("CIKN"));
        assertTrue(SysUtils.isSupportBooldPress("CCHN"));
        assertFalse(SysUtils.isSupportHeart("AAKN"));
        assertTrue(SysUtils.isSupportHeart("CIKN"));
    }

    @Test
    public void weeksAreTakenFromSundayInEveryLocale() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The first date is a Monday, giving 0. The second is the Sunday after it, giving -6, so
        // Sunday counts as the last day of the week that began on that Monday.
        assertEquals(0, SysUtils.getMondayPlus(day.parse("2026-12-14")));
        assertEquals(-6, SysUtils.getMondayPlus(day.parse("2026-12-20")));

        Locale locale = Locale.getDefault();
        // Germany starts weeks on Monday, so this checks that the Sunday-based weeks do not follow
        // the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // From a Wednesday, argument 0 gives the previous Sunday-to-Saturday week, keyed "1"
            // to "7". Argument 1 gives the week after the current one, whose Sunday falls four
            // days after that Wednesday.
            HashMap<String, String> previous = new SysUtils().getAmountWeekdate(day.parse("2026-12-16"), 0);
            assertEquals("2026-12-06", previous.get("1"));
            assertEquals("2026-12-12", previous.get("7"));
            assertEquals("2026-12-20", new SysUtils().getAmountWeekdate(day.parse("2026-12-16"), 1).get("1"));
        } finally {
            // Restores the default so that other tests in the same JVM keep their locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void gbkStringKeepsChineseText() {
        // The two Chinese characters come back unchanged.
        assertEquals("\u5f20\u4e09", SysUtils.getGbkString("\u5f20\u4e09"));
    }
}
