/*
 * Checks three static calculations of the activity against fixed expected values, without
 * launching anything.
 */
package rudy.android.beep;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculationsTest {

    @Test
    public void levelRunsRoundToTheNearestShuttleOrUpToReachTheSpeed() {
        assertEquals(7, BeepTestActivity.calc_level_runs(8500, 20, 60000, true));  // 710 ms left over
        // At 9000 a 20 m shuttle is 8000 ms, so 60000 ms holds 7.5 and the true flag rounds to 8;
        // with false, 8500 also gives 8 by rounding 7.08 up.
        assertEquals(8, BeepTestActivity.calc_level_runs(9000, 20, 60000, true));  // exactly half a shuttle left
        assertEquals(8, BeepTestActivity.calc_level_runs(8500, 20, 60000, false));
    }

    @Test
    public void vo2MaxAddsTheShareOfTheLevelDone() {
        assertEquals(29037, BeepTestActivity.calc_vo2_max(9500, 3, 4, 500, 20, 60000, false, true));
        assertEquals(30660, BeepTestActivity.calc_vo2_max(10500, 5, 3, 500, 20, 60000, true, true));
        assertEquals(0, BeepTestActivity.calc_vo2_max(0, 1, 0, 500, 20, 60000, false, true));
    }

    @Test
    public void caloriesChangeRateAfter117Minutes() {
        // The values imply 6825 per minute through minute 117 and 7910 for each minute after.
        assertEquals(791700, BeepTestActivity.calc_calories(116, 70));
        assertEquals(798525, BeepTestActivity.calc_calories(117, 70));
        assertEquals(822255, BeepTestActivity.calc_calories(120, 70));
    }
}
