package globus.glroute;

import androidx.annotation.IntDef;

import globus.glmap.MapGeoPoint;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A point defining a part of a route.
 */
@SuppressWarnings("WeakerAccess")
public class GLRoutePoint implements Serializable {
    /**
     * Kept fixed so serialized points stay readable as long as the field layout does not change.
     */
    private static final long serialVersionUID = 1;

/**
 * Creates {@code GLRoutePoint} from the {@link MapGeoPoint} coordinate and heading.
 * @param coordinate coordinate (longitude, latitude) of the route
 * @param heading direction angle in degrees specified from the route point
 * @param type type point
 */
    public GLRoutePoint(MapGeoPoint coordinate, double heading, @Type int type) {
        this.lat = coordinate.lat;
        this.lon = coordinate.lon;
        this.heading = heading;
        this.type = type;
        // -1 marks a point that has no original index yet.
        this.originalIndex = -1;
    }

    /**
     * Copy constructor that also copies originalIndex, which the other constructors reset to -1.
     */
    public GLRoutePoint(GLRoutePoint value) {
        this.lat = value.lat;
        this.lon = value.lon;
        this.heading = value.heading;
        this.type = value.type;
        this.originalIndex = value.originalIndex;
    }

/**
 * Creates an {@code GLRoutePoint} from the latitude, longitude and heading.
 * @param lat latitude of the route
 * @param lon longitude of the route
 * @param heading direction angle in degrees specified from the route point
 * @param type type point
 */
    public GLRoutePoint(double lat, double lon, double heading, @Type int type) {
        this.lat = lat;
        this.lon = lon;
        this.heading = heading;
        this.type = type;
        this.originalIndex = -1;
    }

    /**
     * NaN heading marks the heading as unset, and equals() treats two NaN headings as equal.
     */
    public GLRoutePoint() {
        this.heading = Double.NaN;
        originalIndex = -1;
    }

    /**
     * originalIndex takes no part in equality, so copies with different indices still compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof GLRoutePoint) {
            GLRoutePoint other = (GLRoutePoint) o;
            // NaN marks an unset heading, so two unset headings are treated as equal
            return this.type == other.type && this.lat == other.lat && this.lon == other.lon &&
                (this.heading == other.heading || (Double.isNaN(this.heading) && Double.isNaN(other.heading)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Casting to int truncates the coordinates, so nearby points share hash bits; for example
        // lat 12.7, lon 3.2, type 1 gives 12 | (3 << 16) | 1 = 196621. Mask 0xfffe drops the
        // lowest latitude bit, and type is ORed into those low bits.
        return ((int)lat & 0xfffe) | (((int)lon & 0xffff) << 16) | type;
    }

    /**
     * Source-only IntDef, so the runtime type is a plain int.
     */
    @IntDef({Type.BREAK, Type.THROUGH, Type.VIA, Type.BREAK_THROUGH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int BREAK = 0;
        int THROUGH = 1;
        int VIA = 2;
        int BREAK_THROUGH = 3;
    }

    /** Latitude of the route */
    public double lat;

    /** Longitude of the route */
    public double lon;

    /**  The direction angle in degrees specified from the route point */
    public double heading;

    /** Type of the point */
    public @Type int type;

    /** The index of the point, to which the route was created */
    public int originalIndex;
}
