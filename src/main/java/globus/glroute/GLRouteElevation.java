package globus.glroute;

import androidx.annotation.NonNull;

import globus.glmap.GLMapError;
import globus.glmap.GLNativeObject;

/**
 * Route elevation data
 *
 * <pre>
 * GLRouteElevation.requestHeightForRoute(route, new ResultsCallback() {
 *     {@literal @}Override
 *     public void onResult(GLRouteElevation elevation) {
 *     }
 *
 *     {@literal @}Override
 *     public void onError(GLMapError error) {
 *     }
 * });
 * </pre>
 */
public class GLRouteElevation extends GLNativeObject {

    /**
     * Package-private because instances only wrap native pointers handed back with elevation
     * results.
     */
    GLRouteElevation(long ptr) {
        super(ptr);
    }

    @Override
    protected native long getDisposeFunction();

    /**
     * Requests elevation data for a certain route.
     */
    public static native long requestHeightForRoute(@NonNull GLRoute route, @NonNull ResultsCallback callback);

    /**
     * Requests elevation data for a certain route from offline data.
     */
    public static native long requestOfflineHeightForRoute(@NonNull GLRoute route, boolean rasterHeights, @NonNull ResultsCallback callback);

    /**
     * Cancels elevation request.
     *
     * @param requestID elevation request id
     * @note User can call cancel request whenever he wants, but result of the request must be ensured by user.
     */
    public static native void cancelRequest(long requestID);

    /**
     * @return the minimum height.
     */
    public native float getMin();

    /**
     * @return the maximum height.
     */
    public native float getMax();

    /**
     * @return the total number of elevation points.
     */
    public native int getCount();

    /**
     * Return the elevation height for the specified index.
     * @return the height of the elevation at the given index
     * @note Must be within a range of the elevation points
     */
    public native float getHeightAtIndex(int index);

    /**
     * Results callback for route elevation request
     */
    public interface ResultsCallback {
        /**
         * @param elevation route elevation data
         */
        void onResult(@NonNull GLRouteElevation elevation);
        /**
         * @param error route elevation request error
         */
        void onError(@NonNull GLMapError error);
    }
}
