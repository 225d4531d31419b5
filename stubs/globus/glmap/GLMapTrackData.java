// Stand-in for the map package's GLMapTrackData: the points of a track and its colour, with no drawing.
package globus.glmap;

public class GLMapTrackData {
    public final MapPoint[] points;
    public final int color;

    public GLMapTrackData(MapPoint[] points, int color) {
        this.points = points;
        this.color = color;
    }
}
