// Stand-in for the map package's GLMapVectorObject: a line of map points, with no drawing.
package globus.glmap;

import java.util.ArrayList;
import java.util.List;

public class GLMapVectorObject {
    public final List<MapPoint> points = new ArrayList<>();

    public void addCoordinate(MapPoint point) {
        points.add(point);
    }
}
