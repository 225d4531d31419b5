package globus.glroute;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import globus.glmap.GLMapError;
import globus.glmap.GLNativeObject;
import globus.glmap.MapGeoPoint;

import java.util.Locale;

/**
 * {@link GLRouteRequest} is a request object that contains the
 * necessary information for automatic route compilation.
 *
 * <pre>
 * // Creates a new route request object
 * GLRouteRequest request = new GLRouteRequest();
 * request.addPoint(new GLRoutePoint(start, heading, GLRoutePoint.Type.BREAK));
 * request.addPoint(new GLRoutePoint(end, heading, GLRoutePoint.Type.BREAK));
 *
 * // Adds a pedestrian costing option to the route
 * request.setPedestrianWithOptions(new CostingOptions.Pedestrian());
 *
 * request.startOnline(new GLRouteRequest.ResultsCallback() {
 *    {@literal @}Override
 *     public void onResult(GLRoute route) {
 *     }
 *
 *    {@literal @}Override
 *     public void onError(GLMapError error) {
 *     }
 *});
 * </pre>
 */
public class GLRouteRequest extends GLNativeObject {
    @Override
    protected native long getDisposeFunction();

    /**
     * A null userJSON creates a request with default settings, while a string seeds the request
     * from JSON.
     */
    protected static native long create(@Nullable String userJSON);

    /**
     * The locale is set from the device language straight after creation, so a request never
     * starts without one; call setLocale afterwards to override it.
     */
    public GLRouteRequest() {
        super(create(null));
        setLocale(Locale.getDefault().getLanguage());
    }

    /**
     * Setting the device locale here overrides any locale given in jsonRequest, unless setLocale
     * is called again.
     */
    public GLRouteRequest(@NonNull String jsonRequest) {
        super(create(jsonRequest));
        setLocale(Locale.getDefault().getLanguage());
    }

    /**
    * Performs online query
    * @param callback receives the result of the request
    * @return id of the request
    */
    public native long startOnline(@NonNull ResultsCallback callback);

    /**
     * Performs offline query
     * @param path location of offline data
     * @param callback receives the result of the request
     * @return id of the request
     */
     public native long startOffline(@NonNull String path, @NonNull ResultsCallback callback);

    /** Performs request to the local offline db */
    @Nullable
    public static native Object offlineActionOrError(@NonNull String path, @NonNull String action, @NonNull String request, @Nullable MapGeoPoint location);

    /**
     * Cancels routing request.
     * @param requestID route request id
     * @note User can call cancel request whenever he wants, but result of the request must be ensured by user.
     */
    public static native void cancel(long requestID);

    /**
     * Adds a coordinate to the route.
     */
    public native void addPoint(@NonNull GLRoutePoint point);

    /**
     * Adds an exclude location to the request.
     * When using it the route will not cross specified blocked location.
     */
    public native void addExcludeLocation(@NonNull GLRoutePoint point);

    /**
     * Adds an exclude polygons to the request.
     * When using it the route will not cross the polygons.
     */
    public native void addExcludePolygon(@NonNull MapGeoPoint[] polygon);

    /**
     * Sets a request identifier.
     */
    public native void setRequestID(@NonNull String requestID);

    // costingMode is one of the GLRoute.Mode values.
    private native void setModeWithOptions(int costingMode, String options);

    /**
     * Each mode setter passes its GLRoute.Mode together with the options serialised as JSON.
     */
    public void setAutoWithOptions(@NonNull CostingOptions.Auto options) {
        setModeWithOptions(GLRoute.Mode.AUTO, options.getJson());
    }

    public void setBicycleWithOptions(@NonNull CostingOptions.Bicycle options) {
        setModeWithOptions(GLRoute.Mode.BICYCLE, options.getJson());
    }

    public void setPedestrianWithOptions(@NonNull CostingOptions.Pedestrian options) {
        setModeWithOptions(GLRoute.Mode.PEDESTRIAN, options.getJson());
    }

    public void setStraightWithOptions(@NonNull CostingOptions.Straight options) {
        setModeWithOptions(GLRoute.Mode.STRAIGHT, options.getJson());
    }

    /**
     * Bus reuses the Auto options type and differs only in mode number 4.
     */
    public void setBusWithOptions(@NonNull CostingOptions.Auto options) {
        // The routing costing options of bus are identical to auto.
        setModeWithOptions(GLRoute.Mode.BUS, options.getJson());
    }

    /**
     * Bikeshare reuses the Bicycle options type with mode number 5.
     */
    public void setBikeshareWithOptions(@NonNull CostingOptions.Bicycle options) {
        // The routing costing options of bikeshare are identical to bicycle.
        setModeWithOptions(GLRoute.Mode.BIKESHARE, options.getJson());
    }

    public void setTruckWithOptions(@NonNull CostingOptions.Truck options) {
        setModeWithOptions(GLRoute.Mode.TRUCK, options.getJson());
    }

    /**
     * Taxi reuses the Auto options type with mode number 7.
     */
    public void setTaxiWithOptions(@NonNull CostingOptions.Auto options) {
        // The routing costing options of taxi are identical to auto.
        setModeWithOptions(GLRoute.Mode.TAXI, options.getJson());
    }

    public void setMotorScooterWithOptions(@NonNull CostingOptions.MotorScooter options) {
        setModeWithOptions(GLRoute.Mode.MOTORSCOOTER, options.getJson());
    }

    public void setMotorcycleWithOptions(@NonNull CostingOptions.Motorcycle options) {
        setModeWithOptions(GLRoute.Mode.MOTORCYCLE, options.getJson());
    }

    public native void setOptimize(boolean optimize);

    /**
     * Read back from native state, so it reflects the last setOptimize call or the value parsed
     * from JSON.
     */
    public native boolean getOptimize();

    /**
     * @return the mode set by one of the set...WithOptions methods
     */
    public native int getMode();

    /**
     * Stored as a raw int with no range check on the Java side.
     */
    public native void setUnitSystem(int system);

    public native int getUnitSystem();

    /**
     * Sets the locale from the language parameter to request. Default locale of the
     * device is the default language.
     *
     * @param language a valid BCP 47 language tag, e.g. "en-US"
     */
    public native void setLocale(String language);

    /**
     * Reports the device language set in the constructor unless setLocale has been called since.
     */
    public native String getLocale();

    /**
     * Serialises the current native request state, so the text reflects every setter called before
     * it.
     */
    public native String getJson();

    /**
     * Stored as a raw int with no range check on the Java side.
     */
    public native void setAlternates(int alternates);

    public native int getAlternates();

    /**
     * @return String value of BikeType
     */
    public static native String bikeTypeToString(int bikeType);

    /**
     * @return BikeType value of String.
     */
    public static native int bikeTypeFromString(String bikeType);

    /**
     * @return String value of PedestrianType
     */
    public static native String pedestrianTypeToString(int pedestrianType);

    /**
     * @return PedestrianType value of String
     */
    public static native int pedestrianTypeFromString(String pedType);

    /**
     * Results callback for route request
     */
    public interface ResultsCallback {
        /**
         * @param route created GLRoute object
         */
        void onResult(@NonNull GLRoute route);
        /**
         * @param error route request error
         */
        void onError(@NonNull GLMapError error);
    }
}
