// Stand-in for the map package's GLMapBBox: a box in map coordinates that the native code fills.
package globus.glmap;

public class GLMapBBox {
    public double minX, minY, maxX, maxY;
}
