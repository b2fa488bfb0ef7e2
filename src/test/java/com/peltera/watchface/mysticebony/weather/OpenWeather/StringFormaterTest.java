/*
 * Checks that capitalize lower-cases each word except its first letter, so "light RAIN" becomes
 * "Light Rain", and returns empty input unchanged.
 */
package com.peltera.watchface.mysticebony.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringFormaterTest {

    @Test
    public void capitalizesEachWordAndLeavesEmptyInputEmpty() {
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("Mist", StringFormater.capitalize("mIST"));
        assertEquals("", StringFormater.capitalize(""));
    }
}
