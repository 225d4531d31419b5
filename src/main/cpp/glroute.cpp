#include "glroute.h"
#include <httplib.h>
#include <mutex>
#include <set>
#include <thread>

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

const char* const pointTypes[4] = {"break", "through", "via", "break_through"};
const char* const instructionKeys[5] = {"instruction", "verbal_transition_alert_instruction",
    "verbal_pre_transition_instruction", "verbal_succinct_transition_instruction", "verbal_post_transition_instruction"};

int indexOf(const char* const* names, int count, const std::string& name, int fallback) {
    for (int i = 0; i < count; i++)
        if (name == names[i])
            return i;
    return fallback;
}

json routePoint(JNIEnv* env, jobject point) {
    json p = {{"lat", env->GetDoubleField(point, J.pointLat)}, {"lon", env->GetDoubleField(point, J.pointLon)},
              {"type", pointTypes[env->GetIntField(point, J.pointType) & 3]}};
    double heading = env->GetDoubleField(point, J.pointHeading);
    if (!std::isnan(heading))
        p["heading"] = heading;
    return p;
}

RoutePtr parseTrip(const json& trip) {
    auto r = std::make_shared<Route>();
    r->trip = trip;
    double unit = trip.value("units", "") == "miles" ? 1609.344 : 1000;
    r->hasElevation = !trip.at("legs").empty();
    for (const json& leg : trip.at("legs")) {
        std::vector<Geo> shape = decodePolyline(leg.at("shape"));
        int offset = r->shape.empty() ? 0 : (int) r->shape.size() - 1;
        size_t skip = std::min(r->shape.empty() ? (size_t) 0 : 1, shape.size());
        r->shape.insert(r->shape.end(), shape.begin() + skip, shape.end());
        if (leg.contains("elevation")) {
            std::vector<float> heights = leg["elevation"];
            r->elevation.insert(r->elevation.end(), heights.begin() + std::min(skip, heights.size()), heights.end());
        } else {
            r->hasElevation = false;
        }
        r->legLength.push_back(leg.at("summary").at("length").get<double>() * unit);
        r->legTime.push_back(leg.at("summary").at("time"));
        for (const json& m : leg.value("maneuvers", json::array())) {
            Maneuver x{m.at("type"), offset + m.at("begin_shape_index").get<int>(), offset + m.at("end_shape_index").get<int>(),
                       m.value("roundabout_exit_count", 0), m.value("length", 0.0) * unit, m.value("time", 0.0)};
            if (x.begin < 0 || x.begin > x.end || x.end >= (int) r->shape.size())
                throw std::out_of_range("maneuver outside its leg");
            for (int i = 0; i < 5; i++)
                x.instructions[i] = m.value(instructionKeys[i], "");
            for (const json& lane : m.value("lanes", json::array()))
                x.lanes.push_back({lane.value("directions", 0), lane.value("valid", 0), lane.value("active", 0)});
            r->maneuvers.push_back(x);
        }
    }
    r->length = trip.at("summary").at("length").get<double>() * unit;
    r->time = trip.at("summary").at("time");
    for (size_t i = 0; i < r->shape.size(); i++) {
        r->track.push_back(toMap(r->shape[i]));
        r->metres.push_back(i ? r->metres.back() + distance(r->shape[i - 1], r->shape[i]) : 0);
    }
    size_t from = 0;
    for (const json& l : trip.value("locations", json::array())) {
        Geo g{l.value("lat", 0.0), l.value("lon", 0.0)};
        double best = INFINITY;
        for (size_t i = from; i < r->shape.size() && best > 0.5; i++) {
            double d = distance(g, r->shape[i]);
            if (d < best) {
                best = d;
                from = i;
            }
        }
        r->targets.push_back(from);
    }
    return r;
}

jobject newRoute(JNIEnv* env, const RoutePtr& route, jobjectArray alternates) {
    return env->NewObject(J.route, J.routeNew, reinterpret_cast<jlong>(new RoutePtr(route)),
                          alternates ? alternates : env->NewObjectArray(0, J.route, nullptr));
}

