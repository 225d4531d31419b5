/*
 * Checks that every CostingOptions type writes only its set fields, nested groups such as road,
 * penalties and vehicle included, as top-level snake_case keys of one flat JSON object. It also
 * checks that initFromJson overlays parsed keys onto current values. The map manager is
 * initialised under Robolectric with no data folder before each test.
 */
package globus.glroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import globus.glmap.GLMapManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CostingOptionsTest {
    @Before
    public void start() {
        GLMapManager.initialize(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void everyModeWritesItsSetFieldsInOneFlatObject() {
        CostingOptions.Auto auto = new CostingOptions.Auto();
        // Here the penalties field comes out first, then the two road fields, then the vehicle
        // fields.
        auto.road.penalties.gateCost = 0.5f;
        auto.road.useTolls = 0.25f;
        auto.road.shortest = true;
        auto.vehicle.height = 2.5f;
        auto.vehicle.include_hot = true;
        assertEquals("{\"gate_cost\":0.5,\"use_tolls\":0.25,\"shortest\":true,\"height\":2.5,\"include_hot\":true}",
                auto.getJson());

        CostingOptions.Truck truck = new CostingOptions.Truck();
        truck.road.topSpeed = 80;
        truck.vehicle.width = 2;
        truck.length = 12;
        truck.hazmat = true;
        // Whole-number floats are written with a fraction, e.g. 80 becomes 80.0.
        assertEquals("{\"top_speed\":80.0,\"width\":2.0,\"length\":12.0,\"hazmat\":true}", truck.getJson());

        CostingOptions.Bicycle bicycle = new CostingOptions.Bicycle();
        // A fresh Bicycle already writes its bike type, while a fresh Pedestrian writes an empty
        // object.
        assertEquals("{\"bicycle_type\":\"Hybrid\"}", bicycle.getJson());
        bicycle.penalties.maneuverPenalty = 5;
        // Bike types are written capitalised ("Mountain"), whereas pedestrian types are written in
        // lower case ("wheelchair").
        bicycle.bicycleType = GLRoute.BikeType.MOUNTAIN;
        bicycle.cyclingSpeed = 20;
        assertEquals("{\"maneuver_penalty\":5.0,\"bicycle_type\":\"Mountain\",\"cycling_speed\":20.0}", bicycle.getJson());

        CostingOptions.MotorScooter scooter = new CostingOptions.MotorScooter();
        scooter.road.ferryCost = 0.5f;
        scooter.topSpeed = 45;
        assertEquals("{\"ferry_cost\":0.5,\"top_speed\":45.0}", scooter.getJson());

        CostingOptions.Motorcycle motorcycle = new CostingOptions.Motorcycle();
        motorcycle.road.ignoreClosures = true;
        motorcycle.useTrails = 0.75f;
        assertEquals("{\"ignore_closures\":true,\"use_trails\":0.75}", motorcycle.getJson());

        CostingOptions.Pedestrian pedestrian = new CostingOptions.Pedestrian();
        assertEquals("{}", pedestrian.getJson());
        pedestrian.type = GLRoute.PedestrianType.WHEELCHAIR;
        pedestrian.walkingSpeed = 4;
        assertEquals("{\"type\":\"wheelchair\",\"walking_speed\":4.0}", pedestrian.getJson());

        // Straight writes no keys at all.
        assertEquals("{}", new CostingOptions.Straight().getJson());
    }

    @Test
    public void initFromJsonAppliesOverCurrentValues() {
        CostingOptions.Auto auto = new CostingOptions.Auto();
        auto.road.useTolls = 0.25f;
        auto.vehicle.width = 2;
        // The unknown key is ignored, and use_tolls, which is absent here, keeps 0.25. Width is
        // overwritten from 2 to 3.5.
        auto.initFromJson("{\"width\":3.5,\"gate_cost\":1.5,\"exclude_unpaved\":true,\"unknown\":\"x\"}");
        assertEquals(0.25f, auto.road.useTolls, 0);
        assertEquals(3.5f, auto.vehicle.width, 0);
        assertEquals(1.5f, auto.road.penalties.gateCost, 0);
        assertTrue(auto.vehicle.excludeUnpaved);
        // The integer 1 is accepted for a float field.
        auto.initFromJson("{\"gate_cost\":1,\"use_tolls\":0.5}");
        assertEquals(1f, auto.road.penalties.gateCost, 0);
        assertEquals(0.5f, auto.road.useTolls, 0);

        CostingOptions.Bicycle bicycle = new CostingOptions.Bicycle();
        bicycle.initFromJson("{\"bicycle_type\":\"Road\",\"gate_penalty\":2.5}");
        assertEquals(GLRoute.BikeType.ROAD, bicycle.bicycleType);
        assertEquals(2.5f, bicycle.penalties.gatePenalty, 0);
        // An unrecognised bike type sets HYBRID rather than keeping the previous ROAD.
        bicycle.initFromJson("{\"bicycle_type\":\"Tandem\"}");
        assertEquals(GLRoute.BikeType.HYBRID, bicycle.bicycleType);

        CostingOptions.Pedestrian pedestrian = new CostingOptions.Pedestrian();
        // A string given for a float leaves walking_speed NaN, the same as the never-set use_lit.
        pedestrian.initFromJson("{\"type\":\"hiking\",\"use_hills\":0.5,\"walking_speed\":\"fast\",\"use_lit\":0.75}");
        assertEquals(GLRoute.PedestrianType.HIKING, pedestrian.type);
        assertEquals(0.5f, pedestrian.useHills, 0);
        assertTrue(Float.isNaN(pedestrian.walkingSpeed));
        assertTrue(Float.isNaN(pedestrian.useLit));
    }
}
