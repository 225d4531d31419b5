#include "glroute.h"

static const RoutePtr& route(JNIEnv* env, jobject self) { return handle<RoutePtr>(env, self); }
static const ManeuverRef& maneuver(JNIEnv* env, jobject m) { return handle<ManeuverRef>(env, m); }

JF(jlong, GLRoute, getDisposeFunction)(JNIEnv*, jobject) { return disposer<RoutePtr>(); }

JF(jint, GLRoute, getNumberOfTargetPoints)(JNIEnv* env, jobject self) {
    return route(env, self)->trip.value("locations", json::array()).size();
}

JF(jobject, GLRoute, getTargetPoint)(JNIEnv* env, jobject self, jint index) {
    json locations = route(env, self)->trip.value("locations", json::array());
    if (index < 0 || index >= (int) locations.size())
        return nullptr;
    const json& l = locations[index];
    jobject p = env->NewObject(J.routePoint, J.routePointNew, l.value("lat", 0.0), l.value("lon", 0.0),
                               l.value("heading", NAN), indexOf(pointTypes, 4, l.value("type", ""), 0));
    env->SetIntField(p, J.pointOriginalIndex, l.value("original_index", -1));
    return p;
}

JF(jintArray, GLRoute, getTrackCoordinates)(JNIEnv* env, jobject self) {
    const std::vector<XY>& track = route(env, self)->track;
    if (track.empty())
        return nullptr;
    std::vector<jint> xy;
    for (XY p : track) {
        xy.push_back(std::lround(p.x));
        xy.push_back(std::lround(p.y));
    }
    jintArray array = env->NewIntArray(xy.size());
    env->SetIntArrayRegion(array, 0, xy.size(), xy.data());
    return array;
}

JF(jobject, GLRoute, getTrackDataNative)(JNIEnv* env, jobject self, jint color) {
    return env->NewObject(J.trackData, J.trackDataNew, newMapPoints(env, route(env, self)->track), color);
}

JF(jstring, GLRoute, getLanguage)(JNIEnv* env, jobject self) {
    return jstr(env, route(env, self)->trip.value("language", ""));
}

JF(jdouble, GLRoute, getLength)(JNIEnv* env, jobject self) { return route(env, self)->length; }

JF(jdouble, GLRoute, getDuration)(JNIEnv* env, jobject self) { return route(env, self)->time; }

JF(jint, GLRoute, getNumberOfLegs)(JNIEnv* env, jobject self) { return route(env, self)->legLength.size(); }

JF(jdouble, GLRoute, getLengthOfLeg)(JNIEnv* env, jobject self, jint leg) {
    const Route& r = *route(env, self);
    return leg >= 0 && leg < (int) r.legLength.size() ? r.legLength[leg] : 0;
}

JF(jdouble, GLRoute, getDurationOfLeg)(JNIEnv* env, jobject self, jint leg) {
    const Route& r = *route(env, self);
    return leg >= 0 && leg < (int) r.legTime.size() ? r.legTime[leg] : 0;
}

JF(jobjectArray, GLRoute, createManeuvers)(JNIEnv* env, jobject self) {
    const RoutePtr& r = route(env, self);
    jobjectArray array = env->NewObjectArray(r->maneuvers.size(), J.maneuver, nullptr);
    for (size_t i = 0; i < r->maneuvers.size(); i++)
        env->SetObjectArrayElement(array, i, newManeuver(env, r, i));
    return array;
}

JF(jobject, GLRoute, getNextManeuver)(JNIEnv* env, jobject self, jobject m) {
    return newManeuver(env, route(env, self), maneuver(env, m).index + 1);
}

JF(jobject, GLRoute, getPreviousManeuver)(JNIEnv* env, jobject self, jobject m) {
    return newManeuver(env, route(env, self), maneuver(env, m).index - 1);
}

JF(jobject, GLRoute, getFirstManeuver)(JNIEnv* env, jobject self) { return newManeuver(env, route(env, self), 0); }

JF(jobject, GLRoute, getLastManeuver)(JNIEnv* env, jobject self) {
    const RoutePtr& r = route(env, self);
    return newManeuver(env, r, (int) r->maneuvers.size() - 1);
}

JF(jobject, GLRoute, ParseFromJSON)(JNIEnv* env, jclass, jstring text) {
    try {
        return newRoute(env, json::parse(str(env, text)));
    } catch (const std::exception&) {
        return nullptr;
    }
}

JF(jstring, GLRoute, toJSON)(JNIEnv* env, jobject self) {
    return jstr(env, json{{"trip", route(env, self)->trip}}.dump());
}

JF(jstring, GLRoute, serializeToJSON)(JNIEnv* env, jclass, jobjectArray routes) {
    json j = json::object(), alternates = json::array();
    for (jsize i = 0, n = env->GetArrayLength(routes); i < n; i++) {
        jobject r = env->GetObjectArrayElement(routes, i);
        const json& trip = route(env, r)->trip;
        if (i == 0)
            j["trip"] = trip;
        else
            alternates.push_back({{"trip", trip}});
        env->DeleteLocalRef(r);
    }
    if (!alternates.empty())
        j["alternates"] = alternates;
    return jstr(env, j.dump());
}

JF(jint, GLRoute, findInsertionIndex)(JNIEnv* env, jclass, jobject point, jobjectArray points) {
    XY p = mapPoint(env, point);
    std::vector<XY> line = mapPoints(env, points);
    if (line.empty())
        return 0;
    auto d = [](XY a, XY b) { return std::hypot(a.x - b.x, a.y - b.y); };
    int best = 0;
    double bestAdded = d(p, line[0]);
    for (size_t i = 1; i <= line.size(); i++) {
        double added = i == line.size() ? d(line[i - 1], p) : d(line[i - 1], p) + d(p, line[i]) - d(line[i - 1], line[i]);
        if (added < bestAdded) {
            best = i;
            bestAdded = added;
        }
    }
    return best;
}

