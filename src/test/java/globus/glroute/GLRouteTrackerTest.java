/*
 * Feeds a GLRouteTracker successive locations (lat, lon, bearing) on the test route. After each
 * update, the getters report the progress index into the track, the distances, the remaining
 * duration, the next target point, whether the location is on the route, and the bearing. It also
 * tracks among alternative routes that share a start, checks passed points and the box ahead, and
 * checks constructor validation.
 */
package globus.glroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import globus.glmap.GLMapBBox;
import globus.glmap.GLMapManager;
import globus.glmap.MapGeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRouteTrackerTest {
    // GLRouteTest.ROUTE runs A(0,0), B(0,0.01), C(0.01,0.01), D(0.01,0.02), E(0.02,0.02); each side is 1111.95 m.
    static final double SIDE = 1111.95;
    // A, B, then south to (-0.01,0.01).
    static final String SOUTH = "{\"trip\":{\"summary\":{\"length\":2.2,\"time\":100},\"legs\":[{\"shape\":\"???_pR~oR?\","
            + "\"summary\":{\"length\":2.2,\"time\":100},\"maneuvers\":[{\"type\":1,\"begin_shape_index\":0,\"end_shape_index\":2}]}]}}";

    @Before
    public void start() {
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void tracksLocationsAlongTheRoute() {
        GLRouteTracker tracker = new GLRouteTracker(GLRoute.ParseFromJSON(GLRouteTest.ROUTE));
        // Halfway along A–B the next maneuver is the left turn and the progress index is 0.5.
        // Distances are half a side to the turn and 3.5 sides to the end. The duration left is 30,
        // half of 60, plus 70 + 50 + 40.
        GLRouteManeuver next = tracker.updateLocation(0, 0.005, 90);
        assertEquals(GLRouteManeuver.Type.Left, next.getType());
        assertEquals(0.5, tracker.getProgressIndex(), 1e-6);
        assertEquals(SIDE / 2, tracker.getDistanceToNextManeuver(), 0.1);
        assertEquals(3.5 * SIDE, tracker.getDistanceToLastPoint(), 0.1);
        assertEquals(3.5 * SIDE, tracker.getRemainingDistance(), 0.1);
        assertEquals(30 + 70 + 50 + 40, tracker.getRemainingDuration(), 1e-6);
        // The next target is the via point C, index 1.
        assertEquals(1, tracker.getCurrentTargetPointIndex());
        assertTrue(tracker.isOnRoute());
        // The east-running segment reports bearing 0, and the north-running C–D segment later
        // reports 90.
        assertEquals(0, tracker.getBearingAngleOnRoute(), 1e-6);
        assertEquals(0.005 * GLRouteTest.DEGREE_X, tracker.getLocationOnRoute().x, 0.01);
        assertEquals(0, tracker.getLocationOnRoute().y, 0.01);

        // Midway on B–C the next maneuver is the first leg's Destination, and the target stays 1.
        assertEquals(GLRouteManeuver.Type.Destination, tracker.updateLocation(0.005, 0.01, 0).getType());
        assertEquals(1, tracker.getCurrentTargetPointIndex());
        // Midway on C–D the progress index is 2.5, the target is E (index 2), and 25 + 40 s
        // remain.
        assertEquals(GLRouteManeuver.Type.RoundaboutEnter, tracker.updateLocation(0.01, 0.015, 0).getType());
        assertEquals(2.5, tracker.getProgressIndex(), 1e-6);
        assertEquals(2, tracker.getCurrentTargetPointIndex());
        assertEquals(25 + 40, tracker.getRemainingDuration(), 1e-6);
        assertEquals(90, tracker.getBearingAngleOnRoute(), 0.1);
        // At the end no maneuver is left, so updateLocation returns null.
        assertNull(tracker.updateLocation(0.02, 0.02, 0));
        assertEquals(0, tracker.getDistanceToLastPoint(), 1e-6);
    }

    @Test
    public void locationOffTheRouteAddsItsDistance() {
        GLRouteTracker tracker = new GLRouteTracker(GLRoute.ParseFromJSON(GLRouteTest.ROUTE));
        // 0.001° north of the track is about 111.2 m, and that offset is added to the remaining
        // distance. A NaN bearing is passed and a NaN on-route bearing is returned.
        tracker.updateLocation(0.001, 0.005, Float.NaN);
        assertEquals(111.2, tracker.getDistanceFromRoute(), 0.1);
        assertFalse(tracker.isOnRoute());
        assertEquals(3.5 * SIDE + 111.2, tracker.getRemainingDistance(), 0.2);
        assertTrue(Double.isNaN(tracker.getBearingAngleOnRoute()));
    }

    @Test
    public void routesThatPartAndPassedPoints() {
        // SOUTH shares A–B with the main route and turns south at B; route 0 is current.
        GLRouteTracker tracker = new GLRouteTracker(
                new GLRoute[]{GLRoute.ParseFromJSON(GLRouteTest.ROUTE), GLRoute.ParseFromJSON(SOUTH)}, 0);
        tracker.updateLocation(0, 0.005, 90);
        // While both routes still share A–B, neither is passed.
        assertFalse(tracker.didPassRoute(1));
        tracker.updateLocation(0.005, 0.01, 0);
        // Once the location is north of B on route 0, route 1 counts as passed.
        assertTrue(tracker.didPassRoute(1));
        assertFalse(tracker.didPassRoute(0));
        // Within 30 m, the point about 11 m off A–B counts as passed. The point ahead on B–C does
        // not.
        assertTrue(tracker.didPassPoint(new MapGeoPoint(0.0001, 0.005), 30));
        assertFalse(tracker.didPassPoint(new MapGeoPoint(0.009, 0.01), 30));
        // From (0.005,0.01), one side of travel goes 0.005° north to C and then 0.005° east. So x
        // spans lon 0.01 to 0.015 and y tops out at C's lat 0.01.
        GLMapBBox box = tracker.bboxForSegment(SIDE);
        assertEquals(0.01 * GLRouteTest.DEGREE_X, box.minX, 0.01);
        assertEquals(0.015 * GLRouteTest.DEGREE_X, box.maxX, 0.5);
        assertEquals(0.01 * GLRouteTest.DEGREE_X, box.maxY, 0.5);

        tracker.setCurrentRoute(1);
        assertEquals(1, tracker.getCurrentRoute());
        // On SOUTH's southward segment the progress index is 1.5, and route 0 is now the passed
        // one.
        tracker.updateLocation(-0.005, 0.01, 180);
        assertEquals(1.5, tracker.getProgressIndex(), 1e-6);
        assertTrue(tracker.didPassRoute(0));
    }

    @Test
    public void constructorRejectsBadRoutes() {
        GLRoute route = GLRoute.ParseFromJSON(GLRouteTest.ROUTE);
        // An empty array, a null route and an out-of-range current index are each rejected.
        assertThrows(IllegalArgumentException.class, () -> new GLRouteTracker(new GLRoute[0], 0));
        assertThrows(IllegalArgumentException.class, () -> new GLRouteTracker(new GLRoute[]{route, null}, 0));
        assertThrows(IllegalArgumentException.class, () -> new GLRouteTracker(new GLRoute[]{route}, 1));
    }
}
