/*
 * Reads a data folder, a costing mode and lat/lon pairs from the arguments, builds a
 * GLRouteRequest and runs it offline against that folder. The callback completes a future with
 * either the route or the error, and main blocks on it before printing the length, the duration
 * and each maneuver, or the error with exit status 1.
 */
import globus.glmap.GLMapError;
import globus.glmap.GLMapManager;
import globus.glroute.CostingOptions;
import globus.glroute.GLRoute;
import globus.glroute.GLRouteManeuver;
import globus.glroute.GLRoutePoint;
import globus.glroute.GLRouteRequest;

import java.util.concurrent.CompletableFuture;

/**
 * Routes offline between the points on the command line and prints the route.
 * Arguments: data folder, mode (auto, bicycle, pedestrian or truck), then lat lon pairs.
 */
public class RouteExample {
    public static void main(String[] args) throws Exception {
        GLMapManager.initialize(null, args[0]);
        GLRouteRequest request = new GLRouteRequest();
        // Pairs start at index 2, and a trailing unpaired argument is skipped. For example, seven
        // arguments give points from indexes 2–3 and 4–5 and ignore index 6.
        for (int i = 2; i + 1 < args.length; i += 2)
            request.addPoint(new GLRoutePoint(Double.parseDouble(args[i]), Double.parseDouble(args[i + 1]), Double.NaN,
                    GLRoutePoint.Type.BREAK));
        switch (args[1]) {
            case "bicycle": request.setBicycleWithOptions(new CostingOptions.Bicycle()); break;
            case "pedestrian": request.setPedestrianWithOptions(new CostingOptions.Pedestrian()); break;
            case "truck": request.setTruckWithOptions(new CostingOptions.Truck()); break;
            // Any other mode string, "auto" included, selects car costing.
            default: request.setAutoWithOptions(new CostingOptions.Auto());
        }
        // The future is typed Object so that one value can carry either a GLRoute or a GLMapError.
        CompletableFuture<Object> answer = new CompletableFuture<>();
        request.startOffline(args[0], new GLRouteRequest.ResultsCallback() {
            @Override
            public void onResult(GLRoute route) {
                answer.complete(route);
            }

            @Override
            public void onError(GLMapError error) {
                answer.complete(error);
            }
        });
        if (!(answer.get() instanceof GLRoute route)) {
            System.out.println(answer.get());
            System.exit(1);
            // The return lets the compiler treat route as bound after this if, since System.exit
            // is not known to end the method.
            return;
        }
        System.out.printf("length %.0f m, duration %.0f s%n", route.getLength(), route.getDuration());
        for (GLRouteManeuver m : route.getManeuvers())
            System.out.println(m.getType() + " " + m.getShortInstruction());
    }
}
