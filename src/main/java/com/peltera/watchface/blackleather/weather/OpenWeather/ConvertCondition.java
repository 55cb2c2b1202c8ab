package com.peltera.watchface.blackleather.weather.OpenWeather;

/**
 * Maps an OpenWeatherMap condition ID to the internal condition code. Ranges are inclusive and
 * checked top to bottom, and the first match wins.
 */
public class ConvertCondition {
    /*
     * Конвертация ID погодного условия OpenWeatherMap во внутренний ID погодного условия
     */
    public static int ConvertConditionResult(int PelteraID) {
        // 200 - 232 Thunderstorm
        if (PelteraID >= 200 && PelteraID <= 232) {
            return 4;
        }
        // 300 - 321 Drizzle
        if (PelteraID >= 300 && PelteraID <= 321) {
            // 💧
            return 9;
        }
        // 500 - 501 Rain
        if (PelteraID >= 500 && PelteraID <= 501) {
            // 🌧☔
            return 11;
        }
        // 502 - 504 Extreme rain
        if (PelteraID >= 502 && PelteraID <= 504) {
            // 💦
            return 12;
        }
        // 511 - Freezing rain
        if (PelteraID == 511) {
            // 🌧❄
            return 10;
        }
        // 520 - 521 Shower rain or rain and snow
        if (PelteraID >= 520 && PelteraID <= 521) {
            // 🌧
            return 11;
        }
        // 522 - 531 Heavy shower rain or rain and snow
        if (PelteraID >= 522 && PelteraID <= 531) {
            // Heavy showers share code 12 with extreme rain 502-504, and 520-521 share 11 with
            // 500-501.
            return 12;
        }
        // 600 Light snow
        if (PelteraID == 600) {
            // 🌨
            return 14;
        }
        // 601 Snow
        if (PelteraID == 601) {
            // 🌨
            return 16;
        }
        // 602 Heavy snow
        if (PelteraID == 602) {
            // 🌨
            return 41;
        }
        // 611 - 612 Sleet
        if (PelteraID >= 611 && PelteraID <= 612) {
            // 🌨
            return 8;
        }
        // 615 - 620 Light shower snow or rain and snow
        if (PelteraID >= 615 && PelteraID <= 620) {
            // 🌨☔️
            return 5;
        }
        // 621 - 622 Shower snow
        if (PelteraID >= 621 && PelteraID <= 622) {
            // 🌨❄
            return 10;
        }
        // 701 - 771 Mist, Smoke, Haze, Sand, Dust Dust Whirls, Fog, Sand, Dust Whirls, Squalls
        if (PelteraID >= 701 && PelteraID <= 771) {
            // 🌫
            return 15;
        }
        // 781 Tornado
        if (PelteraID == 781) {
            // Code 2 is also returned for 900-902 and 961-962.
            return 2;
        }
        // 800 Clear
        if (PelteraID == 800) {
            // ☀🌙
            return 32;
        }
        // 801 - 804 Clouds
        if (PelteraID >= 801 && PelteraID <= 804) {
            // 🌥
            return 44;
        }
        // 900 - 902 Tropical storm / Tornado
        if (PelteraID >= 900 && PelteraID <= 902) {
            return 2;
        }
        // 903 Cold
        if (PelteraID == 903) {
            return 25;
        }
        // 904 Hot
        if (PelteraID == 904) {
            return 36;
        }
        // 905 Windy
        if (PelteraID == 905) {
            return 24;
        }
        // 906 Hail
        if (PelteraID == 906) {
            return 17;
        }
        // 951 Calm
        if (PelteraID == 951) {
            // Calm gets 44, the same code as the 801-804 cloud range.
            return 44;
        }
        // 952 - 955 Light breeze
        if (PelteraID >= 952 && PelteraID <= 955) {
            return 20;
        }
        // 956 Windy
        if (PelteraID == 956) {
            return 24;
        }
        // 957 - 959 High wind
        if (PelteraID >= 957 && PelteraID <= 959) {
            // 905, 956 and 957-959 all give 24.
            return 24;
        }
        // 960 Storm
        if (PelteraID == 960) {
            return 37;
        }
        // 961 - 962 Violent storm / Hurricane
        if (PelteraID == 961 || PelteraID == 962) {
            return 2;
        }
        // Нет данных
        // Any ID outside the listed ranges falls through to 3200, including gaps such as
        // 505-510, 532-599, 772-780, 805-899 and 907-950, and negative values.
        return 3200;
    }
}
