package com.peltera.watchface.mysticebony.weather.OpenWeather;

public class StringFormater {

    /**
     * Upper-cases the first letter of each space-separated word and lower-cases the rest, e.g.
     * "light RAIN" becomes "Light Rain"; spaces in a row become one. A null input throws.
     */
    public static String capitalize(String s) {

        String[] allWords = s.split(" +");
        StringBuilder sb = new StringBuilder();

        // An empty input, or one starting with a space, gives an empty first word, and then
        // nothing at all is returned.
        if (allWords[0].length() > 0) {
            sb.append(Character.toUpperCase(allWords[0].charAt(0))).append(allWords[0].subSequence(1, allWords[0].length()).toString().toLowerCase());
            for ( int i = 1; i < allWords.length; i++ ) {
                sb.append(" ").append(Character.toUpperCase(allWords[i].charAt(0))).append(allWords[i].subSequence(1, allWords[i].length()).toString().toLowerCase());
            }
        }

        return sb.toString();
    }


}
