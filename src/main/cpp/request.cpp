#include "glroute.h"
#include "engine.h"

static const char* costings[] = {"auto", "bicycle", "pedestrian", "straight", "bus", "bikeshare", "truck", "taxi",
                                 "motor_scooter", "motorcycle", "multimodal"};
static const char* bikeTypes[] = {"Road", "Hybrid", "Cross", "Mountain"};
static const char* pedestrianTypes[] = {"", "foot", "blind", "wheelchair", "hiking"};

static json& request(JNIEnv* env, jobject self) { return handle<json>(env, self); }

JF(jlong, GLRouteRequest, getDisposeFunction)(JNIEnv*, jobject) { return disposer<json>(); }

JF(jlong, GLRouteRequest, create)(JNIEnv* env, jclass, jstring text) {
    json r = {{"locations", json::array()}, {"costing", "auto"}, {"costing_options", {{"auto", json::object()}}},
              {"exclude_locations", json::array()}, {"exclude_polygons", json::array()},
              {"directions_options", {{"language", "en"}, {"units", "kilometers"}}}, {"alternates", 0},
              {"optimize", false}};
    if (text) {
        json j = json::parse(str(env, text), nullptr, false);
        if (!j.is_object()) {
            env->ThrowNew(J.illegalArgument, "request is not a JSON object");
            return 0;
        }
        r.update(j);
    }
    return reinterpret_cast<jlong>(new json(r));
}

JF(void, GLRouteRequest, addPoint)(JNIEnv* env, jobject self, jobject point) {
    request(env, self)["locations"].push_back(routePoint(env, point));
}

JF(void, GLRouteRequest, addExcludeLocation)(JNIEnv* env, jobject self, jobject point) {
    request(env, self)["exclude_locations"].push_back(
        {{"lat", env->GetDoubleField(point, J.pointLat)}, {"lon", env->GetDoubleField(point, J.pointLon)}});
}

JF(void, GLRouteRequest, addExcludePolygon)(JNIEnv* env, jobject self, jobjectArray polygon) {
    json ring = json::array();
    for (jsize i = 0, n = env->GetArrayLength(polygon); i < n; i++) {
        jobject p = env->GetObjectArrayElement(polygon, i);
        ring.push_back({env->GetDoubleField(p, J.geoLon), env->GetDoubleField(p, J.geoLat)});
        env->DeleteLocalRef(p);
    }
    request(env, self)["exclude_polygons"].push_back(ring);
}

JF(void, GLRouteRequest, setRequestID)(JNIEnv* env, jobject self, jstring id) { request(env, self)["id"] = str(env, id); }

JF(void, GLRouteRequest, setModeWithOptions)(JNIEnv* env, jobject self, jint mode, jstring options) {
    json o = json::parse(str(env, options), nullptr, false);
    json& r = request(env, self);
    r["costing"] = costings[mode];
    r["costing_options"] = {{costings[mode], o.is_object() ? o : json::object()}};
}

JF(jint, GLRouteRequest, getMode)(JNIEnv* env, jobject self) {
    return indexOf(costings, 11, request(env, self).value("costing", ""), 0);
}

JF(void, GLRouteRequest, setOptimize)(JNIEnv* env, jobject self, jboolean optimize) {
    request(env, self)["optimize"] = (bool) optimize;
}

JF(jboolean, GLRouteRequest, getOptimize)(JNIEnv* env, jobject self) { return request(env, self).value("optimize", false); }

JF(void, GLRouteRequest, setUnitSystem)(JNIEnv* env, jobject self, jint system) {
    request(env, self)["directions_options"]["units"] = system == 1 ? "miles" : "kilometers";
}

JF(jint, GLRouteRequest, getUnitSystem)(JNIEnv* env, jobject self) {
    return request(env, self)["directions_options"].value("units", "") == "miles" ? 1 : 0;
}

JF(void, GLRouteRequest, setLocale)(JNIEnv* env, jobject self, jstring language) {
    request(env, self)["directions_options"]["language"] = str(env, language);
}

JF(jstring, GLRouteRequest, getLocale)(JNIEnv* env, jobject self) {
    return jstr(env, request(env, self)["directions_options"].value("language", ""));
}

JF(jstring, GLRouteRequest, getJson)(JNIEnv* env, jobject self) { return jstr(env, request(env, self).dump()); }

JF(void, GLRouteRequest, setAlternates)(JNIEnv* env, jobject self, jint alternates) {
    request(env, self)["alternates"] = alternates;
}

JF(jint, GLRouteRequest, getAlternates)(JNIEnv* env, jobject self) { return request(env, self).value("alternates", 0); }

JF(jstring, GLRouteRequest, bikeTypeToString)(JNIEnv* env, jclass, jint type) {
    return jstr(env, bikeTypes[type >= 0 && type < 4 ? type : 1]);
}

JF(jint, GLRouteRequest, bikeTypeFromString)(JNIEnv* env, jclass, jstring type) {
    return indexOf(bikeTypes, 4, str(env, type), 1);
}

JF(jstring, GLRouteRequest, pedestrianTypeToString)(JNIEnv* env, jclass, jint type) {
    return jstr(env, pedestrianTypes[type >= 0 && type < 5 ? type : 0]);
}

JF(jint, GLRouteRequest, pedestrianTypeFromString)(JNIEnv* env, jclass, jstring type) {
    return indexOf(pedestrianTypes, 5, str(env, type), 0);
}

static jobject routeResult(JNIEnv* env, const json& answer) { return newRoute(env, answer); }

JF(jlong, GLRouteRequest, startOnline)(JNIEnv* env, jobject self, jobject callback) {
    std::string body = request(env, self).dump();
    return startRequest(env, callback, [=] { return post("/route", body); }, routeResult, J.onRoute, J.onRouteError);
}

JF(jlong, GLRouteRequest, startOffline)(JNIEnv* env, jobject self, jstring path, jobject callback) {
    std::string folder = str(env, path), body = request(env, self).dump();
    return startRequest(env, callback, [=] { return engineAction(folder, "route", body); }, routeResult, J.onRoute,
                        J.onRouteError);
}

JF(void, GLRouteRequest, cancel)(JNIEnv*, jclass, jlong id) { cancelRequest(id); }

JF(jobject, GLRouteRequest, offlineActionOrError)(JNIEnv* env, jclass, jstring path, jstring action, jstring text,
                                                  jobject location) {
    std::string body = str(env, text);
    json r = json::parse(body, nullptr, false);
    if (location && r.is_object()) {
        r["location"] = {{"lat", env->GetDoubleField(location, J.geoLat)}, {"lon", env->GetDoubleField(location, J.geoLon)}};
        body = r.dump();
    }
    std::string answer = engineAction(str(env, path), str(env, action), body);
    json j = json::parse(answer, nullptr, false);
    if (j.is_object() && j.contains("error_code"))
        return newError(env, j.value("error_code", ErrorAnswer), j.value("error", ""));
    return jstr(env, answer);
}
