package globus.glroute;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import globus.glmap.GLMapBBox;
import globus.glmap.GLNativeObject;
import globus.glmap.MapGeoPoint;
import globus.glmap.MapPoint;

/**
 * {@link GLRouteTracker} supports the search of the user
 * location on the route.
 *
 * <pre>
 * MapGeoPoint location = locationManager.getLastLocation();
 *
 * GLRouteTracker tracker = new GLRouteTracker(route);
 * GLRouteManeuver maneuver = tracker.updateLocation(location.lat, location.lon, 11.f);
 * </pre>
 *
 * To update tracking data, call updateLocation after each location update.
 */
public class GLRouteTracker extends GLNativeObject {

    /**
     * Constructor with route.
     * @param route the route to track
     */
    public GLRouteTracker(@NonNull GLRoute route) {
        // A single route becomes a one-element array with index 0, so it always passes validation.
        this(new GLRoute[]{route}, 0);
    }

    public GLRouteTracker(@NonNull @Size(min = 1) GLRoute[] routes,
                          @IntRange(from = 0) int initialRouteIndex)
    {
        // Validation runs inside the super(...) argument because nothing may run before the super
        // call, so bad input throws before any native tracker exists.
        super(create(validateRoutes(routes, initialRouteIndex), initialRouteIndex));
    }

    /**
     * Rejects an out-of-range index and null entries; an empty array always fails, since no index
     * is below length 0.
     */
    private static GLRoute[] validateRoutes(@NonNull @Size(min = 1) GLRoute[] routes,
                                            int initialRouteIndex)
    {
        // Index must lie in 0..routes.length-1, for example 0..2 for three routes.
        if (initialRouteIndex < 0 || initialRouteIndex >= routes.length)
            throw new IllegalArgumentException("currentRoute must reference an existing route");
        for (GLRoute route : routes) {
            if (route == null)
                throw new IllegalArgumentException("routes must not contain null entries");
        }
        return routes;
    }

    /**
     * Native side accepts 1 to 127 routes; the upper bound is not checked here.
     */
    private static native long create(@NonNull @Size(min = 1, max = 127) GLRoute[] routes,
                                      @IntRange(from = 0) int initialRouteIndex);

    /**
     * Returns the native function that the base class uses to free this tracker.
     */
    @Override
    protected native long getDisposeFunction();

    /** Update of the current location*/
    public GLRouteManeuver updateLocation(double lat, double lon, float bearing) {
        // The previous maneuver is passed back in so the native side can return it again instead
        // of allocating; the result may be null and then replaces the cache.
        maneuverCache = updateLocation(maneuverCache, lat, lon, bearing);
        return maneuverCache;
    }

    @Nullable
    private native GLRouteManeuver updateLocation(GLRouteManeuver cache, double lat, double lon, float bearing);

    /** Returns the distance to the next maneuver. */
    public native double getDistanceToNextManeuver();

    /** Returns the distance to the finish point of the route. */
    public native double getDistanceToLastPoint();

    /**
     * Returns the distance to the destination from the current location of user on route or
     * nearest location on route.
     *
     * Calculation method depends on whether or not user location is on route.
     * The current location of user should be on route.
     */
    public native double getRemainingDistance();

    /** Returns the distance of the current location from the route. */
    public native double getDistanceFromRoute();

    /** Returns true if location is on route. */
    public native boolean isOnRoute();

    /**
     * Returns the remaining duration up to the destination in seconds from the current location of user on route.
     * The current location of user should be on route.
     */
    public native double getRemainingDuration();

    /** Returns the angle between tracked user and the next point on the route. */
    public native double getBearingAngleOnRoute();

    /**
     * Returns the location on the route. Can be used for map matching.
     * @return a point that is on the route line under the location passed to {@link GLRouteTracker#updateLocation(double, double, float)}.
     */
    @NonNull
    public native MapPoint getLocationOnRoute();

    /** Returns the progress index on the route. */
    public native double getProgressIndex();

    /** Returns the current target point index that is calculated by the tracker. */
    public native int getCurrentTargetPointIndex();

    /** Set the current target point index for the tracker. */
    public native void setCurrentTargetPointIndex(int currentTargetIndex);

    /** Set the current route for the tracker. */
    public native void setCurrentRoute(int routeIndex);

    /**
     * Returns the index of the route being tracked, as set by the constructor or setCurrentRoute.
     */
    public native int getCurrentRoute();

    /**
     * Checks if the current location has passed a point on the route by
     * the specified point {@code point} and the diameter {@code diameter}.
     * @param point point on the route
     * @param diameter deviation distance from the point
     * @return {@code true} the route has passed the point by the specified {@code point} and the diameter, {@code false} otherwise
     */
    public native boolean didPassPoint(@NonNull MapGeoPoint point, double diameter);

    /**
     * Reports whether the tracked location has passed the route at routeIndex.
     */
    public native boolean didPassRoute(int routeIndex);

    /**
     * Fills and returns the given cache box so callers can reuse one object across updates.
     */
    public native GLMapBBox bboxForSegment(GLMapBBox cache, double segmentLength);

    /**
     * Allocates a fresh box on every call; use the overload with a cache to avoid that.
     */
    public GLMapBBox bboxForSegment(double segmentLength) {
        return bboxForSegment(new GLMapBBox(), segmentLength);
    }

    /**
     * Last maneuver from updateLocation, reused as the cache argument on the next call.
     */
    private GLRouteManeuver maneuverCache;
}
