// Stand-in for the routing engine behind glroute: legs run in straight lines between the
// request's locations, with a turn maneuver at each through or via point; heights come from
// DEM tiles in <data folder>/elevation/.
#include "engine.h"
#include "geo.h"
#include <nlohmann/json.hpp>
#include <fstream>
#include <iterator>
#include <map>
#include <sys/stat.h>

using json = nlohmann::json;

static json error(int code, const std::string& message) { return {{"error_code", code}, {"error", message}}; }

static Geo geo(const json& location) { return {location.value("lat", 0.0), location.value("lon", 0.0)}; }

static bool isBreak(const json& location) {
    std::string type = location.value("type", "break");
    return type == "break" || type == "break_through";
}

// km/h
static double speed(const json& request) {
    std::string costing = request.value("costing", "auto");
    json options = request.value("costing_options", json::object()).value(costing, json::object());
    for (const char* key : {"top_speed", "cycling_speed", "walking_speed"})
        if (options.contains(key))
            return options[key];
    static const std::map<std::string, double> speeds = {{"auto", 60}, {"bicycle", 18}, {"pedestrian", 5},
        {"straight", 5}, {"bus", 40}, {"bikeshare", 16}, {"truck", 50}, {"taxi", 60}, {"motor_scooter", 35},
        {"motorcycle", 60}, {"multimodal", 5}};
    auto it = speeds.find(costing);
    return it == speeds.end() ? 60 : it->second;
}

static int turnType(double angle) {
    double a = std::fabs(angle);
    bool right = angle > 0;
    if (a < 20)
        return 8;
    if (a < 60)
        return right ? 9 : 16;
    if (a < 120)
        return right ? 10 : 15;
    if (a < 170)
        return right ? 11 : 14;
    return right ? 12 : 13;
}

static std::string instruction(int type, double bearing) {
    static const char* compass[] = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
    static const std::map<int, std::string> turns = {{8, "Continue."}, {9, "Bear right."}, {10, "Turn right."},
        {11, "Make a sharp right."}, {12, "Make a right U-turn."}, {13, "Make a left U-turn."},
        {14, "Make a sharp left."}, {15, "Turn left."}, {16, "Bear left."}, {4, "You have arrived at your destination."}};
    return type == 1 ? std::string("Head ") + compass[int(std::fmod(bearing + 22.5, 360) / 45)] + "." : turns.at(type);
}

static json maneuver(int type, const std::string& text, double length, double time, int begin, const char* units) {
    char post[64] = "";
    if (type != 4)
        snprintf(post, sizeof post, "Continue for %.1f %s.", length, units);
    return {{"type", type}, {"instruction", text}, {"verbal_transition_alert_instruction", text},
            {"verbal_pre_transition_instruction", text}, {"verbal_succinct_transition_instruction", text},
            {"verbal_post_transition_instruction", post}, {"length", length}, {"time", time},
            {"begin_shape_index", begin}, {"end_shape_index", type == 4 ? begin : begin + 1}};
}

