/*
 * Runs offline routing requests against the app's files folder and checks the routes, manoeuvres,
 * errors and raw JSON answers that come back. Each test builds a request with the request helper
 * and then blocks in await until the asynchronous callback fires. OnlineRoutingTest reuses both
 * helpers. start must run before each test: it initializes the map manager and records the data
 * folder that every offline call takes.
 */
package globus.glroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import globus.glmap.GLMapError;
import globus.glmap.GLMapManager;
import globus.glmap.MapGeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class OfflineRoutingTest {
    /**
     * Absolute path of the application's files folder, set by start before each test and passed as
     * the offline data folder.
     */
    String data;

    @Before
    public void start() {
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), null);
        data = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    }

    /**
     * Hands a fresh callback to start, which launches a request and returns its id. It then blocks
     * until onResult or onError completes the future, and the caller casts the GLRoute or
     * GLMapError it expects. Waiting more than 20 seconds throws TimeoutException.
     */
    static Object await(Function<GLRouteRequest.ResultsCallback, Long> start) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        start.apply(new GLRouteRequest.ResultsCallback() {
            @Override
            public void onResult(GLRoute route) {
                answer.complete(route);
            }

            @Override
            public void onError(GLMapError error) {
                answer.complete(error);
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    /**
     * Builds one route point per row, with row[0] as latitude, row[1] as longitude and types[i] as
     * its type. types needs at least points.length entries or the loop throws.
     */
    static GLRouteRequest request(double[][] points, int... types) {
        GLRouteRequest request = new GLRouteRequest();
        for (int i = 0; i < points.length; i++)
            request.addPoint(new GLRoutePoint(points[i][0], points[i][1], Double.NaN, types[i]));
        return request;
    }

    @Test
    public void routesThroughAMiddlePoint() throws Exception {
        // The route goes east 0.01 degree, then north 0.01 degree, each about 1111.95 m at the
        // equator. That makes 2223.9 m in one leg, because the middle point is THROUGH.
        GLRouteRequest request = request(new double[][]{{0, 0}, {0, 0.01}, {0.01, 0.01}},
                GLRoutePoint.Type.BREAK, GLRoutePoint.Type.THROUGH, GLRoutePoint.Type.BREAK);
        CostingOptions.Pedestrian pedestrian = new CostingOptions.Pedestrian();
        request.setPedestrianWithOptions(pedestrian);
        GLRoute route = (GLRoute) await(cb -> request.startOffline(data, cb));
        assertEquals(1, route.getNumberOfLegs());
        assertEquals(2223.9, route.getLength(), 0.1);
        // 2.2239 km at 5 km/h is about 1601.2 s, so the default pedestrian costing matches 5 km/h.
        assertEquals(2.2239 / 5 * 3600, route.getDuration(), 0.1);
        GLRouteManeuver[] maneuvers = route.getManeuvers();
        assertEquals(3, maneuvers.length);
        assertEquals(GLRouteManeuver.Type.Start, maneuvers[0].getType());
        assertEquals("Head east.", maneuvers[0].getShortInstruction());
        assertEquals(GLRouteManeuver.Type.Left, maneuvers[1].getType());
        assertEquals("Turn left.", maneuvers[1].getShortInstruction());
        assertEquals(GLRouteManeuver.Type.Destination, maneuvers[2].getType());
        assertEquals(2, maneuvers[2].getLineStartIndex());

        // The changed options are set on the request again before rerunning; 2.2239 km at 4 km/h
        // is about 2001.5 s.
        pedestrian.walkingSpeed = 4;
        request.setPedestrianWithOptions(pedestrian);
        route = (GLRoute) await(cb -> request.startOffline(data, cb));
        assertEquals(2.2239 / 4 * 3600, route.getDuration(), 0.1);
    }

    @Test
    public void missingDataAndCancelAnswerWithErrors() throws Exception {
        GLRouteRequest request = request(new double[][]{{0, 0}, {0, 0.01}}, GLRoutePoint.Type.BREAK, GLRoutePoint.Type.BREAK);
        // A data folder that does not exist answers through onError with code 404.
        GLMapError error = (GLMapError) await(cb -> request.startOffline(data + "/missing", cb));
        assertEquals(404, error.code);

        // Ten thousand THROUGH points make the request large, so cancel runs while the job is
        // still in progress and the callback reports code 1.
        for (int i = 0; i < 10000; i++)
            request.addPoint(new GLRoutePoint(i * 1e-4, i * 2e-4, Double.NaN, GLRoutePoint.Type.THROUGH));
        error = (GLMapError) await(cb -> {
            long id = request.startOffline(data, cb);
            GLRouteRequest.cancel(id);
            return id;
        });
        assertEquals(1, error.code);
    }

    @Test
    public void optimizeVisitsNearestMiddlePointFirst() throws Exception {
        GLRouteRequest request = request(new double[][]{{0, 0}, {0, 0.03}, {0, 0.01}, {0, 0.04}},
                GLRoutePoint.Type.BREAK, GLRoutePoint.Type.BREAK, GLRoutePoint.Type.BREAK, GLRoutePoint.Type.BREAK);
        // With optimize the middle stops are reordered. Visiting 0.01 before 0.03 covers 0.04
        // degree, 4447.8 m, instead of 0.08 degree in the given order. originalIndex keeps each
        // stop's position in the request.
        request.setOptimize(true);
        GLRoute route = (GLRoute) await(cb -> request.startOffline(data, cb));
        assertEquals(3, route.getNumberOfLegs());
        assertEquals(0.01, route.getTargetPoint(1).lon, 0);
        assertEquals(2, route.getTargetPoint(1).originalIndex);
        assertEquals(1, route.getTargetPoint(2).originalIndex);
        assertEquals(4447.8, route.getLength(), 0.1);
    }

    @Test
    public void offlineActionAnswersStringOrError() {
        String body = request(new double[][]{{0, 0}, {0, 0.01}}, GLRoutePoint.Type.BREAK, GLRoutePoint.Type.BREAK).getJson();
        // offlineActionOrError returns its answer directly: the answer text on success, or a
        // GLMapError; the unknown action fly yields 501.
        Object answer = GLRouteRequest.offlineActionOrError(data, "route", body, new MapGeoPoint(0, 0));
        assertTrue(((String) answer).startsWith("{\"trip\""));
        assertEquals(501, ((GLMapError) GLRouteRequest.offlineActionOrError(data, "fly", body, null)).code);
    }
}
