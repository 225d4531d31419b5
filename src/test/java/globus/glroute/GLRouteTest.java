/*
 * Parses a fixed two-leg route in miles and checks lengths converted to metres, durations, target
 * points, and track coordinates in map units. It walks the maneuver chain, whose line indexes
 * count along the whole route, and checks lane masks and the roundabout exit count. It also covers
 * JSON round trips with alternates, choosing where to insert a point into a line, and the text of
 * the next instruction and of approach alerts in imperial and metric units.
 */
package globus.glroute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import globus.glmap.GLMapManager;
import globus.glmap.GLMapTrackData;
import globus.glmap.MapPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRouteTest {
    /**
     * Metres in an international mile.
     */
    static final double MILE = 1609.344;
    // Two legs in miles: A(0,0) east to B(0,0.01), north to C(0.01,0.01); then C east to D(0.01,0.02), north to E.
    static final String ROUTE = "{\"trip\":{\"units\":\"miles\",\"language\":\"en-US\",\"summary\":{\"length\":2.8,\"time\":220},"
            + "\"locations\":[{\"lat\":0,\"lon\":0,\"type\":\"break\",\"heading\":90,\"original_index\":0},"
            + "{\"lat\":0.01,\"lon\":0.01,\"type\":\"through\",\"original_index\":1},"
            + "{\"lat\":0.02,\"lon\":0.02,\"type\":\"break\",\"original_index\":2}],\"legs\":["
            + "{\"shape\":\"???_pR_pR?\",\"summary\":{\"length\":1.4,\"time\":130},\"maneuvers\":["
            + "{\"type\":1,\"instruction\":\"Head east.\",\"verbal_transition_alert_instruction\":\"Head east soon.\","
            + "\"verbal_pre_transition_instruction\":\"Head east now.\",\"verbal_succinct_transition_instruction\":\"East.\","
            + "\"verbal_post_transition_instruction\":\"Continue for 0.7 miles.\",\"length\":0.7,\"time\":60,"
            + "\"begin_shape_index\":0,\"end_shape_index\":1},"
            + "{\"type\":15,\"instruction\":\"Turn left.\",\"length\":0.7,\"time\":70,\"begin_shape_index\":1,\"end_shape_index\":2,"
            + "\"lanes\":[{\"directions\":10,\"valid\":8,\"active\":8},{\"directions\":2,\"valid\":0,\"active\":0}]},"
            + "{\"type\":4,\"instruction\":\"You have arrived.\",\"length\":0,\"time\":0,\"begin_shape_index\":2,\"end_shape_index\":2}]},"
            + "{\"shape\":\"_pR_pR?_pR_pR?\",\"summary\":{\"length\":1.4,\"time\":90},\"maneuvers\":["
            + "{\"type\":1,\"instruction\":\"Head east.\",\"length\":0.7,\"time\":50,\"begin_shape_index\":0,\"end_shape_index\":1},"
            + "{\"type\":26,\"instruction\":\"Enter the roundabout.\",\"roundabout_exit_count\":2,\"length\":0.7,\"time\":40,"
            + "\"begin_shape_index\":1,\"end_shape_index\":2},"
            + "{\"type\":4,\"instruction\":\"You have arrived.\",\"length\":0,\"time\":0,\"begin_shape_index\":2,\"end_shape_index\":2}]}]}}";
    /**
     * Metres per degree of longitude at the equator on a 6378137 m sphere, about 111319.49. So
     * 0.01° is about 1113.19 and rounds to 1113.
     */
    static final double DEGREE_X = 6378137 * Math.PI / 180;

    @Before
    public void start() {
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void routeJsonGivesLegsPointsAndManeuvers() {
        GLRoute route = GLRoute.ParseFromJSON(ROUTE);
        // A single trip has no alternates.
        assertEquals(0, route.getAlternates().length);
        assertEquals("en-US", route.getLanguage());
        // 2.8 miles × 1609.344 is about 4506.16 m.
        assertEquals(2.8 * MILE, route.getLength(), 1e-6);
        assertEquals(220, route.getDuration(), 0);
        assertEquals(2, route.getNumberOfLegs());
        // Index 1 is the second leg.
        assertEquals(1.4 * MILE, route.getLengthOfLeg(1), 1e-6);
        assertEquals(90, route.getDurationOfLeg(1), 0);

        assertEquals(3, route.getNumberOfTargetPoints());
        GLRoutePoint start = route.getTargetPoint(0);
        assertEquals(new GLRoutePoint(0, 0, 90, GLRoutePoint.Type.BREAK), start);
        GLRoutePoint via = route.getTargetPoint(1);
        assertEquals(new GLRoutePoint(0.01, 0.01, Double.NaN, GLRoutePoint.Type.THROUGH), via);
        // originalIndex is read from original_index.
        assertEquals(1, via.originalIndex);

        int[] track = route.getTrackCoordinates();
        // Ten ints are x,y for five points: each leg has three, and C is shared, so 3 + 3 − 1 = 5.
        assertEquals(10, track.length);
        // track[2] and track[3] are x and y of B, and track[8] is x of E.
        assertEquals(Math.round(0.01 * DEGREE_X), track[2]);
        assertEquals(0, track[3]);
        assertEquals(Math.round(0.02 * DEGREE_X), track[8]);
        GLMapTrackData data = route.getTrackData(0xff0000ff);
        assertEquals(5, data.points.length);
        // The colour passes through unchanged.
        assertEquals(0xff0000ff, data.color);

        GLRouteManeuver[] maneuvers = route.getManeuvers();
        assertEquals(6, maneuvers.length);
        GLRouteManeuver m = route.getFirstManeuver();
        int[] types = {GLRouteManeuver.Type.Start, GLRouteManeuver.Type.Left, GLRouteManeuver.Type.Destination,
                GLRouteManeuver.Type.Start, GLRouteManeuver.Type.RoundaboutEnter, GLRouteManeuver.Type.Destination};
        // Second-leg begin indexes 0, 1, 2 are shifted by 2, the first leg's last index, giving 2,
        // 3, 4.
        int[] starts = {0, 1, 2, 2, 3, 4};
        for (int i = 0; i < 6; i++, m = route.getNextManeuver(m)) {
            assertEquals(i, m.getIndex());
            assertEquals(types[i], m.getType());
            assertEquals(starts[i], m.getLineStartIndex());
            assertEquals(maneuvers[i].getLineEndIndex(), m.getLineEndIndex());
        }
        // Stepping past the last maneuver yields null.
        assertNull(m);
        assertEquals(3, route.getPreviousManeuver(route.getLastManeuver()).getLineStartIndex());
        assertNull(route.getPreviousManeuver(route.getFirstManeuver()));

        GLRouteManeuver first = maneuvers[0];
        assertEquals("Head east.", first.getShortInstruction());
        assertEquals("Head east soon.", first.getTransitionInstruction());
        assertEquals("Head east now.", first.getVerbalPreTransitionInstruction());
        assertEquals("East.", first.getVerbalTransitionInstruction());
        assertEquals("Continue for 0.7 miles.", first.getVerbalPostTransitionInstruction());
        // A missing instruction reads as an empty string, not null.
        assertEquals("", maneuvers[1].getVerbalPostTransitionInstruction());
        assertEquals(0.7 * MILE, first.getLength(), 1e-6);
        assertEquals(60, first.getTime(), 0);
        assertEquals(0.01 * DEGREE_X, first.getEndPoint().x, 1e-6);
        assertEquals(0, first.getStartPoint().x, 0);
        assertEquals(2, first.getLine().points.size());
        // The same maneuver from another parse overlaps fully. The 1111.95 m is the geometric
        // side, not the 1126.54 m that the JSON's 0.7 miles gives.
        assertEquals(1111.95, first.getEqualLength(GLRoute.ParseFromJSON(ROUTE).getFirstManeuver()), 0.01);
        // Different maneuvers share no length.
        assertEquals(0, first.getEqualLength(maneuvers[1]), 0);

        GLRouteManeuver left = maneuvers[1];
        assertEquals(2, left.getLanesCount());
        // The JSON directions value 10 reads as LEFT|THROUGH.
        assertEquals(GLRouteManeuver.TurnLaneMask.LEFT | GLRouteManeuver.TurnLaneMask.THROUGH, left.getTurnDirectionsAtLane(0));
        assertEquals(GLRouteManeuver.TurnLaneMask.LEFT, left.getValidTurnAtLane(0));
        assertEquals(GLRouteManeuver.TurnLaneMask.LEFT, left.getActiveTurnAtLane(0));
        assertEquals(GLRouteManeuver.TurnLaneMask.EMPTY, left.getActiveTurnAtLane(1));
        assertEquals(2, maneuvers[4].getRoundaboutExitCount());
        // Without roundabout_exit_count the count is 0.
        assertEquals(0, first.getRoundaboutExitCount());
    }

    @Test
    public void routesSurviveTheJsonRoundTrip() {
        GLRoute a = GLRoute.ParseFromJSON(ROUTE);
        GLRoute copy = GLRoute.ParseFromJSON(a.toJSON());
        assertEquals(a.toJSON(), copy.toJSON());
        assertEquals(a.getLength(), copy.getLength(), 0);
        assertArrayEquals(a.getTrackCoordinates(), copy.getTrackCoordinates());
        assertEquals(6, copy.getManeuvers().length);

        GLRoute b = GLRoute.ParseFromJSON(ROUTE.replace("\"time\":220", "\"time\":300"));
        // Serialising [a, b] and parsing back gives a as the main route and b as its one
        // alternate.
        GLRoute both = GLRoute.ParseFromJSON(GLRoute.serializeToJSON(new GLRoute[]{a, b}));
        assertEquals(a.toJSON(), both.toJSON());
        assertEquals(1, both.getAlternates().length);
        assertEquals(300, both.getAlternates()[0].getDuration(), 0);
        // An empty routes array and text that is not JSON both parse to null.
        assertNull(GLRoute.ParseFromJSON("{\"routes\":[]}"));
        assertNull(GLRoute.ParseFromJSON("not json"));
    }

    @Test
    public void insertionIndexAddsTheLeastLength() {
        MapPoint[] line = {new MapPoint(0, 0), new MapPoint(100, 0), new MapPoint(200, 0)};
        // The index is the one that adds the least length. Between points 1 and 2, (150,10) adds
        // 2×√2600 − 100 ≈ 2.0, so index 2. A point before the start gives 0, a point past the end
        // gives the line length 3, and an empty line gives 0.
        assertEquals(2, GLRoute.findInsertionIndex(new MapPoint(150, 10), line));
        assertEquals(0, GLRoute.findInsertionIndex(new MapPoint(-50, 0), line));
        assertEquals(3, GLRoute.findInsertionIndex(new MapPoint(300, 5), line));
        assertEquals(0, GLRoute.findInsertionIndex(new MapPoint(300, 5), new MapPoint[0]));
    }

    @Test
    public void shortInstructionAndApproachAlerts() {
        GLRoute imperial = GLRoute.ParseFromJSON(ROUTE);
        // The next maneuver's short instruction is prefixed with "Then", and the last maneuver has
        // none.
        assertEquals("Then Turn left.", imperial.getNextShortInstruction(imperial.getFirstManeuver()));
        assertNull(imperial.getNextShortInstruction(imperial.getLastManeuver()));
        // The route's units pick feet and miles or metres and kilometres. 200 m reads as 650 feet
        // and 2414 m as 1.5 miles; "en-US" and "en-GB" are accepted like "en", and "de" gives
        // null.
        assertEquals("In 650 feet", imperial.getApproachAlert("en", 200));
        assertEquals("In 1.5 miles", imperial.getApproachAlert("en-US", 2414));
        assertNull(imperial.getApproachAlert("de", 200));
        GLRoute metric = GLRoute.ParseFromJSON(ROUTE.replace("miles", "kilometers"));
        assertEquals("In 40 meters", metric.getApproachAlert("en", 43));
        assertEquals("In 200 meters", metric.getApproachAlert("en", 210));
        // 990 m reads as the singular "1 kilometer".
        assertEquals("In 1 kilometer", metric.getApproachAlert("en", 990));
        assertEquals("In 1.5 kilometers", metric.getApproachAlert("en-GB", 1530));
    }
}