JF(jstring, GLRoute, getNextShortInstruction)(JNIEnv* env, jobject self, jobject m) {
    const Route& r = *route(env, self);
    size_t next = maneuver(env, m).index + 1;
    return next < r.maneuvers.size() ? jstr(env, "Then " + r.maneuvers[next].instructions[0]) : nullptr;
}

static std::string alert(double value, const char* one, const char* many) {
    char number[32];
    snprintf(number, sizeof number, "%g", value);
    return std::string("In ") + number + " " + (value == 1 ? one : many);
}

JF(jstring, GLRoute, getApproachAlert)(JNIEnv* env, jobject self, jstring language, jdouble meters) {
    std::string lang = str(env, language);
    if (lang != "en" && lang.rfind("en-", 0) != 0)
        return nullptr;
    bool imperial = route(env, self)->trip.value("units", "") == "miles";
    double small = imperial ? meters * 3.28084 : meters;
    small = small < 100 ? std::round(small / 10) * 10 : std::round(small / 50) * 50;
    if (small < 1000)
        return jstr(env, imperial ? alert(small, "foot", "feet") : alert(small, "meter", "meters"));
    double large = std::round(meters / (imperial ? 1609.344 : 1000) * 10) / 10;
    return jstr(env, imperial ? alert(large, "mile", "miles") : alert(large, "kilometer", "kilometers"));
}

JF(jlong, GLRouteManeuver, getDisposeFunction)(JNIEnv*, jobject) { return disposer<ManeuverRef>(); }

JF(jint, GLRouteManeuver, getType)(JNIEnv* env, jobject self) { return maneuver(env, self).get().type; }

JF(jint, GLRouteManeuver, getIndex)(JNIEnv* env, jobject self) { return maneuver(env, self).index; }

JF(jdouble, GLRouteManeuver, getLength)(JNIEnv* env, jobject self) { return maneuver(env, self).get().length; }

JF(jdouble, GLRouteManeuver, getTime)(JNIEnv* env, jobject self) { return maneuver(env, self).get().time; }

JF(jstring, GLRouteManeuver, getInstruction)(JNIEnv* env, jobject self, jint type) {
    return jstr(env, type >= 0 && type < 5 ? maneuver(env, self).get().instructions[type] : "");
}

JF(jobject, GLRouteManeuver, getStartPoint)(JNIEnv* env, jobject self) {
    const ManeuverRef& m = maneuver(env, self);
    return newMapPoint(env, m.route->track[m.get().begin]);
}

JF(jobject, GLRouteManeuver, getEndPoint)(JNIEnv* env, jobject self) {
    const ManeuverRef& m = maneuver(env, self);
    return newMapPoint(env, m.route->track[m.get().end]);
}

JF(jint, GLRouteManeuver, getRoundaboutExitCount)(JNIEnv* env, jobject self) {
    return maneuver(env, self).get().roundaboutExitCount;
}

JF(jobject, GLRouteManeuver, createLine)(JNIEnv* env, jobject self) {
    const ManeuverRef& m = maneuver(env, self);
    jobject line = env->NewObject(J.vectorObject, J.vectorNew);
    for (int i = m.get().begin; i <= m.get().end; i++) {
        jobject p = newMapPoint(env, m.route->track[i]);
        env->CallVoidMethod(line, J.addCoordinate, p);
        env->DeleteLocalRef(p);
    }
    return line;
}

JF(jint, GLRouteManeuver, getLineStartIndex)(JNIEnv* env, jobject self) { return maneuver(env, self).get().begin; }

JF(jint, GLRouteManeuver, getLineEndIndex)(JNIEnv* env, jobject self) { return maneuver(env, self).get().end; }

JF(jint, GLRouteManeuver, getLanesCount)(JNIEnv* env, jobject self) { return maneuver(env, self).get().lanes.size(); }

static jint lane(JNIEnv* env, jobject self, jint index, int field) {
    const auto& lanes = maneuver(env, self).get().lanes;
    return index >= 0 && index < (int) lanes.size() ? lanes[index][field] : 0;
}

JF(jint, GLRouteManeuver, getTurnDirectionsAtLane)(JNIEnv* env, jobject self, jint i) { return lane(env, self, i, 0); }

JF(jint, GLRouteManeuver, getValidTurnAtLane)(JNIEnv* env, jobject self, jint i) { return lane(env, self, i, 1); }

JF(jint, GLRouteManeuver, getActiveTurnAtLane)(JNIEnv* env, jobject self, jint i) { return lane(env, self, i, 2); }

JF(jdouble, GLRouteManeuver, getEqualLength)(JNIEnv* env, jobject self, jobject other) {
    const ManeuverRef &a = maneuver(env, self), &b = maneuver(env, other);
    const std::vector<Geo> &sa = a.route->shape, &sb = b.route->shape;
    int ia = a.get().begin, ib = b.get().begin, na = a.get().end - ia, nb = b.get().end - ib;
    auto same = [](Geo p, Geo q) { return distance(p, q) < 0.5; };
    if (!same(sa[ia], sb[ib]))
        return 0;
    double length = 0;
    for (int k = 1; k <= na && k <= nb; k++) {
        Geo pa = sa[ia + k - 1], qa = sa[ia + k], qb = sb[ib + k];
        if (!same(qa, qb)) {
            if (std::fabs(turnAngle(bearing(pa, qa), bearing(pa, qb))) < 1)
                length += std::min(distance(pa, qa), distance(pa, qb));
            break;
        }
        length += distance(pa, qa);
    }
    return length;
}
