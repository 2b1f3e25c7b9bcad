package com.taltevik.stockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/** The number, date and token rules that the screens rest on. */
public class AppGlobalTest {
    @After
    public void resetDecimalPoint() {
        // AppGlobal is a singleton that outlives each test, so a changed decimal point would leak
        // into the next one.
        AppGlobal.getInstance().setDecimalPoint(".");
    }

    /** Numbers are shown with at most the given decimals, no trailing zeros, and the shop's decimal point. */
    @Test
    public void formatsWithTheShopsDecimalPoint() {
        AppGlobal.getInstance().setDecimalPoint(".");
        assertEquals("12", AppGlobal.getLocalizedStringFromDouble(12.0, 3));
        // Rounds half up at the given decimals, e.g. 1.23456 with 3 gives 1.235, and 2.6 with 0
        // gives 3.
        assertEquals("1.235", AppGlobal.getLocalizedStringFromDouble(1.23456, 3));
        assertEquals("3", AppGlobal.getLocalizedStringFromDouble(2.6, 0));
        AppGlobal.getInstance().setDecimalPoint(",");
        assertEquals("2,5", AppGlobal.getLocalizedStringFromDouble(2.5, 3));
        assertEquals("-0,75", AppGlobal.getLocalizedStringFromDouble(-0.75, 2));
    }

    /** Typed numbers are read with the shop's decimal point only; whole numbers are told apart. */
    @Test
    public void readsAndChecksTypedNumbers() {
        AppGlobal.getInstance().setDecimalPoint(",");
        assertTrue(AppGlobal.isDouble("2,5"));
        // Only the shop's decimal point is read, so "2.5" is not a number while the point is ",".
        assertFalse(AppGlobal.isDouble("2.5"));
        assertFalse(AppGlobal.isDouble("abc"));
        assertFalse(AppGlobal.isDouble(""));
        assertEquals(2.5, AppGlobal.getDoubleFromLocalizedString("2,5", 3), 0);
        assertEquals(1.235, AppGlobal.getDoubleFromLocalizedString("1,23456", 3), 0);
        AppGlobal.getInstance().setDecimalPoint(".");
        assertTrue(AppGlobal.isDouble("18.5"));
        assertEquals(18.5, AppGlobal.getDoubleFromLocalizedString("18.5", 3), 0);
        assertTrue(AppGlobal.isInteger("12"));
        assertTrue(AppGlobal.isInteger("-3"));
        assertFalse(AppGlobal.isInteger("1.5"));
        assertFalse(AppGlobal.isInteger(""));
        // 99999999999 is beyond 2147483647, the largest int, so it is no integer.
        assertFalse(AppGlobal.isInteger("99999999999"));
    }

    /** Expiry dates in both of the service's forms count only when they fall after today. */
    @Test
    public void datesAfterToday() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long now = System.currentTimeMillis();
        String today = day.format(new Date(now));
        // The 2-day margin (86400000 ms is one day) keeps the result right if the test crosses
        // midnight.
        assertTrue(AppGlobal.isDateAfterToday(day.format(new Date(now + 86400000L * 2))));
        assertTrue(AppGlobal.isDateAfterToday("2099-12-31 23:59:59"));
        // Comparison is by day, so the last second of today is not after today.
        assertFalse(AppGlobal.isDateAfterToday(today + " 23:59:59"));
        assertFalse(AppGlobal.isDateAfterToday(day.format(new Date(now - 86400000L * 2))));
        assertFalse(AppGlobal.isDateAfterToday("2024-01-01 00:00:00"));
        assertFalse(AppGlobal.isDateAfterToday("never"));
        assertFalse(AppGlobal.isDateAfterToday(null));
    }

    /** The token the service checks is md5(user_id + md5(password)) in lowercase hex. */
    @Test
    public void md5Token() {
        // These are the standard MD5 digests of their inputs, as 32 lowercase hex characters.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AppGlobal.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppGlobal.md5("abc"));
    }
}
