/*
 * Checks that ZoneDeDetection.entre sorts two corners axis by axis into a min and a max corner,
 * and that contient includes both bounds. It also checks that estProcheDe measures straight-line
 * distance from a point to the zone's outer faces.
 */
package siwa.myriade.myriade.modeles.zaaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** La zone : coins dans n'importe quel ordre, bornes incluses, proximité mesurée jusqu'au bord. */
class ZoneDeDetectionTest {

    @Test
    void lesCoinsSontRangesEtLesBornesIncluses() {
        ZoneDeDetection zone = ZoneDeDetection.entre(new Point(5, 1, -2), new Point(3, 4, -6));
        assertEquals(new ZoneDeDetection(new Point(3, 1, -6), new Point(5, 4, -2)), zone);
        assertEquals(zone, ZoneDeDetection.entre(new Point(3, 4, -2), new Point(5, 1, -6)));
        // Inclusive bounds count both ends: x from 3 to 5 gives 3, y from 1 to 4 gives 4, and z
        // from -6 to -2 gives 5, so 60 blocks.
        assertEquals(3L * 4 * 5, zone.volume());
        assertTrue(zone.contient(3, 1, -6));
        assertTrue(zone.contient(5, 4, -2));
        assertFalse(zone.contient(6, 4, -2));
        assertFalse(zone.contient(5, 0, -2));
    }

    @Test
    void laProximiteSeMesureJusquAuBord() {
        ZoneDeDetection zone = ZoneDeDetection.entre(new Point(0, 0, 0), new Point(0, 0, 0));
        assertTrue(zone.estProcheDe(0.5, 0.5, 0.5, 0));
        // la face lointaine est en max + 1
        assertTrue(zone.estProcheDe(11, 0.5, 0.5, 10));
        assertFalse(zone.estProcheDe(11.1, 0.5, 0.5, 10));
        // Outside on two axes the distance is straight-line. From (-6, 1, -8) the faces lie 6 away
        // in x and 8 in z, so sqrt(36 + 64) = 10; from x = -8 it is sqrt(128), about 11.3.
        assertTrue(zone.estProcheDe(-6, 1, -8, 10));
        assertFalse(zone.estProcheDe(-8, 1, -8, 10));
    }
}
