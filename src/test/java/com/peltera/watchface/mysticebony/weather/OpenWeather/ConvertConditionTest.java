/*
 * Checks that ConvertConditionResult maps every id inside each listed range to that range's code,
 * and every id outside the ranges to 3200.
 */
package com.peltera.watchface.mysticebony.weather.OpenWeather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertConditionTest {

    @Test
    public void eachGroupFromItsFirstToItsLastId() {
        // Each row is first id, last id (inclusive) and expected code, so 502, 503 and 504 all
        // give 12.
        int[][] groups = {{200, 232, 4}, {300, 321, 9}, {500, 501, 11}, {502, 504, 12}, {511, 511, 10},
                {520, 521, 11}, {522, 531, 12}, {600, 600, 14}, {601, 601, 16}, {602, 602, 41}, {611, 612, 8},
                {615, 620, 5}, {621, 622, 10}, {701, 771, 15}, {781, 781, 2}, {800, 800, 32}, {801, 804, 44},
                {900, 902, 2}, {903, 903, 25}, {904, 904, 36}, {905, 905, 24}, {906, 906, 17}, {951, 951, 44},
                {952, 955, 20}, {956, 956, 24}, {957, 959, 24}, {960, 960, 37}, {961, 962, 2}};
        for (int[] group : groups) {
            for (int id = group[0]; id <= group[1]; id++) {
                assertEquals("id " + id, group[2], ConvertCondition.ConvertConditionResult(id));
            }
        }
    }

    @Test
    public void idsBetweenAndBeyondTheGroupsAreUnknown() {
        // Ids just before and after each range, and both far ends, all give 3200.
        for (int id : new int[]{-1, 0, 199, 233, 299, 322, 499, 505, 510, 512, 519, 532, 603, 610, 613, 614, 623,
                700, 772, 780, 782, 799, 805, 899, 907, 950, 963, 3200}) {
            assertEquals("id " + id, 3200, ConvertCondition.ConvertConditionResult(id));
        }
    }
}
