/*
 * Builds routes by hand with GLRouteBuilder: target points, a line, then maneuvers, each given its
 * points and one elevation per point. Each setManeuver* and addLane call applies to the maneuver
 * added last. The tests check that lengths come from the geometry and that the duration is the sum
 * of maneuver times. They also check that a destination maneuver closes a leg, that elevations
 * reach the JSON, and that mismatched arrays are rejected.
 */
package globus.glroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import globus.glmap.GLMapManager;
import globus.glmap.GLMapVectorObject;
import globus.glmap.MapPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRouteBuilderTest {
    // 1000 map units along the equator are 998.88 m.
    static final double SIDE = 998.88;
    /**
     * An L shape: a east to b, then b north to c, each side 1000 map units.
     */
    final MapPoint a = new MapPoint(0, 0), b = new MapPoint(1000, 0), c = new MapPoint(1000, 1000);

    @Before
    public void start() {
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void buildsARouteFromLineAndManeuvers() {
        GLRouteBuilder builder = new GLRouteBuilder();
        builder.setLanguage("en-GB");
        builder.addTargetPoint(new GLRoutePoint(0, 0, Double.NaN, GLRoutePoint.Type.BREAK));
        builder.addTargetPoint(new GLRoutePoint(0.009, 0.009, Double.NaN, GLRoutePoint.Type.BREAK));
        GLMapVectorObject line = new GLMapVectorObject();
        line.addCoordinate(a);
        line.addCoordinate(b);
        line.addCoordinate(c);
        builder.addLine(line);
        builder.addManeuver(GLRouteManeuver.Type.Start, new MapPoint[]{a, b}, new float[]{1, 2});
        // Sets the time of the Start maneuver just added; the Destination maneuver gets no time.
        builder.setManeuverTime(60);
        builder.setManeuverShortInstruction("Head east.");
        builder.setManeuverTransitionInstruction("Head east soon.");
        builder.setManeuverVerbalPreTransitionInstruction("Head east now.");
        builder.setManeuverVerbalTransitionInstruction("East.");
        builder.setManeuverVerbalPostTransitionInstruction("Then go on.");
        // Each maneuver begins at the point where the previous one ended, here b.
        builder.addManeuver(GLRouteManeuver.Type.Left, new MapPoint[]{b, c}, new float[]{2, 4});
        builder.setManeuverTime(70);
        // Adding lane 1 makes the count 2, with lane 0 left EMPTY.
        builder.addLane(1, GLRouteManeuver.TurnLaneMask.LEFT, GLRouteManeuver.TurnLaneMask.LEFT);
        builder.addManeuver(GLRouteManeuver.Type.Destination, new MapPoint[]{c}, new float[]{4});
        GLRoute route = builder.build();

        assertEquals("en-GB", route.getLanguage());
        assertEquals(1, route.getNumberOfLegs());
        assertEquals(2, route.getNumberOfTargetPoints());
        // The length is the two sides measured from the points, and the duration is 60 + 70 + 0 =
        // 130.
        assertEquals(2 * SIDE, route.getLength(), 0.1);
        assertEquals(130, route.getDuration(), 0);
        // Six ints are x,y for the three distinct points a, b and c.
        assertEquals(6, route.getTrackCoordinates().length);
        GLRouteManeuver[] maneuvers = route.getManeuvers();
        assertEquals(3, maneuvers.length);
        assertEquals(SIDE, maneuvers[0].getLength(), 0.1);
        assertEquals("Head east.", maneuvers[0].getShortInstruction());
        assertEquals("Head east soon.", maneuvers[0].getTransitionInstruction());
        assertEquals("Head east now.", maneuvers[0].getVerbalPreTransitionInstruction());
        assertEquals("East.", maneuvers[0].getVerbalTransitionInstruction());
        assertEquals("Then go on.", maneuvers[0].getVerbalPostTransitionInstruction());
        assertEquals(GLRouteManeuver.Type.Left, maneuvers[1].getType());
        assertEquals(70, maneuvers[1].getTime(), 0);
        // Line indexes count along the whole track, so b is 1 and c is 2.
        assertEquals(1, maneuvers[1].getLineStartIndex());
        assertEquals(2, maneuvers[1].getLineEndIndex());
        assertEquals(2, maneuvers[1].getLanesCount());
        assertEquals(GLRouteManeuver.TurnLaneMask.EMPTY, maneuvers[1].getTurnDirectionsAtLane(0));
        assertEquals(GLRouteManeuver.TurnLaneMask.LEFT, maneuvers[1].getValidTurnAtLane(1));
        assertEquals(2, maneuvers[2].getLineStartIndex());
        // Shared points keep one elevation: [1,2] + [2,4] + [4] gives [1,2,4].
        assertTrue(route.toJSON().contains("\"elevation\":[1.0,2.0,4.0]"));
        assertEquals(route.toJSON(), GLRoute.ParseFromJSON(route.toJSON()).toJSON());
    }

    @Test
    public void destinationInTheMiddleEndsALeg() {
        GLRouteBuilder builder = new GLRouteBuilder();
        builder.addManeuver(GLRouteManeuver.Type.Start, new MapPoint[]{a, b}, null);
        // A DestinationRight in the middle closes the first leg, so the next Start opens leg 1.
        builder.addManeuver(GLRouteManeuver.Type.DestinationRight, new MapPoint[]{b}, null);
        builder.addManeuver(GLRouteManeuver.Type.Start, new MapPoint[]{b, c}, null);
        builder.addManeuver(GLRouteManeuver.Type.Destination, new MapPoint[]{c}, null);
        GLRoute route = builder.build();
        assertEquals(2, route.getNumberOfLegs());
        assertEquals(SIDE, route.getLengthOfLeg(1), 0.1);
        // The second leg's Start maneuver begins at b, index 1 of the combined track.
        assertEquals(1, route.getManeuvers()[2].getLineStartIndex());
        assertEquals(2, route.getLastManeuver().getLineStartIndex());
        // With null elevation arrays, no elevation key is written.
        assertEquals(-1, route.toJSON().indexOf("elevation"));

        // A builder with nothing added builds null.
        assertNull(new GLRouteBuilder().build());
        // One elevation for two points is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> builder.addManeuver(GLRouteManeuver.Type.Start, new MapPoint[]{a, b}, new float[]{1}));
    }
}
