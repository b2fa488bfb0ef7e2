package com.peltera.watchface.mysticebony.watchface;

public class ConverterUtil {

    /**
     * Rounds to the nearest degree, so 33°F (0.56°C) gives 1 and 0°F (-17.8°C) gives -18.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        // The float divisor keeps the fraction for rounding: with an int 9, 33°F would give 0
        // instead of 1.
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
