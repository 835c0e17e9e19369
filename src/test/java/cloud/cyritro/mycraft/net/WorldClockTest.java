package cloud.cyritro.mycraft.net;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldClockTest {
    @Test
    public void realmTimeModesShowTheirTimeOfDay() {
        WorldClock clock = WorldClock.localOnly();
        clock.setRealmTime("day", 0);
        float day = clock.gameHour48();
        assertTrue("day at " + day, day > 6 && day < 18);
        clock.setRealmTime("night", 0);
        float night = clock.gameHour48();
        assertTrue("night at " + night, night > 30 && night < 46);
        clock.setRealmTime("cycle", 0);
        assertNull(clock.realmHour48);
    }
}
