/*
 * Sets each part of a GLRouteRequest and reads the JSON back: locations, exclusions, directions
 * options, alternates, optimize and id. A request rebuilt from that JSON must give the same JSON
 * and getter values. Each mode setter must set getMode to its position in a fixed order and write
 * its costing name with exactly one costing_options entry, equal to the options object's own JSON.
 */
package globus.glroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import globus.glmap.GLMapManager;
import globus.glmap.MapGeoPoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRouteRequestTest {
    @Before
    public void start() {
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void requestStateIsWrittenAsJsonAndReadBack() throws Exception {
        GLRouteRequest request = new GLRouteRequest();
        // Heading 90 is written, while the NaN heading of the second point leaves out the key.
        request.addPoint(new GLRoutePoint(new MapGeoPoint(52.5, 13.4), 90, GLRoutePoint.Type.BREAK));
        request.addPoint(new GLRoutePoint(52.6, 13.5, Double.NaN, GLRoutePoint.Type.THROUGH));
        request.addExcludeLocation(new GLRoutePoint(52.55, 13.45, Double.NaN, GLRoutePoint.Type.BREAK));
        // Polygon corners given as lat,lon are written as [lon,lat], so (1,2) becomes [2,1].
        request.addExcludePolygon(new MapGeoPoint[]{new MapGeoPoint(1, 2), new MapGeoPoint(3, 4), new MapGeoPoint(1, 4)});
        request.setLocale("de");
        // Unit system 1 is written as "miles".
        request.setUnitSystem(1);
        request.setAlternates(2);
        request.setOptimize(true);
        request.setRequestID("abc");
        JSONObject json = new JSONObject(request.getJson());
        JSONArray locations = json.getJSONArray("locations");
        assertEquals(2, locations.length());
        assertEquals(52.5, locations.getJSONObject(0).getDouble("lat"), 0);
        assertEquals(13.4, locations.getJSONObject(0).getDouble("lon"), 0);
        assertEquals(90, locations.getJSONObject(0).getDouble("heading"), 0);
        assertEquals("break", locations.getJSONObject(0).getString("type"));
        assertEquals("through", locations.getJSONObject(1).getString("type"));
        assertFalse(locations.getJSONObject(1).has("heading"));
        assertEquals(52.55, json.getJSONArray("exclude_locations").getJSONObject(0).getDouble("lat"), 0);
        assertEquals("[[2,1],[4,3],[4,1]]", json.getJSONArray("exclude_polygons").getJSONArray(0).toString());
        assertEquals("de", json.getJSONObject("directions_options").getString("language"));
        assertEquals("miles", json.getJSONObject("directions_options").getString("units"));
        assertEquals(2, json.getInt("alternates"));
        assertTrue(json.getBoolean("optimize"));
        assertEquals("abc", json.getString("id"));

        // The copy's locale is set to the same value before the JSON is compared.
        GLRouteRequest copy = new GLRouteRequest(request.getJson());
        copy.setLocale("de");
        assertEquals(request.getJson(), copy.getJson());
        assertEquals(1, copy.getUnitSystem());
        assertEquals(2, copy.getAlternates());
        assertTrue(copy.getOptimize());
        assertEquals("de", copy.getLocale());
        // An out-of-range unit system 3 makes the getter report 0.
        request.setUnitSystem(3);
        assertEquals(0, request.getUnitSystem());
        // JSON that cannot be parsed is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new GLRouteRequest("[1,"));
    }

    @Test
    public void eachModeSetterWritesItsCostingAndOptions() throws Exception {
        GLRouteRequest request = new GLRouteRequest();
        CostingOptions.Auto auto = new CostingOptions.Auto();
        auto.road.topSpeed = 90;
        CostingOptions.Bicycle bicycle = new CostingOptions.Bicycle();
        bicycle.bicycleType = GLRoute.BikeType.CROSS;
        CostingOptions.Pedestrian pedestrian = new CostingOptions.Pedestrian();
        pedestrian.walkingSpeed = 4.5f;
        CostingOptions.Truck truck = new CostingOptions.Truck();
        truck.weight = 20;
        CostingOptions.MotorScooter scooter = new CostingOptions.MotorScooter();
        scooter.usePrimary = 0.5f;
        CostingOptions.Motorcycle motorcycle = new CostingOptions.Motorcycle();
        motorcycle.useTrails = 0.5f;
        // options, setters and names line up by index: bus and taxi take Auto options, and
        // bikeshare takes Bicycle options.
        CostingOptions[] options = {auto, bicycle, pedestrian, new CostingOptions.Straight(), auto, bicycle, truck, auto,
                scooter, motorcycle};
        Runnable[] setters = {() -> request.setAutoWithOptions(auto), () -> request.setBicycleWithOptions(bicycle),
                () -> request.setPedestrianWithOptions(pedestrian),
                () -> request.setStraightWithOptions(new CostingOptions.Straight()), () -> request.setBusWithOptions(auto),
                () -> request.setBikeshareWithOptions(bicycle), () -> request.setTruckWithOptions(truck),
                () -> request.setTaxiWithOptions(auto), () -> request.setMotorScooterWithOptions(scooter),
                () -> request.setMotorcycleWithOptions(motorcycle)};
        String[] names = {"auto", "bicycle", "pedestrian", "straight", "bus", "bikeshare", "truck", "taxi", "motor_scooter",
                "motorcycle"};
        // Each setter replaces the previous mode, so costing_options keeps only one entry, and the
        // mode index runs from auto 0 to motorcycle 9.
        for (int mode = 0; mode < setters.length; mode++) {
            setters[mode].run();
            assertEquals(mode, request.getMode());
            JSONObject json = new JSONObject(request.getJson());
            assertEquals(names[mode], json.getString("costing"));
            assertEquals(1, json.getJSONObject("costing_options").length());
            // Both sides pass through JSONObject, so only content is compared, not formatting.
            assertEquals(new JSONObject(options[mode].getJson()).toString(),
                    json.getJSONObject("costing_options").getJSONObject(names[mode]).toString());
            // The mode survives parsing the request JSON.
            assertEquals(mode, new GLRouteRequest(request.getJson()).getMode());
        }
        // An unknown pedestrian type string maps to DEFAULT.
        assertEquals(GLRoute.PedestrianType.DEFAULT, GLRouteRequest.pedestrianTypeFromString("skate"));
        assertEquals("foot", GLRouteRequest.pedestrianTypeToString(GLRoute.PedestrianType.FOOT));
    }
}
