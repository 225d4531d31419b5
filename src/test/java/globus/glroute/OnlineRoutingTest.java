/*
 * Starts the native routing server as a child process, sends online routing requests to it, and
 * checks both its routes and its error answers. Each test calls startServer and ends the server
 * with stop in a finally block, so the process is ended even when an assertion fails. Request
 * building and waiting come from OfflineRoutingTest.
 */
package globus.glroute;

import static org.junit.Assert.assertEquals;

import globus.glmap.GLMapError;
import globus.glmap.GLMapManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class OnlineRoutingTest {
    @Before
    public void start() {
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), null);
    }

    /** Starts the built server on the port that GLROUTE_SERVER names. */
    static Process startServer(String data) throws Exception {
        // Only the port of the GLROUTE_SERVER URI is used; the server binary is taken from the
        // directory in the glroute.native system property.
        int port = URI.create(System.getenv("GLROUTE_SERVER")).getPort();
        Process server = new ProcessBuilder(System.getProperty("glroute.native") + "/glroute-server", data,
                String.valueOf(port)).inheritIO().start();
        // Tries to connect up to 100 times, 50 ms apart, about 5 seconds in all. The first
        // successful connection means the server is listening; otherwise the process is destroyed
        // and startup fails.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return server;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        server.destroy();
        throw new IllegalStateException("glroute-server did not start");
    }

    static void stop(Process server) throws Exception {
        server.destroy();
        // Waiting for exit means the process has ended before the next test starts its own server
        // on the same port.
        server.waitFor();
    }

    @Test
    public void routesOnline() throws Exception {
        Process server = startServer(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        try {
            GLRouteRequest request = OfflineRoutingTest.request(new double[][]{{0, 0}, {0.01, 0}},
                    GLRoutePoint.Type.BREAK, GLRoutePoint.Type.BREAK);
            request.setBicycleWithOptions(new CostingOptions.Bicycle());
            GLRoute route = (GLRoute) OfflineRoutingTest.await(request::startOnline);
            // 0.01 degree north is about 1111.95 m; the expected duration of about 222.4 s implies
            // 18 km/h for the default bicycle costing.
            assertEquals(1111.95, route.getLength(), 0.01);
            assertEquals(1.11195 / 18 * 3600, route.getDuration(), 0.01);
            assertEquals("Head north.", route.getFirstManeuver().getShortInstruction());
        } finally {
            stop(server);
        }
    }

    @Test
    public void serverAndNetworkErrorsReachOnError() throws Exception {
        // The server rejects a request with a single point, answering 400 with its own message.
        GLRouteRequest request = OfflineRoutingTest.request(new double[][]{{0, 0}}, GLRoutePoint.Type.BREAK);
        Process server = startServer(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        try {
            GLMapError error = (GLMapError) OfflineRoutingTest.await(request::startOnline);
            assertEquals(400, error.code);
            assertEquals("A route needs two locations", error.message);
        } finally {
            stop(server);
        }
        // After stop nothing listens on the port, so the same request fails with code 2 instead of
        // getting a server answer.
        assertEquals(2, ((GLMapError) OfflineRoutingTest.await(request::startOnline)).code);
    }
}
