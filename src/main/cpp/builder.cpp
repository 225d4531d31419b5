#include "glroute.h"

struct BuiltManeuver {
    int type, begin, end;
    double time;
    std::string instructions[5];
    std::vector<std::array<int, 3>> lanes;
    std::vector<float> heights;
};

struct Builder {
    std::string language = "en";
    json locations = json::array();
    std::vector<XY> track;
    std::vector<BuiltManeuver> maneuvers;
};

static Builder& builder(JNIEnv* env, jobject self) { return handle<Builder>(env, self); }

static bool same(XY a, XY b) { return a.x == b.x && a.y == b.y; }

// Appends points to the track without repeating a first point equal to its last; returns the index of points[0].
static int append(std::vector<XY>& track, const std::vector<XY>& points) {
    bool joined = !track.empty() && !points.empty() && same(track.back(), points[0]);
    int first = track.size() - (joined ? 1 : 0);
    track.insert(track.end(), points.begin() + (joined ? 1 : 0), points.end());
    return first;
}

JF(jlong, GLRouteBuilder, create)(JNIEnv*, jclass) { return reinterpret_cast<jlong>(new Builder); }

JF(jlong, GLRouteBuilder, getDisposeFunction)(JNIEnv*, jobject) { return disposer<Builder>(); }

JF(void, GLRouteBuilder, setLanguage)(JNIEnv* env, jobject self, jstring language) {
    builder(env, self).language = str(env, language);
}

JF(void, GLRouteBuilder, addTargetPoint)(JNIEnv* env, jobject self, jobject point) {
    json& locations = builder(env, self).locations;
    json p = routePoint(env, point);
    p["original_index"] = locations.size();
    locations.push_back(p);
}

JF(void, GLRouteBuilder, addLine)(JNIEnv* env, jobject self, jobject line) {
    jobject list = env->GetObjectField(line, J.vectorPoints);
    append(builder(env, self).track, mapPoints(env, (jobjectArray) env->CallObjectMethod(list, J.toArray)));
}

JF(void, GLRouteBuilder, addManeuverNative)(JNIEnv* env, jobject self, jint type, jobjectArray array, jfloatArray heights) {
    Builder& b = builder(env, self);
    std::vector<XY> points = mapPoints(env, array);
    if (points.empty())
        return;
    int begin = -1;
    for (size_t i = b.maneuvers.empty() ? 0 : b.maneuvers.back().begin; begin < 0 && i + points.size() <= b.track.size(); i++)
        if (std::equal(points.begin(), points.end(), b.track.begin() + i, same))
            begin = i;
    if (begin < 0)
        begin = append(b.track, points);
    BuiltManeuver m{type, begin, begin + (int) points.size() - 1, 0};
    if (heights) {
        m.heights.resize(env->GetArrayLength(heights));
        env->GetFloatArrayRegion(heights, 0, m.heights.size(), m.heights.data());
    }
    b.maneuvers.push_back(m);
}

JF(void, GLRouteBuilder, setManeuverTime)(JNIEnv* env, jobject self, jdouble time) {
    Builder& b = builder(env, self);
    if (!b.maneuvers.empty())
        b.maneuvers.back().time = time;
}

JF(void, GLRouteBuilder, setManeuverInstruction)(JNIEnv* env, jobject self, jint type, jstring instruction) {
    Builder& b = builder(env, self);
    if (!b.maneuvers.empty() && type >= 0 && type < 5)
        b.maneuvers.back().instructions[type] = str(env, instruction);
}

JF(void, GLRouteBuilder, addLane)(JNIEnv* env, jobject self, jint index, jint direction, jint valid) {
    Builder& b = builder(env, self);
    if (b.maneuvers.empty() || index < 0)
        return;
    auto& lanes = b.maneuvers.back().lanes;
    if ((int) lanes.size() <= index)
        lanes.resize(index + 1);
    lanes[index] = {direction, valid, valid};
}

JF(jobject, GLRouteBuilder, build)(JNIEnv* env, jobject self) {
    Builder& b = builder(env, self);
    if (b.maneuvers.empty() || b.track.size() < 2)
        return nullptr;
    std::vector<Geo> shape;
    for (XY p : b.track)
        shape.push_back(toGeo(p));
    auto km = [&](int from, int to) {
        double d = 0;
        for (int i = from; i < to; i++)
            d += distance(shape[i], shape[i + 1]) / 1000;
        return d;
    };
    bool withHeights = true;
    std::vector<float> elevation(shape.size(), NAN);
    for (const BuiltManeuver& m : b.maneuvers) {
        withHeights = withHeights && (int) m.heights.size() == m.end - m.begin + 1;
        for (size_t i = 0; i < m.heights.size() && m.begin + i < elevation.size(); i++)
            elevation[m.begin + i] = m.heights[i];
    }
    for (size_t i = 1; i < elevation.size(); i++)
        if (std::isnan(elevation[i]))
            elevation[i] = elevation[i - 1];
    json legs = json::array(), maneuvers = json::array();
    double length = 0, time = 0, legTime = 0;
    for (size_t k = 0, legStart = 0; k < b.maneuvers.size(); k++) {
        const BuiltManeuver& m = b.maneuvers[k];
        json lanes = json::array();
        for (auto& l : m.lanes)
            lanes.push_back({{"directions", l[0]}, {"valid", l[1]}, {"active", l[2]}});
        json j = {{"type", m.type}, {"time", m.time}, {"length", km(m.begin, m.end)}, {"lanes", lanes},
                  {"begin_shape_index", m.begin - (int) legStart}, {"end_shape_index", m.end - (int) legStart}};
        for (int i = 0; i < 5; i++)
            j[instructionKeys[i]] = m.instructions[i];
        maneuvers.push_back(j);
        legTime += m.time;
        bool last = k + 1 == b.maneuvers.size();
        if (!last && (m.type < 4 || m.type > 6))
            continue;
        size_t legEnd = last ? shape.size() - 1 : m.end;
        json leg = {{"shape", encodePolyline(std::vector<Geo>(shape.begin() + legStart, shape.begin() + legEnd + 1))},
                    {"summary", {{"length", km(legStart, legEnd)}, {"time", legTime}}}, {"maneuvers", maneuvers}};
        if (withHeights)
            leg["elevation"] = std::vector<float>(elevation.begin() + legStart, elevation.begin() + legEnd + 1);
        legs.push_back(leg);
        length += km(legStart, legEnd);
        time += legTime;
        legTime = 0;
        maneuvers = json::array();
        legStart = legEnd;
    }
    json trip = {{"locations", b.locations}, {"legs", legs}, {"summary", {{"length", length}, {"time", time}}},
                 {"language", b.language}, {"units", "kilometers"}};
    try {
        return newRoute(env, json{{"trip", trip}});
    } catch (const std::exception&) {
        return nullptr;
    }
}
