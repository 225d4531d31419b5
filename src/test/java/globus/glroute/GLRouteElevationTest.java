/*
 * Writes a 3×3 height tile under the data folder, points GLMapManager at that folder, and asks
 * GLRouteElevation for heights along the parsed test route. The heights are read offline from the
 * tile (interpolated or nearest), online from a local server, and from elevation arrays in the
 * route JSON. await turns each callback into a blocking return value.
 */
package globus.glroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import globus.glmap.GLMapError;
import globus.glmap.GLMapManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class GLRouteElevationTest {
    File data;
    // GLRouteTest.ROUTE runs from (0,0) to (0.02,0.02).
    final GLRoute route = GLRoute.ParseFromJSON(GLRouteTest.ROUTE);

    @Before
    public void start() throws Exception {
        data = RuntimeEnvironment.getApplication().getFilesDir();
        // A 3x3 tile, rows north to south, of 10 + 20 lat + 20 lon metres.
        ByteBuffer tile = ByteBuffer.allocate(18);
        // ByteBuffer writes big-endian by default: 9 shorts fill the 18 bytes.
        for (short h : new short[]{30, 40, 50, 20, 30, 40, 10, 20, 30})
            tile.putShort(h);
        new File(data, "elevation").mkdirs();
        Files.write(new File(data, "elevation/N00E000.hgt").toPath(), tile.array());
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), data.getPath());
    }

    /**
     * Starts the request through the supplied function, ignoring the returned id. It then waits at
     * most 20 s for the result or error, so a missing callback fails with a timeout.
     */
    static Object await(Function<GLRouteElevation.ResultsCallback, Long> start) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        start.apply(new GLRouteElevation.ResultsCallback() {
            @Override
            public void onResult(GLRouteElevation elevation) {
                answer.complete(elevation);
            }

            @Override
            public void onError(GLMapError error) {
                answer.complete(error);
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void offlineHeightsFromTheTile() throws Exception {
        // Interpolated, five route points: A gives 10. C(0.01,0.01) gives 10 + 0.2 + 0.2 = 10.4,
        // and E(0.02,0.02) gives 10.8.
        GLRouteElevation raster = (GLRouteElevation) await(cb -> GLRouteElevation.requestOfflineHeightForRoute(route, true, cb));
        assertEquals(5, raster.getCount());
        assertEquals(10, raster.getMin(), 1e-4);
        assertEquals(10.8, raster.getMax(), 1e-4);
        assertEquals(10.4, raster.getHeightAtIndex(2), 1e-4);
        // Without interpolation every point takes the corner sample 10.
        GLRouteElevation nearest = (GLRouteElevation) await(cb -> GLRouteElevation.requestOfflineHeightForRoute(route, false, cb));
        assertEquals(10, nearest.getMax(), 0);

        // The folder now given already ends in elevation, so the tile is not found and the request
        // reports code 404.
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), new File(data, "elevation").getPath());
        GLMapError error = (GLMapError) await(cb -> GLRouteElevation.requestOfflineHeightForRoute(route, true, cb));
        assertEquals(404, error.code);
    }

    @Test
    public void onlineHeightsFromTheServer() throws Exception {
        // The server is stopped in finally, so the process ends even when an assertion fails.
        Process server = OnlineRoutingTest.startServer(data.getPath());
        try {
            GLRouteElevation elevation = (GLRouteElevation) await(cb -> GLRouteElevation.requestHeightForRoute(route, cb));
            assertEquals(5, elevation.getCount());
            assertEquals(10, elevation.getHeightAtIndex(4), 0);
        } finally {
            OnlineRoutingTest.stop(server);
        }
    }

    @Test
    public void routeHeightDataComesFromItsJson() {
        // Route JSON without elevation arrays gives null.
        assertNull(route.getHeightData());
        // Each leg gets three heights, and the leg ends share C, so [1,2,3] and [3,4,5] give five
        // values with index 3 equal to 4.
        GLRoute withHeights = GLRoute.ParseFromJSON(GLRouteTest.ROUTE
                .replace("\"shape\":\"???_pR_pR?\"", "\"shape\":\"???_pR_pR?\",\"elevation\":[1,2,3]")
                .replace("\"shape\":\"_pR_pR?_pR_pR?\"", "\"shape\":\"_pR_pR?_pR_pR?\",\"elevation\":[3,4,5]"));
        GLRouteElevation elevation = withHeights.getHeightData();
        assertEquals(5, elevation.getCount());
        assertEquals(4, elevation.getHeightAtIndex(3), 0);
        assertEquals(5, elevation.getMax(), 0);
    }
}
