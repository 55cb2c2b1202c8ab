package com.peltera.watchface.blackleather.watchface;

public class ConverterUtil {
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
