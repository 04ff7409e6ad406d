package com.peltera.watchface.galaxyglow.watchface;

public class ConverterUtil {

    /**
     * Rounded to the nearest degree: 59 gives 15, 32 gives 0.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
