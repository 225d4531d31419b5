#pragma once
#include <jni.h>
#include <nlohmann/json.hpp>
#include <array>
#include <cmath>
#include <functional>
#include <memory>
#include <string>
#include <vector>

#define JF(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_globus_glroute_##cls##_##name

using json = nlohmann::json;

enum { ErrorCancelled = 1, ErrorNetwork = 2, ErrorAnswer = 3 };

struct Geo { double lat, lon; };
struct XY { double x, y; };

struct Jni {
    JavaVM* vm;
    jclass route, maneuver, routePoint, elevation, error, mapPoint, trackData, vectorObject, list, illegalArgument, manager;
    jfieldID handle, pointLat, pointLon, pointHeading, pointType, pointOriginalIndex, x, y, geoLat, geoLon, vectorPoints,
        boxMinX, boxMinY, boxMaxX, boxMaxY, storagePath;
    jmethodID routeNew, maneuverNew, routePointNew, elevationNew, errorNew, mapPointNew, trackDataNew, vectorNew,
        addCoordinate, toArray, onRoute, onRouteError, onElevation, onElevationError;
};
extern Jni J;

template<class T> T& handle(JNIEnv* env, jobject o) { return *reinterpret_cast<T*>(env->GetLongField(o, J.handle)); }
template<class T> jlong disposer() {
    void (*dispose)(void*) = [](void* p) { delete static_cast<T*>(p); };
    return reinterpret_cast<jlong>(dispose);
}
std::string str(JNIEnv* env, jstring s);
jstring jstr(JNIEnv* env, const std::string& s);
