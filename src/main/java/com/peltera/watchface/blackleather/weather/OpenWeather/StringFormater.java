/*
 * Capitalizes the first letter of each space-separated word and lowercases the rest of that word.
 */
package com.peltera.watchface.blackleather.weather.OpenWeather;

public class StringFormater {
    /*
     * Делает первые буквы заглавными
     */
    public static String capitalize(String OpenWeatherMapDescription) {
        String[] words = OpenWeatherMapDescription.split(" ");
        StringBuilder Result = new StringBuilder();
        // An empty input splits into a single empty word, so this guard returns an empty string;
        // for example, "light RAIN" becomes "Light Rain".
        if (words[0].length() > 0) {
            Result.append(Character.toUpperCase(words[0].charAt(0))).append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i = 1; i < words.length; i++) {
                Result.append(" ").append(Character.toUpperCase(words[i].charAt(0))).append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
            }
        }
        return Result.toString();
    }
}
