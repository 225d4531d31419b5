/*
 * Stores per-travel-mode routing cost settings and converts them to and from a single flat JSON
 * object. Each concrete class keeps its options in public fields. A float of NaN or a boolean of
 * false means the option is left out. write emits only the remaining options as name/value pairs,
 * and set assigns one field from a JSON key and reports whether it recognised that key. The mode
 * classes reuse shared groups by embedding Penalties, Road and Vehicle instances and calling their
 * write and set before their own, so every key lands in the same object with no nesting.
 * initFromJson sends the keys of a parsed object through set one at a time, merging them onto
 * whatever the fields already hold.
 */
package globus.glroute;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Base of the option groups: subclasses supply write and set, and the two public methods here turn
 * those into a JSON string and back.
 */
public abstract class CostingOptions {
    protected CostingOptions() {

    }

    /**
     * Appends this group's pairs to an object the caller has already begun and will end;
     * implementations must not open or close an object, because composed groups call each other's
     * write into the same one.
     */
    abstract void write(JsonWriter writer) throws IOException;

    /**
     * Assigns the field matching a JSON key and returns true, or returns false and changes nothing
     * when the key is not this group's. Float fields need a Float value and boolean fields a
     * Boolean; any other type throws ClassCastException.
     */
    abstract boolean set(String key, Object value);

