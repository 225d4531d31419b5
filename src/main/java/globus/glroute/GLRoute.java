package globus.glroute;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import globus.glmap.GLMapTrackData;
import globus.glmap.GLNativeObject;
import globus.glmap.MapPoint;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The GLRoute represents result calculated routes.
 */
public class GLRoute extends GLNativeObject {
    /**
     * Empty when the single-handle constructor is used; otherwise it is the array passed in,
     * stored as given.
     */
    private final GLRoute[] alternates;
    /**
     * Cached result of getTrackData, valid only for trackDataColor.
     */
    private GLMapTrackData trackData;
    private int trackDataColor;

    GLRoute(long handle) {
        super(handle);
        // Empty rather than null, so getAlternates can keep its @NonNull contract for this
        // constructor.
        alternates = new GLRoute[0];
    }

    GLRoute (long handle, GLRoute[] alternates) {
        super(handle);

        this.alternates = alternates;
    }

    protected native long getDisposeFunction();

    /**
     * Gets the number of way points inside route calculation request.
     *
     * @return The number of the way points.
     */
    public native int getNumberOfTargetPoints();

    /**
     * Gets the way point inside route calculation request at the specify index.
     *
     * @param index The way point index.
     * @return The route point at the specified index.
     */
    public native GLRoutePoint getTargetPoint(int index);

    /**
     * Gets the track data of the route.
     *
     * @param trackColor Color of the track that will be applied to the track data.
     * @return GLMapTrackData instance that represents track data of the route.
     */
    public GLMapTrackData getTrackData(int trackColor) {
        // Only one color is cached. Alternating between two colors rebuilds the data on each call,
        // and a null native result is retried on the next call.
        if (trackData == null || trackDataColor != trackColor) {
            trackDataColor = trackColor;
            trackData = getTrackDataNative(trackColor);
        }
        return trackData;
    }

    /**
     * Gets the coordinates of the route track.
     *
     * @return Coordinates of the route track.
     */
    @Nullable
    public native int[] getTrackCoordinates();

    /**
     * Gets the language of the route calculation.
     *
     * @return Language of the route calculation.
     */
    @NonNull
    public native String getLanguage();

    /**
     * Gets the route length in meters.
     *
     * @return The route length in meters.
     */
    public native double getLength();

    /**
     * Gets the route duration in seconds.
     *
     * @return Calculated duration of the route in seconds.
     */
    public native double getDuration();

    /**
     * Gets the number of the legs (segments between waypoints).
     *
     * @return The number of the route legs.
     */
    public native int getNumberOfLegs();

    /**
     * Gets the leg length in meters.
     *
     * @param leg_index The leg index.
     * @return The leg length in meters.
     */
    public native double getLengthOfLeg(int leg_index);

    /**
     * Gets the leg duration in seconds.
     *
     * @param leg_index The leg index.
     * @return Calculated duration of the leg.
     */
    public native double getDurationOfLeg(int leg_index);

    /**
     * Filled on the first getManeuvers call, after which every call returns this same array
     * instance.
     */
    private GLRouteManeuver[] cachedManeuvers = null;

    /**
     * Gets the route maneuver instructions.
     *
     * @return Array of route maneuver instructions.
     */
    @NonNull
    public GLRouteManeuver[] getManeuvers() {
        // The field is read once into a local, so this method returns what it checked. Without
        // synchronization, two threads may each build an array, and the last write wins.
        GLRouteManeuver[] rv = cachedManeuvers;
        if (rv == null) {
            rv = createManeuvers();
            cachedManeuvers = rv;
        }
        return rv;
    }
    /**
     * Called only from getManeuvers, which caches the result.
     */
    private native GLRouteManeuver[] createManeuvers();

    /**
     * Gets the next route maneuver related to the specified one.
     *
     * @param maneuver Route maneuver instruction.
     * @return Next route maneuver instruction.
     */
    @Nullable
    public native GLRouteManeuver getNextManeuver(@NonNull GLRouteManeuver maneuver);

    /**
     * Gets the previous route maneuver related to the specified one.
     *
     * @param maneuver Route maneuver instruction.
     * @return Previous route maneuver instruction.
     */
    @Nullable
    public native GLRouteManeuver getPreviousManeuver(@NonNull GLRouteManeuver maneuver);

