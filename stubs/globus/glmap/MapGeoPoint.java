// Stand-in for the map package's MapGeoPoint: latitude and longitude in degrees.
package globus.glmap;

public class MapGeoPoint {
    public double lat, lon;

    public MapGeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