jobject newRoute(JNIEnv* env, const json& answer) {
    RoutePtr main = parseTrip(answer.at("trip"));
    std::vector<RoutePtr> alternates;
    for (const json& a : answer.value("alternates", json::array()))
        alternates.push_back(parseTrip(a.at("trip")));
    jobjectArray array = env->NewObjectArray(alternates.size(), J.route, nullptr);
    for (size_t i = 0; i < alternates.size(); i++)
        env->SetObjectArrayElement(array, i, newRoute(env, alternates[i], nullptr));
    return newRoute(env, main, array);
}

jobject newManeuver(JNIEnv* env, const RoutePtr& route, int index) {
    if (index < 0 || index >= (int) route->maneuvers.size())
        return nullptr;
    return env->NewObject(J.maneuver, J.maneuverNew, reinterpret_cast<jlong>(new ManeuverRef{route, index}));
}

jobject newMapPoint(JNIEnv* env, XY p) { return env->NewObject(J.mapPoint, J.mapPointNew, p.x, p.y); }

jobjectArray newMapPoints(JNIEnv* env, const std::vector<XY>& points) {
    jobjectArray array = env->NewObjectArray(points.size(), J.mapPoint, nullptr);
    for (size_t i = 0; i < points.size(); i++) {
        jobject p = newMapPoint(env, points[i]);
        env->SetObjectArrayElement(array, i, p);
        env->DeleteLocalRef(p);
    }
    return array;
}

XY mapPoint(JNIEnv* env, jobject p) { return {env->GetDoubleField(p, J.x), env->GetDoubleField(p, J.y)}; }

std::vector<XY> mapPoints(JNIEnv* env, jobjectArray array) {
    std::vector<XY> points;
    for (jsize i = 0, n = array ? env->GetArrayLength(array) : 0; i < n; i++) {
        jobject p = env->GetObjectArrayElement(array, i);
        points.push_back(mapPoint(env, p));
        env->DeleteLocalRef(p);
    }
    return points;
}

jobject newError(JNIEnv* env, int code, const std::string& message) {
    return env->NewObject(J.error, J.errorNew, code, jstr(env, message));
}

static std::mutex requestsLock;
static std::set<jlong> running, cancelled;
static jlong lastRequest = 0;

jlong startRequest(JNIEnv* env, jobject callback, std::function<std::string()> work,
                   std::function<jobject(JNIEnv*, const json&)> result, jmethodID onResult, jmethodID onError) {
    jobject target = env->NewGlobalRef(callback);
    jlong id;
    {
        std::lock_guard<std::mutex> lock(requestsLock);
        running.insert(id = ++lastRequest);
    }
    std::thread([=] {
        json answer = json::parse(work(), nullptr, false);
        JNIEnv* env;
        J.vm->AttachCurrentThread((void**) &env, nullptr);
        bool wasCancelled;
        {
            std::lock_guard<std::mutex> lock(requestsLock);
            running.erase(id);
            wasCancelled = cancelled.erase(id) > 0;
        }
        jobject value = nullptr, error = nullptr;
        if (wasCancelled)
            error = newError(env, ErrorCancelled, "Request was cancelled");
        else if (!answer.is_object())
            error = newError(env, ErrorAnswer, "The answer is not a JSON object");
        else if (answer.contains("error_code"))
            error = newError(env, answer.value("error_code", ErrorAnswer), answer.value("error", ""));
        else
            try {
                value = result(env, answer);
            } catch (const std::exception& e) {
                error = newError(env, ErrorAnswer, e.what());
            }
        if (error)
            env->CallVoidMethod(target, onError, error);
        else
            env->CallVoidMethod(target, onResult, value);
        if (env->ExceptionCheck())
            env->ExceptionDescribe();
        env->DeleteGlobalRef(target);
        J.vm->DetachCurrentThread();
    }).detach();
    return id;
}

void cancelRequest(jlong id) {
    std::lock_guard<std::mutex> lock(requestsLock);
    if (running.count(id))
        cancelled.insert(id);
}

std::string post(const std::string& path, const std::string& body) {
    const char* server = getenv("GLROUTE_SERVER");
    httplib::Client client(server && *server ? server : "http://127.0.0.1:8002");
    auto response = client.Post(path.c_str(), body, "application/json");
    if (!response)
        return json{{"error_code", ErrorNetwork}, {"error", httplib::to_string(response.error())}}.dump();
    return response->body;
}
