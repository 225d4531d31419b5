// Stand-in for the map package's MapPoint: a point in map coordinates (Web Mercator metres).
package globus.glmap;

public class MapPoint {
    public double x, y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
