/*
 * Checks WorldClock's realm time modes and SkyEnvironment's 12-hour clock text, both on a day of
 * 48 units.
 */
package cloud.cyritro.mycraft.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloud.cyritro.mycraft.render.SkyEnvironment;

import org.junit.Test;

public class WorldClockTest {
    @Test
    public void realmTimeModesShowTheirTimeOfDay() {
        WorldClock clock = WorldClock.localOnly();
        clock.setRealmTime("day", 0);
        float day = clock.gameHour48();
        // "day" puts the clock between 6 and 18, and "night" between 30 and 46.
        assertTrue("day at " + day, day > 6 && day < 18);
        clock.setRealmTime("night", 0);
        float night = clock.gameHour48();
        assertTrue("night at " + night, night > 30 && night < 46);
        clock.setRealmTime("cycle", 0);
        // "cycle" leaves no fixed realm hour.
        assertNull(clock.realmHour48);
    }

    /** The HUD clock follows the sun: dawn at 6, noon at the sun's peak, midnight between dusks. */
    @Test
    public void theHudClockReadsNoonWhenTheSunIsHighest() {
        // Unit 0 reads 06:00 AM and unit 12 reads noon, so one unit is half an hour shifted by six
        // hours; unit 36 is 6 + 18 = 24 hours, which reads midnight.
        assertEquals("06:00 AM", SkyEnvironment.formatTime12h(0f));
        assertEquals("12:00 PM", SkyEnvironment.formatTime12h(12f));
        assertEquals("12:00 AM", SkyEnvironment.formatTime12h(36f));
    }
}