    /**
     * Merges a JSON object string into the current fields. Fields whose keys are absent keep their
     * values, and keys that no group recognises are ignored, because the boolean returned by set
     * is not checked.
     */
    public void initFromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // Each key goes to this instance's own set, which in composed modes forwards it to the
            // embedded groups.
            for (Iterator<String> iter = obj.keys(); iter.hasNext();) {
                String key = iter.next();
                Object value = obj.get(key);
                // JSONObject yields Double for fractional numbers and Integer or Long for whole
                // ones, but set unboxes through a (float) cast, which needs a Float. Narrowing
                // here lets 2.5 arrive as 2.5f and 1 as 1f instead of throwing.
                if (value instanceof Number)
                    value = ((Number) value).floatValue();
                set(key, value);
            }
        } catch (Exception e) {
            // Any failure lands here and stops the loop, whether the JSON is malformed or a value
            // has the wrong type for its key. Keys handled before the failure stay applied, later
            // ones are skipped, and the method returns normally either way.
            e.printStackTrace();
        }
    }

    /**
     * Builds the text by wrapping write in one object. For a Penalties instance with only gateCost
     * set to 30, the float is widened to double and the result is {"gate_cost":30.0}; a Straight
     * instance yields {}.
     */
    public String getJson() {
        try {
            StringWriter sw = new StringWriter();
            JsonWriter json = new JsonWriter(sw);
            // The object is opened here rather than in write, so that nested groups all add their
            // keys to this single top-level object.
            json.beginObject();
            write(json);
            json.endObject();
            json.close();
            sw.close();
            return sw.toString();
        } catch (IOException ignore) {}
        // Reached only when the writer throws IOException. A successful call yields at least {},
        // so an empty string distinguishes failure.
        return "";
    }

    /**
     * Penalty and cost settings shared by several modes; Road and Bicycle embed an instance and
     * call it first in both write and set.
     */
    public static class Penalties extends CostingOptions {
        /**
         * NaN is the "not set" marker for every float option in these classes. Skipping it in
         * write also keeps it away from JsonWriter, which rejects NaN in its default non-lenient
         * mode.
         */
        public float maneuverPenalty = Float.NaN;
        public float gateCost = Float.NaN;
        public float gatePenalty = Float.NaN;
        public float countryCrossingCost = Float.NaN;
        public float countryCrossingPenalty = Float.NaN;
        public float servicePenalty = Float.NaN;

        @Override
        public void write(JsonWriter json) throws IOException {
            // Each option is written only when it holds a real number, so an untouched instance
            // contributes no keys at all.
            if (!Float.isNaN(maneuverPenalty))
                json.name("maneuver_penalty").value(maneuverPenalty);
            if (!Float.isNaN(gateCost))
                json.name("gate_cost").value(gateCost);
            if (!Float.isNaN(gatePenalty))
                json.name("gate_penalty").value(gatePenalty);
            if (!Float.isNaN(countryCrossingCost))
                json.name("country_crossing_cost").value(countryCrossingCost);
            if (!Float.isNaN(countryCrossingPenalty))
                json.name("country_crossing_penalty").value(countryCrossingPenalty);
            if (!Float.isNaN(servicePenalty))
                json.name("service_penalty").value(servicePenalty);
        }

        @Override
        boolean set(String key, Object value) {
            // Returning false from the default branch is what tells a containing group to go on
            // and try its own keys.
            switch (key) {
                case "maneuver_penalty":
                    maneuverPenalty = (float) value;
                    break;
                case "gate_cost":
                    gateCost = (float) value;
                    break;
                case "gate_penalty":
                    gatePenalty = (float) value;
                    break;
                case "country_crossing_cost":
                    countryCrossingCost = (float) value;
                    break;
                case "country_crossing_penalty":
                    countryCrossingPenalty = (float) value;
                    break;
                case "service_penalty":
                    servicePenalty = (float) value;
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Settings shared by the motor-vehicle modes; Auto, Truck, MotorScooter and Motorcycle each
     * embed one.
     */
    public static class Road extends CostingOptions {
        /**
         * Embedded penalty group whose keys are written and matched ahead of this class's own.
         */
        public Penalties penalties = new Penalties();
        public float privateAccessPenalty = Float.NaN;
        public float tollBoothCost = Float.NaN;
        public float tollBoothPenalty = Float.NaN;
        public float ferryCost = Float.NaN;
        public float useFerry = Float.NaN;
        public float useHighways = Float.NaN;
        public float useTolls = Float.NaN;
        public float useLivingStreets = Float.NaN;
        public float useTracks = Float.NaN;
        public float serviceFactor = Float.NaN;
        /**
         * Booleans use false as "not set": write emits the key only for true, so assigning false
         * gives the same JSON as leaving the field alone.
         */
        public boolean shortest = false;
        public float topSpeed = Float.NaN;
        public float fixedSpeed = Float.NaN;
        public boolean ignoreClosures = false;
        public float closureFactor = Float.NaN;

        @Override
        void write(JsonWriter json) throws IOException {
            // Penalty keys are written first, so they precede the road keys in the output.
            penalties.write(json);
            if (!Float.isNaN(privateAccessPenalty))
                json.name("private_access_penalty").value(privateAccessPenalty);
            if (!Float.isNaN(tollBoothCost))
                json.name("toll_booth_cost").value(tollBoothCost);
            if (!Float.isNaN(tollBoothPenalty))
                json.name("toll_booth_penalty").value(tollBoothPenalty);
            if (!Float.isNaN(ferryCost))
                json.name("ferry_cost").value(ferryCost);
            if (!Float.isNaN(useFerry))
                json.name("use_ferry").value(useFerry);
            if (!Float.isNaN(useHighways))
                json.name("use_highways").value(useHighways);
            if (!Float.isNaN(useTolls))
                json.name("use_tolls").value(useTolls);
            if (!Float.isNaN(useLivingStreets))
                json.name("use_living_streets").value(useLivingStreets);
            if (!Float.isNaN(useTracks))
                json.name("use_tracks").value(useTracks);
            if (!Float.isNaN(serviceFactor))
                json.name("service_factor").value(serviceFactor);
            if (shortest)
                json.name("shortest").value(true);
            if (!Float.isNaN(topSpeed))
                json.name("top_speed").value(topSpeed);
            if (!Float.isNaN(fixedSpeed))
                json.name("fixed_speed").value(fixedSpeed);
            if (ignoreClosures)
                json.name("ignore_closures").value(true);
            if (!Float.isNaN(closureFactor))
                json.name("closure_factor").value(closureFactor);
        }

        @Override
        boolean set(String key, Object value) {
            // A key that Penalties accepts is consumed there and never reaches the switch; the two
            // groups share no key names, so none of the road keys is shadowed.
            if (penalties.set(key, value))
                return true;
            switch (key) {
                case "private_access_penalty":
                    privateAccessPenalty = (float) value;
                    break;
                case "toll_booth_cost":
                    tollBoothCost = (float) value;
                    break;
                case "toll_booth_penalty":
                    tollBoothPenalty = (float) value;
                    break;
                case "ferry_cost":
                    ferryCost = (float) value;
                    break;
                case "use_ferry":
                    useFerry = (float) value;
                    break;
                case "use_highways":
                    useHighways = (float) value;
                    break;
                case "use_tolls":
                    useTolls = (float) value;
                    break;
                case "use_living_streets":
                    useLivingStreets = (float) value;
                    break;
                case "use_tracks":
                    useTracks = (float) value;
                    break;
                case "service_factor":
                    serviceFactor = (float) value;
                    break;
                case "shortest":
                    // The boolean cast means the JSON must carry true or false here. A numeric 1
                    // would arrive as 1f after the narrowing in initFromJson and fail the cast.
                    shortest = (boolean) value;
                    break;
                case "top_speed":
                    topSpeed = (float) value;
                    break;
                case "fixed_speed":
                    fixedSpeed = (float) value;
                    break;
                case "ignore_closures":
                    ignoreClosures = (boolean) value;
                    break;
                case "closure_factor":
                    closureFactor = (float) value;
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Physical vehicle limits and lane or toll choices, combined with a Road group in Auto and
     * Truck.
     */
    public static class Vehicle extends CostingOptions {
        public float height = Float.NaN;
        public float width = Float.NaN;
        public boolean excludeUnpaved = false;
        public boolean excludeCashOnlyTolls = false;
        public boolean include_hov2 = false;
        public boolean include_hov3 = false;
        public boolean include_hot = false;

        @Override
        public void write(JsonWriter json) throws IOException {
            if (!Float.isNaN(height))
                json.name("height").value(height);
            if (!Float.isNaN(width))
                json.name("width").value(width);
            if (excludeUnpaved)
                json.name("exclude_unpaved").value(true);
            if (excludeCashOnlyTolls)
                json.name("exclude_cash_only_tolls").value(true);
            if (include_hov2)
                json.name("include_hov2").value(true);
            if (include_hov3)
                json.name("include_hov3").value(true);
            if (include_hot)
                json.name("include_hot").value(true);
        }

        @Override
        boolean set(String key, Object value) {
            // Vehicle embeds no other group, so this switch alone decides whether a key is
            // accepted.
            switch (key) {
                case "height":
                    height = (float) value;
                    break;
                case "width":
                    width = (float) value;
                    break;
                case "exclude_unpaved":
                    excludeUnpaved = (boolean) value;
                    break;
                case "exclude_cash_only_tolls":
                    excludeCashOnlyTolls = (boolean) value;
                    break;
                case "include_hov2":
                    include_hov2 = (boolean) value;
                    break;
                case "include_hov3":
                    include_hov3 = (boolean) value;
                    break;
                case "include_hot":
                    include_hot = (boolean) value;
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Car options: a Road group and a Vehicle group written one after the other into the same
     * object, with penalty keys first, then road keys, then vehicle keys.
     */
    public static class Auto extends CostingOptions {
        public Road road = new Road();
        public Vehicle vehicle = new Vehicle();
        @Override
        public void write(JsonWriter json) throws IOException {
            road.write(json);
            vehicle.write(json);
        }

        @Override
        boolean set(String key, Object value) {
            // Short-circuits, so Vehicle is asked only when Road, including its Penalties, rejects
            // the key; a key is stored in at most one place.
            return road.set(key, value) || vehicle.set(key, value);
        }
    }

    /**
     * Truck options: Road and Vehicle plus the truck's own size, load and hazmat settings, all
     * flat in one object.
     */
    public static class Truck extends CostingOptions {
        public Road road = new Road();
        public Vehicle vehicle = new Vehicle();
        public float length = Float.NaN;
        public float weight = Float.NaN;
        public float axleLoad = Float.NaN;
        public float axleCount = Float.NaN;
        public boolean hazmat = false;

        @Override
        public void write(JsonWriter json) throws IOException {
            // Output order is penalties, road, vehicle, then the truck's own keys.
            road.write(json);
            vehicle.write(json);
            if (!Float.isNaN(length))
                json.name("length").value(length);
            if (!Float.isNaN(weight))
                json.name("weight").value(weight);
            if (!Float.isNaN(axleLoad))
                json.name("axle_load").value(axleLoad);
            if (!Float.isNaN(axleCount))
                json.name("axle_count").value(axleCount);
            if (hazmat)
                json.name("hazmat").value(true);
        }

        @Override
        boolean set(String key, Object value) {
            // Keys are tried on Road, then Vehicle, then this switch; the first match wins and the
            // later groups are not consulted.
            if (road.set(key, value) || vehicle.set(key, value))
                return true;
            switch (key) {
                case "length":
                    length = (float) value;
                    break;
                case "weight":
                    weight = (float) value;
                    break;
                case "axle_load":
                    axleLoad = (float) value;
                    break;
                case "axle_count":
                    axleCount = (float) value;
                    break;
                case "hazmat":
                    hazmat = (boolean) value;
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Bicycle options, which embed Penalties directly rather than a Road group.
     */
    public static class Bicycle extends CostingOptions {
        public Penalties penalties = new Penalties();
        /**
         * Unlike the float options this has no "unset" value: HYBRID is the default and is sent
         * like any other type.
         */
        public int bicycleType = GLRoute.BikeType.HYBRID;
        public float cyclingSpeed = Float.NaN;
        public float useRoads = Float.NaN;
        public float useHills = Float.NaN;
        public float useFerry = Float.NaN;
        public float useLivingStreets = Float.NaN;
        public float avoidBadSurfaces = Float.NaN;
        public float bssReturnCost = Float.NaN;
        public float bssReturnPenalty = Float.NaN;
        public boolean shortest = false;

        @Override
        public void write(JsonWriter json) throws IOException {
            penalties.write(json);
            // Written unconditionally, so every Bicycle JSON carries bicycle_type, as the string
            // GLRouteRequest.bikeTypeToString returns for the int constant.
            json.name("bicycle_type").value(GLRouteRequest.bikeTypeToString(bicycleType));
            if (!Float.isNaN(cyclingSpeed))
                json.name("cycling_speed").value(cyclingSpeed);
            if (!Float.isNaN(useRoads))
                json.name("use_roads").value(useRoads);
            if (!Float.isNaN(useHills))
                json.name("use_hills").value(useHills);
            if (!Float.isNaN(useFerry))
                json.name("use_ferry").value(useFerry);
            if (!Float.isNaN(useLivingStreets))
                json.name("use_living_streets").value(useLivingStreets);
            if (!Float.isNaN(avoidBadSurfaces))
                json.name("avoid_bad_surfaces").value(avoidBadSurfaces);
            if (!Float.isNaN(bssReturnCost))
                json.name("bss_return_cost").value(bssReturnCost);
            if (!Float.isNaN(bssReturnPenalty))
                json.name("bss_return_penalty").value(bssReturnPenalty);
            if (shortest)
                json.name("shortest").value(true);
        }

        @Override
        boolean set(String key, Object value) {
            // Penalty keys are matched first; none of Bicycle's own keys share a name with them.
            if (penalties.set(key, value))
                return true;
            switch (key) {
                case "bicycle_type":
                    // Expects a JSON string; the cast throws for any other type, which
                    // initFromJson catches and which ends its loop.
                    bicycleType = GLRouteRequest.bikeTypeFromString((String) value);
                    break;
                case "cycling_speed":
                    cyclingSpeed = (float) value;
                    break;
                case "use_roads":
                    useRoads = (float) value;
                    break;
                case "use_hills":
                    useHills = (float) value;
                    break;
                case "use_ferry":
                    useFerry = (float) value;
                    break;
                case "use_living_streets":
                    useLivingStreets = (float) value;
                    break;
                case "avoid_bad_surfaces":
                    avoidBadSurfaces = (float) value;
                    break;
                case "bss_return_cost":
                    bssReturnCost = (float) value;
                    break;
                case "bss_return_penalty":
                    bssReturnPenalty = (float) value;
                    break;
                case "shortest":
                    shortest = (boolean) value;
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Motor scooter options: a Road group plus a few settings of its own written after it.
     */
    public static class MotorScooter extends CostingOptions {
        /**
         * Package-private, unlike the road fields of the other modes, so code outside the package
         * cannot read or assign it directly; initFromJson still reaches it through set.
         */
        Road road = new Road();
        public float topSpeed = Float.NaN;
        public float usePrimary = Float.NaN;
        public float useHills = Float.NaN;
        public boolean shortest = false;

        @Override
        public void write(JsonWriter json) throws IOException {
            road.write(json);
            if (!Float.isNaN(topSpeed))
                json.name("top_speed").value(topSpeed);
            if (!Float.isNaN(usePrimary))
                json.name("use_primary").value(usePrimary);
            if (!Float.isNaN(useHills))
                json.name("use_hills").value(useHills);
            if (shortest)
                json.name("shortest").value(true);
        }

        @Override
        boolean set(String key, Object value) {
            // Road gets first claim on every key, so only the keys it rejects reach the switch
            // below.
            if (road.set(key, value))
                return true;
            switch (key) {
                case "top_speed":
                    topSpeed = (float) value;
                    break;
                case "use_primary":
                    usePrimary = (float) value;
                    break;
                case "use_hills":
                    useHills = (float) value;
                    break;
                case "shortest":
                    shortest = (boolean) value;
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Motorcycle options: a Road group followed by a trail preference and a shortest flag.
     */
    public static class Motorcycle extends CostingOptions {
        public Road road = new Road();
        public float useTrails = Float.NaN;
        public boolean shortest = false;

        @Override
        public void write(JsonWriter json) throws IOException {
            road.write(json);
            if (!Float.isNaN(useTrails))
                json.name("use_trails").value(useTrails);
            if (shortest)
                json.name("shortest").value(true);
        }

        @Override
        boolean set(String key, Object value) {
            // As in the other composed modes, a key Road accepts returns true here without
            // touching this class's own fields.
            if (road.set(key, value))
                return true;
            switch (key) {
                case "use_trails":
                    useTrails = (float) value;
                    break;
                case "shortest":
                    shortest = (boolean) value;
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Pedestrian options form a standalone group that embeds no Penalties, so it keeps its own
     * servicePenalty field.
     */
    public static class Pedestrian extends CostingOptions {
        /**
         * DEFAULT doubles as "unset": write leaves type out while it holds DEFAULT.
         */
        public int type = GLRoute.PedestrianType.DEFAULT;
        public float walkingSpeed = Float.NaN;
        public float walkwayFactor = Float.NaN;
        public float sidewalkFactor = Float.NaN;
        public float alleyFactor = Float.NaN;
        public float drivewayFactor = Float.NaN;
        public float stepPenalty = Float.NaN;
        public float useFerry = Float.NaN;
        public float useLivingStreets = Float.NaN;
        public float useTracks = Float.NaN;
        public float useHills = Float.NaN;
        public float useLit = Float.NaN;
        public float servicePenalty = Float.NaN;
        public float serviceFactor = Float.NaN;
        public float maxHikingDifficulty = Float.NaN;
        public float bssRentCost = Float.NaN;
        public float bssRentPenalty = Float.NaN;
        public boolean shortest = false;
        public float transitStartEndMaxDistance = Float.NaN;
        public float transitTransferMaxDistance = Float.NaN;

        @Override
        public void write(JsonWriter json) throws IOException {
            // Unlike bicycle_type, which is always sent, type is sent only when it differs from
            // DEFAULT.
            if (type != GLRoute.PedestrianType.DEFAULT)
                json.name("type").value(GLRouteRequest.pedestrianTypeToString(type));
            if (!Float.isNaN(maxHikingDifficulty))
                json.name("max_hiking_difficulty").value(maxHikingDifficulty);
            if (!Float.isNaN(walkingSpeed))
                json.name("walking_speed").value(walkingSpeed);
            if (!Float.isNaN(walkwayFactor))
                json.name("walkway_factor").value(walkwayFactor);
            if (!Float.isNaN(sidewalkFactor))
                json.name("sidewalk_factor").value(sidewalkFactor);
            if (!Float.isNaN(alleyFactor))
                json.name("alley_factor").value(alleyFactor);
            if (!Float.isNaN(drivewayFactor))
                json.name("driveway_factor").value(drivewayFactor);
            if (!Float.isNaN(stepPenalty))
                json.name("step_penalty").value(stepPenalty);
            if (!Float.isNaN(useFerry))
                json.name("use_ferry").value(useFerry);
            if (!Float.isNaN(useLivingStreets))
                json.name("use_living_streets").value(useLivingStreets);
            if (!Float.isNaN(useTracks))
                json.name("use_tracks").value(useTracks);
            if (!Float.isNaN(useHills))
                json.name("use_hills").value(useHills);
            if (!Float.isNaN(useLit))
                json.name("use_lit").value(useLit);
            if (!Float.isNaN(servicePenalty))
                json.name("service_penalty").value(servicePenalty);
            if (!Float.isNaN(serviceFactor))
                json.name("service_factor").value(serviceFactor);
            if (!Float.isNaN(bssRentCost))
                json.name("bss_rent_cost").value(bssRentCost);
            if (!Float.isNaN(bssRentPenalty))
                json.name("bss_rent_penalty").value(bssRentPenalty);
            if (shortest)
                json.name("shortest").value(true);
            if (!Float.isNaN(transitStartEndMaxDistance))
                json.name("transit_start_end_max_distance").value(transitStartEndMaxDistance);
            if (!Float.isNaN(transitTransferMaxDistance))
                json.name("transit_transfer_max_distance").value(transitTransferMaxDistance);
        }

        @Override
        boolean set(String key, Object value) {
            // With no embedded group, every key this class supports sits in this one switch.
            switch (key) {
                case "type":
                    // The text goes through GLRouteRequest.pedestrianTypeFromString; a non-string
                    // value fails the cast and ends initFromJson's loop.
                    type = GLRouteRequest.pedestrianTypeFromString((String) value);
                    break;
                case "max_hiking_difficulty":
                    maxHikingDifficulty = (float) value;
                    break;
                case "walking_speed":
                    walkingSpeed = (float) value;
                    break;
                case "walkway_factor":
                    walkwayFactor = (float) value;
                    break;
                case "sidewalk_factor":
                    sidewalkFactor = (float) value;
                    break;
                case "alley_factor":
                    alleyFactor = (float) value;
                    break;
                case "driveway_factor":
                    drivewayFactor = (float) value;
                    break;
                case "step_penalty":
                    stepPenalty = (float) value;
                    break;
                case "use_ferry":
                    useFerry = (float) value;
                    break;
                case "use_living_streets":
                    useLivingStreets = (float) value;
                    break;
                case "use_tracks":
                    useTracks = (float) value;
                    break;
                case "use_hills":
                    useHills = (float) value;
                    break;
                case "use_lit":
                    useLit = (float) value;
                    break;
                case "service_penalty":
                    servicePenalty = (float) value;
                    break;
                case "service_factor":
                    serviceFactor = (float) value;
                    break;
                case "bss_rent_cost":
                    bssRentCost = (float) value;
                    break;
                case "bss_rent_penalty":
                    bssRentPenalty = (float) value;
                    break;
                case "transit_start_end_max_distance":
                    transitStartEndMaxDistance = (float) value;
                    break;
                case "transit_transfer_max_distance":
                    transitTransferMaxDistance = (float) value;
                    break;
                case "shortest":
                    shortest = (boolean) value;
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Options for a mode with nothing to configure: it writes no keys and rejects every key, so
     * getJson returns {} and initFromJson changes nothing.
     */
    public static class Straight extends CostingOptions {
        /**
         * The override drops the IOException clause, which is allowed because it writes nothing.
         */
        @Override
        public void write(JsonWriter json) {
        }

        @Override
        boolean set(String key, Object value) {
            return false;
        }
    }
}
