#include "glroute.h"

Jni J;

static jclass globalClass(JNIEnv* env, const char* name) {
    return (jclass) env->NewGlobalRef(env->FindClass(name));
}

extern "C" JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*) {
    JNIEnv* env;
    if (vm->GetEnv((void**) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    J.vm = vm;
    J.route = globalClass(env, "globus/glroute/GLRoute");
    J.maneuver = globalClass(env, "globus/glroute/GLRouteManeuver");
    J.routePoint = globalClass(env, "globus/glroute/GLRoutePoint");
    J.elevation = globalClass(env, "globus/glroute/GLRouteElevation");
    J.error = globalClass(env, "globus/glmap/GLMapError");
    J.mapPoint = globalClass(env, "globus/glmap/MapPoint");
    J.trackData = globalClass(env, "globus/glmap/GLMapTrackData");
    J.vectorObject = globalClass(env, "globus/glmap/GLMapVectorObject");
    J.list = globalClass(env, "java/util/List");
    J.illegalArgument = globalClass(env, "java/lang/IllegalArgumentException");
    J.manager = globalClass(env, "globus/glmap/GLMapManager");
    jclass nativeObject = env->FindClass("globus/glmap/GLNativeObject");
    jclass geo = env->FindClass("globus/glmap/MapGeoPoint");
    jclass box = env->FindClass("globus/glmap/GLMapBBox");
    jclass routeCallback = env->FindClass("globus/glroute/GLRouteRequest$ResultsCallback");
    jclass elevationCallback = env->FindClass("globus/glroute/GLRouteElevation$ResultsCallback");
    J.handle = env->GetFieldID(nativeObject, "handle", "J");
    J.pointLat = env->GetFieldID(J.routePoint, "lat", "D");
    J.pointLon = env->GetFieldID(J.routePoint, "lon", "D");
    J.pointHeading = env->GetFieldID(J.routePoint, "heading", "D");
    J.pointType = env->GetFieldID(J.routePoint, "type", "I");
    J.pointOriginalIndex = env->GetFieldID(J.routePoint, "originalIndex", "I");
    J.x = env->GetFieldID(J.mapPoint, "x", "D");
    J.y = env->GetFieldID(J.mapPoint, "y", "D");
    J.geoLat = env->GetFieldID(geo, "lat", "D");
    J.geoLon = env->GetFieldID(geo, "lon", "D");
    J.vectorPoints = env->GetFieldID(J.vectorObject, "points", "Ljava/util/List;");
    J.boxMinX = env->GetFieldID(box, "minX", "D");
    J.boxMinY = env->GetFieldID(box, "minY", "D");
    J.boxMaxX = env->GetFieldID(box, "maxX", "D");
    J.boxMaxY = env->GetFieldID(box, "maxY", "D");
    J.storagePath = env->GetStaticFieldID(J.manager, "storagePath", "Ljava/lang/String;");
    J.routeNew = env->GetMethodID(J.route, "<init>", "(J[Lglobus/glroute/GLRoute;)V");
    J.maneuverNew = env->GetMethodID(J.maneuver, "<init>", "(J)V");
    J.routePointNew = env->GetMethodID(J.routePoint, "<init>", "(DDDI)V");
    J.elevationNew = env->GetMethodID(J.elevation, "<init>", "(J)V");
    J.errorNew = env->GetMethodID(J.error, "<init>", "(ILjava/lang/String;)V");
    J.mapPointNew = env->GetMethodID(J.mapPoint, "<init>", "(DD)V");
    J.trackDataNew = env->GetMethodID(J.trackData, "<init>", "([Lglobus/glmap/MapPoint;I)V");
    J.vectorNew = env->GetMethodID(J.vectorObject, "<init>", "()V");
    J.addCoordinate = env->GetMethodID(J.vectorObject, "addCoordinate", "(Lglobus/glmap/MapPoint;)V");
    J.toArray = env->GetMethodID(J.list, "toArray", "()[Ljava/lang/Object;");
    J.onRoute = env->GetMethodID(routeCallback, "onResult", "(Lglobus/glroute/GLRoute;)V");
    J.onRouteError = env->GetMethodID(routeCallback, "onError", "(Lglobus/glmap/GLMapError;)V");
    J.onElevation = env->GetMethodID(elevationCallback, "onResult", "(Lglobus/glroute/GLRouteElevation;)V");
    J.onElevationError = env->GetMethodID(elevationCallback, "onError", "(Lglobus/glmap/GLMapError;)V");
    return env->ExceptionCheck() ? JNI_ERR : JNI_VERSION_1_6;
}

std::string str(JNIEnv* env, jstring s) {
    if (!s)
        return "";
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string rv(chars);
    env->ReleaseStringUTFChars(s, chars);
    return rv;
}

jstring jstr(JNIEnv* env, const std::string& s) { return env->NewStringUTF(s.c_str()); }
