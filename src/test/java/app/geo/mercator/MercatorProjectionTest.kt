/*
 * Checks MercatorProjection against fixed values. The projected latitude is odd-symmetric (±45
 * gives ±50.4989…). clampedMercatorY adds 180 and pins results to 0 through 360, so 45 gives
 * 230.4989…, 89 gives 360 and -90 gives 0. shiftedLongitude adds exactly 180.
 */
package app.geo.mercator

import org.junit.Assert.assertEquals
import org.junit.Test

class MercatorProjectionTest {

    @Test
    fun projectsLatitudeClampsItToTheMapAndShiftsLongitude() {
        assertEquals(0.0, MercatorProjection.mercatorLatitude(0.0), 1e-9)
        assertEquals(50.498986710526, MercatorProjection.mercatorLatitude(45.0), 1e-9)
        assertEquals(-50.498986710526, MercatorProjection.mercatorLatitude(-45.0), 1e-9)

        assertEquals(230.498986710526, MercatorProjection.clampedMercatorY(45.0), 1e-9)
        assertEquals(360.0, MercatorProjection.clampedMercatorY(89.0), 1e-6)
        assertEquals(0.0, MercatorProjection.clampedMercatorY(-90.0), 1e-6)

        assertEquals(0.0, MercatorProjection.shiftedLongitude(-180.0), 0.0)
        assertEquals(190.5, MercatorProjection.shiftedLongitude(10.5), 0.0)
    }
}
