#include "glroute.h"
#include "engine.h"
#include <algorithm>

using Heights = std::vector<float>;

static const Heights& heights(JNIEnv* env, jobject self) { return handle<Heights>(env, self); }

static jobject newElevation(JNIEnv* env, const Heights& h) {
    return env->NewObject(J.elevation, J.elevationNew, reinterpret_cast<jlong>(new Heights(h)));
}

static jobject elevationResult(JNIEnv* env, const json& answer) { return newElevation(env, answer.at("height")); }

static json shape(JNIEnv* env, jobject route) {
    json points = json::array();
    for (Geo g : handle<RoutePtr>(env, route)->shape)
        points.push_back({{"lat", g.lat}, {"lon", g.lon}});
    return points;
}

JF(jobject, GLRoute, getHeightData)(JNIEnv* env, jobject self) {
    const Route& r = *handle<RoutePtr>(env, self);
    return r.hasElevation ? newElevation(env, r.elevation) : nullptr;
}

JF(jlong, GLRouteElevation, getDisposeFunction)(JNIEnv*, jobject) { return disposer<Heights>(); }

JF(jlong, GLRouteElevation, requestHeightForRoute)(JNIEnv* env, jclass, jobject route, jobject callback) {
    std::string body = json{{"shape", shape(env, route)}}.dump();
    return startRequest(env, callback, [=] { return post("/height", body); }, elevationResult, J.onElevation,
                        J.onElevationError);
}

JF(jlong, GLRouteElevation, requestOfflineHeightForRoute)(JNIEnv* env, jclass, jobject route, jboolean raster,
                                                          jobject callback) {
    std::string body = json{{"shape", shape(env, route)}, {"raster", (bool) raster}}.dump();
    std::string folder = str(env, (jstring) env->GetStaticObjectField(J.manager, J.storagePath));
    return startRequest(env, callback, [=] { return engineAction(folder, "height", body); }, elevationResult,
                        J.onElevation, J.onElevationError);
}

JF(void, GLRouteElevation, cancelRequest)(JNIEnv*, jclass, jlong id) { cancelRequest(id); }

JF(jfloat, GLRouteElevation, getMin)(JNIEnv* env, jobject self) {
    const Heights& h = heights(env, self);
    return h.empty() ? NAN : *std::min_element(h.begin(), h.end());
}

JF(jfloat, GLRouteElevation, getMax)(JNIEnv* env, jobject self) {
    const Heights& h = heights(env, self);
    return h.empty() ? NAN : *std::max_element(h.begin(), h.end());
}

JF(jint, GLRouteElevation, getCount)(JNIEnv* env, jobject self) { return heights(env, self).size(); }

JF(jfloat, GLRouteElevation, getHeightAtIndex)(JNIEnv* env, jobject self, jint index) {
    const Heights& h = heights(env, self);
    return index >= 0 && index < (int) h.size() ? h[index] : NAN;
}