static json route(const std::string& folder, const json& request) {
    struct stat s;
    if (stat(folder.c_str(), &s) != 0 || !S_ISDIR(s.st_mode))
        return error(404, "No offline data in " + folder);
    json locations = request.value("locations", json::array());
    if (locations.size() < 2)
        return error(400, "A route needs two locations");
    for (size_t i = 0; i < locations.size(); i++)
        locations[i]["original_index"] = i;
    if (request.value("optimize", false)) {
        json visited = locations;
        Geo at = geo(locations[0]);
        std::vector<size_t> stops;
        for (size_t i = 1; i + 1 < locations.size(); i++)
            if (isBreak(locations[i]))
                stops.push_back(i);
        std::vector<size_t> left = stops;
        for (size_t slot : stops) {
            auto nearest = std::min_element(left.begin(), left.end(), [&](size_t a, size_t b) {
                return distance(at, geo(locations[a])) < distance(at, geo(locations[b]));
            });
            visited[slot] = locations[*nearest];
            at = geo(locations[*nearest]);
            left.erase(nearest);
        }
        locations = visited;
    }
    json directions = request.value("directions_options", json::object());
    bool miles = directions.value("units", "") == "miles";
    const char* units = miles ? "miles" : "kilometers";
    double kmPerUnit = miles ? 1.609344 : 1, kmh = speed(request), length = 0, time = 0;
    json legs = json::array();
    for (size_t first = 0, i = 1; i < locations.size(); i++) {
        if (i + 1 < locations.size() && !isBreak(locations[i]))
            continue;
        std::vector<Geo> shape;
        for (size_t k = first; k <= i; k++)
            shape.push_back(geo(locations[k]));
        json maneuvers = json::array();
        double legLength = 0, legTime = 0;
        for (size_t k = 0; k + 1 < shape.size(); k++) {
            double km = distance(shape[k], shape[k + 1]) / 1000, b = bearing(shape[k], shape[k + 1]);
            int type = k == 0 ? 1 : turnType(turnAngle(bearing(shape[k - 1], shape[k]), b));
            maneuvers.push_back(maneuver(type, instruction(type, b), km / kmPerUnit, km / kmh * 3600, k, units));
            legLength += km / kmPerUnit;
            legTime += km / kmh * 3600;
        }
        maneuvers.push_back(maneuver(4, instruction(4, 0), 0, 0, shape.size() - 1, units));
        legs.push_back({{"shape", encodePolyline(shape)}, {"summary", {{"length", legLength}, {"time", legTime}}},
                        {"maneuvers", maneuvers}});
        length += legLength;
        time += legTime;
        first = i;
    }
    return {{"trip", {{"locations", locations}, {"legs", legs}, {"summary", {{"length", length}, {"time", time}}},
                      {"language", directions.value("language", "en")}, {"units", units}}}};
}

static json height(const std::string& folder, const json& request) {
    std::map<std::string, std::vector<double>> tiles;
    json heights = json::array();
    for (const json& p : request.value("shape", json::array())) {
        Geo g = geo(p);
        int tileLat = std::floor(g.lat), tileLon = std::floor(g.lon);
        char name[32];
        snprintf(name, sizeof name, "%c%02d%c%03d.hgt", tileLat < 0 ? 'S' : 'N', std::abs(tileLat), tileLon < 0 ? 'W' : 'E',
                 std::abs(tileLon));
        std::vector<double>& tile = tiles[name];
        if (tile.empty()) {
            std::ifstream file(folder + "/elevation/" + name, std::ios::binary);
            std::vector<unsigned char> bytes{std::istreambuf_iterator<char>(file), std::istreambuf_iterator<char>()};
            for (size_t i = 0; i + 1 < bytes.size(); i += 2)
                tile.push_back((int16_t) (bytes[i] << 8 | bytes[i + 1]));
            if (tile.size() < 4)
                return error(404, std::string("No elevation tile ") + name);
        }
        int side = std::lround(std::sqrt(tile.size()));
        double row = (tileLat + 1 - g.lat) * (side - 1), col = (g.lon - tileLon) * (side - 1);
        auto at = [&](int r, int c) { return tile[r * side + c]; };
        if (!request.value("raster", false)) {
            heights.push_back(at(std::lround(row), std::lround(col)));
            continue;
        }
        int r = std::min((int) row, side - 2), c = std::min((int) col, side - 2);
        double fr = row - r, fc = col - c;
        heights.push_back((at(r, c) * (1 - fc) + at(r, c + 1) * fc) * (1 - fr) + (at(r + 1, c) * (1 - fc) + at(r + 1, c + 1) * fc) * fr);
    }
    return {{"height", heights}};
}

std::string engineAction(const std::string& folder, const std::string& action, const std::string& request) {
    try {
        json r = json::parse(request);
        if (action == "route")
            return route(folder, r).dump();
        if (action == "height")
            return height(folder, r).dump();
        return error(501, "Unknown action " + action).dump();
    } catch (const std::exception& e) {
        return error(400, e.what()).dump();
    }
}
