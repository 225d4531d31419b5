#pragma once
#include <jni.h>
#include "geo.h"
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


struct Jni {
    JavaVM* vm;
    jclass route, maneuver, routePoint, elevation, error, mapPoint, trackData, vectorObject, list, illegalArgument, manager;
    jfieldID handle, pointLat, pointLon, pointHeading, pointType, pointOriginalIndex, x, y, geoLat, geoLon, vectorPoints,
        boxMinX, boxMinY, boxMaxX, boxMaxY, storagePath;
    jmethodID routeNew, maneuverNew, routePointNew, elevationNew, errorNew, mapPointNew, trackDataNew, vectorNew,
        addCoordinate, toArray, onRoute, onRouteError, onElevation, onElevationError;
};
extern Jni J;

struct Maneuver {
    int type, begin, end, roundaboutExitCount;
    double length, time;
    std::string instructions[5];
    std::vector<std::array<int, 3>> lanes;
};

// A route read from the trip JSON; lengths in metres, shape indexes route-wide.
struct Route {
    json trip;
    double length, time;
    std::vector<Geo> shape;
    std::vector<XY> track;
    std::vector<double> metres;  // along the shape up to each point
    std::vector<int> targets;    // shape index of each target point
    std::vector<double> legLength, legTime;
    std::vector<float> elevation;
    bool hasElevation;
    std::vector<Maneuver> maneuvers;
};
using RoutePtr = std::shared_ptr<Route>;

struct ManeuverRef {
    RoutePtr route;
    int index;
    const Maneuver& get() const { return route->maneuvers[index]; }
};

extern const char* const pointTypes[4];
extern const char* const instructionKeys[5];
int indexOf(const char* const* names, int count, const std::string& name, int fallback);
json routePoint(JNIEnv* env, jobject point);
RoutePtr parseTrip(const json& trip);
jobject newRoute(JNIEnv* env, const json& answer);
jobject newRoute(JNIEnv* env, const RoutePtr& route, jobjectArray alternates);
jobject newManeuver(JNIEnv* env, const RoutePtr& route, int index);
jobject newMapPoint(JNIEnv* env, XY p);
jobjectArray newMapPoints(JNIEnv* env, const std::vector<XY>& points);
XY mapPoint(JNIEnv* env, jobject p);
std::vector<XY> mapPoints(JNIEnv* env, jobjectArray array);

jobject newError(JNIEnv* env, int code, const std::string& message);
// Runs work on a worker thread and answers callback with onResult(result(answer)) or onError.
jlong startRequest(JNIEnv* env, jobject callback, std::function<std::string()> work,
                   std::function<jobject(JNIEnv*, const json&)> result, jmethodID onResult, jmethodID onError);
void cancelRequest(jlong id);
// Posts body to $GLROUTE_SERVER + path; the answer, or an error JSON when nothing answers.
std::string post(const std::string& path, const std::string& body);

template<class T> T& handle(JNIEnv* env, jobject o) { return *reinterpret_cast<T*>(env->GetLongField(o, J.handle)); }
template<class T> jlong disposer() {
    void (*dispose)(void*) = [](void* p) { delete static_cast<T*>(p); };
    return reinterpret_cast<jlong>(dispose);
}
std::string str(JNIEnv* env, jstring s);
jstring jstr(JNIEnv* env, const std::string& s);
