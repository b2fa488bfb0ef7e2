/*
 * Checks three helpers against values the test computes itself: DateFormatter's strings for today,
 * ConverterUtil's Fahrenheit-to-Celsius rounding and Utils.timeToCheck's age test on a stored
 * timestamp. The expected date strings come from US DateFormatSymbols, so the date case holds on
 * any day. The timestamp case writes through a PelteraData built on the Robolectric application.
 */
package com.peltera.watchface.mysticebony.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltera.watchface.mysticebony.watchface.ConverterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void dateFormats() {
        // Expected names come from US symbols, so the default locale is set to match them.
        Locale.setDefault(Locale.US);
        Calendar today = Calendar.getInstance();
        DateFormatSymbols names = DateFormatSymbols.getInstance(Locale.US);
        // getWeekdays is indexed from 1 like DAY_OF_WEEK, and getMonths from 0 like
        // Calendar.MONTH, so both take the Calendar fields directly.
        String weekday = names.getWeekdays()[today.get(Calendar.DAY_OF_WEEK)];
        String month = names.getMonths()[today.get(Calendar.MONTH)];
        int day = today.get(Calendar.DAY_OF_MONTH);

        String[] defaultDate = {weekday + " " + month + ", " + day};
        assertArrayEquals(defaultDate, new DateFormatter(1, 2, false).getDateStringArray());
        // An unknown format number such as 99 gives the same single line as format 2.
        assertArrayEquals(defaultDate, new DateFormatter(1, 99, false).getDateStringArray());
        assertArrayEquals(new String[]{names.getShortWeekdays()[today.get(Calendar.DAY_OF_WEEK)] + " "
                + names.getShortMonths()[today.get(Calendar.MONTH)] + ", " + day}, new DateFormatter(1, 2, true).getDateStringArray());
        assertArrayEquals(new String[]{day + " " + month}, new DateFormatter(1, 1, false).getDateStringArray());
        assertArrayEquals(new String[]{weekday, month + ", " + day}, new DateFormatter(2, 2, false).getDateStringArray());
        // Calendar months count from 0, so 1 is added; the second line of this two-line format is
        // null.
        assertArrayEquals(new String[]{(today.get(Calendar.MONTH) + 1) + "/" + day + "/" + today.get(Calendar.YEAR), null},
                new DateFormatter(2, 4, false).getDateStringArray());
    }

    @Test
    public void fahrenheitToCelsiusRoundsToTheNearestDegree() {
        assertEquals(0, ConverterUtil.convertFahrenheitToCelsius(32));
        // Rounds rather than truncates: 33°F is about 0.56°C, giving 1, and 0°F is about -17.8°C,
        // giving -18.
        assertEquals(1, ConverterUtil.convertFahrenheitToCelsius(33));
        assertEquals(-18, ConverterUtil.convertFahrenheitToCelsius(0));
        assertEquals(38, ConverterUtil.convertFahrenheitToCelsius(100));
        assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
    }

    @Test
    public void timeToCheckOnBothSidesOfItsLimit() {
        PelteraData pelteraData = new PelteraData(RuntimeEnvironment.getApplication(), "data", "DiaMoND!ThrIlLeR");
        long limit = 45 * 60 * 1000L;
        // Nothing stored yet counts as due.
        assertTrue(Utils.timeToCheck(pelteraData, "weatherLastChecked", limit));
        // Checked 44 of the 45 minutes ago is not due; one millisecond past the limit, below, is
        // due.
        pelteraData.edit().putLong("weatherLastChecked", System.currentTimeMillis() - limit + 60_000).commit();
        assertFalse(Utils.timeToCheck(pelteraData, "weatherLastChecked", limit));
        pelteraData.edit().putLong("weatherLastChecked", System.currentTimeMillis() - limit - 1).commit();
        assertTrue(Utils.timeToCheck(pelteraData, "weatherLastChecked", limit));
    }
}