    /**
     * Gets the first route maneuver.
     *
     * @return The first route maneuver instruction.
     */
    @Nullable
    public native GLRouteManeuver getFirstManeuver();

    /**
     * Gets the last route maneuver.
     *
     * @return The last route maneuver instruction.
     */
    @Nullable
    public native GLRouteManeuver getLastManeuver();

    /**
     * Gets elevation data of the route.
     *
     * @return The instance of GLRouteElevation that represent route elevation.
     */
    @Nullable
    public native GLRouteElevation getHeightData();

    /**
     * Gets the set of alternate routes.
     *
     * @return Alternate routes of the current route.
     */
    @NonNull
    public GLRoute[] getAlternates() { return alternates; }

    /**
     * Parses given JSON string and creates an instance of GLRoute.
     *
     * @param json_text JSON string to parse.
     * @return The instance of GLRoute.
     */
    @Nullable
    public static native GLRoute ParseFromJSON(@NonNull String json_text);

    /**
     * Serializes the current GLRoute instance to JSON string.
     *
     * @return Serialized JSON string.
     */
    public native String toJSON();

    /**
     * Serializes the given GLRoute array to JSON string.
     *
     * @param routes GLRoute array to serialize.
     * @return Serialized JSON string.
     */
    public static native String serializeToJSON(@NonNull GLRoute[] routes);

    /**
     * Called only from getTrackData, which caches the result per color.
     */
    private native GLMapTrackData getTrackDataNative(int color);

    /**
     * Finds the insertion index of a given point into a route line based on the distance from each point.
     *
     * @param mapPoint The map point to find the insertion index.
     * @param points MapPoint array to check the insertion index.
     * @return Returns the index to insert the mapPoint to the route line.
     */
    public static native int findInsertionIndex(@NonNull MapPoint mapPoint, @NonNull MapPoint[] points);

    /**
     * Creates short instruction between the current maneuver and the next one.
     *
     * @param maneuver Route maneuver instruction.
     * @return Short instruction.
     */
    @Nullable
    public native String getNextShortInstruction(@NonNull GLRouteManeuver maneuver);

    /**
     * Creates approach alert for a maneuver.
     *
     * @param language Language code.
     * @param distance Distance to the next maneuver in meters.
     * @return Approach alert string.
     */
    @Nullable
    public native String getApproachAlert(@NonNull String language, double distance);

    /**
     * Loads the glroute native library. It must run before any native method of this class is
     * called, or those calls throw UnsatisfiedLinkError. context is not used.
     */
    private static void initializeModule(Context context) {
        System.loadLibrary("glroute");
    }

    /**
     * SOURCE retention makes this a lint-time check only; any int is accepted at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Mode.AUTO, Mode.BICYCLE, Mode.PEDESTRIAN, Mode.STRAIGHT, Mode.BUS, Mode.BIKESHARE, Mode.TRUCK, Mode.TAXI, Mode.MOTORSCOOTER, Mode.MOTORCYCLE, Mode.MULTIMODAL})
    public @interface Mode {
        int AUTO = 0;
        int BICYCLE = 1;
        int PEDESTRIAN = 2;
        int STRAIGHT = 3;
        int BUS = 4;
        int BIKESHARE = 5;
        int TRUCK = 6;
        int TAXI = 7;
        int MOTORSCOOTER = 8;
        int MOTORCYCLE = 9;
        int MULTIMODAL = 10;
    }

    /**
     * HYBRID (1) is the default for Bicycle.bicycleType.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BikeType.ROAD, BikeType.HYBRID, BikeType.CROSS, BikeType.MOUNTAIN})
    public @interface BikeType {
        int ROAD = 0;
        int HYBRID = 1;
        int CROSS = 2;
        int MOUNTAIN = 3;
    }

    /**
     * DEFAULT (0) is the value that makes Pedestrian omit the type key.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PedestrianType.DEFAULT, PedestrianType.FOOT, PedestrianType.BLIND, PedestrianType.WHEELCHAIR, PedestrianType.HIKING})
    public @interface PedestrianType {
        int DEFAULT = 0;
        int FOOT = 1;
        int BLIND = 2;
        int WHEELCHAIR = 3;
        int HIKING = 4;
    }
}
