package app.geo.mercator;

/**
 * 墨卡托投影相关方法
 * <p/>
 * maps a point by a latitude / longitude on a flat (rectangular) map by
 * applying the following math:
 * <ul>
 * <li>latitude = (180 / pi) * log(tan(pi / 4 + latitude * (pi / 180) / 2))
 * <li>longitude = longitude
 * </ul>
 */
public class MercatorProjection {

    /**
     * 根据给出的纬度计算出其不截断版本in mercator coordinate
     */
    public static double mercatorLatitude(double y) {
        // Equals tan(pi/4 + y/2) in radians, as in the class formula; at ±90 it diverges toward
        // infinity.
        return Math.toDegrees(Math.log(Math.tan(Math.toRadians(y + 90) / 2)));
    }

    /**
     * 将纬度截断到墨卡托投影的有效范围后计算，并平移 180
     */
    public static double clampedMercatorY(double y) {
        // At this bound the Mercator value is about ±180, so the result spans roughly 0 to 360.
        if (y < -85.0511287798) y = -85.0511287798;
        else if (y > 85.0511287798) y = 85.0511287798;
        return mercatorLatitude(y) + 180.0;
    }

    /**
     * 将给出的经度平移 180
     */
    public static double shiftedLongitude(double x) {
        // Maps -180..180 onto 0..360.
        return x + 180.0;
    }

}
