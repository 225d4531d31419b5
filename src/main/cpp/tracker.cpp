#include "glroute.h"
#include <algorithm>

struct Tracker {
    std::vector<RoutePtr> routes;
    int current, target = 0;
    double progress = 0, fromRoute = 0, bearing = NAN;
    const Route& route() const { return *routes[current]; }
};

static Tracker& tracker(JNIEnv* env, jobject self) { return handle<Tracker>(env, self); }

static int segment(const Route& r, double index) { return std::clamp((int) index, 0, (int) r.shape.size() - 2); }

static Geo at(const Route& r, double index) {
    int i = segment(r, index);
    double f = index - i;
    return {r.shape[i].lat + (r.shape[i + 1].lat - r.shape[i].lat) * f, r.shape[i].lon + (r.shape[i + 1].lon - r.shape[i].lon) * f};
}

static double metresAt(const Route& r, double index) {
    int i = segment(r, index);
    return r.metres[i] + (index - i) * (r.metres[i + 1] - r.metres[i]);
}

// The point of the shape between the indexes from and to that is nearest to p: its distance, and its index.
static double nearest(const Route& r, Geo p, double from, double to, double& index) {
    double best = INFINITY, k = std::cos(p.lat * degree);
    for (int i = segment(r, from); i + 1 < (int) r.shape.size() && i <= to; i++) {
        Geo a = r.shape[i], b = r.shape[i + 1];
        double ax = (a.lon - p.lon) * k, ay = a.lat - p.lat, bx = (b.lon - a.lon) * k, by = b.lat - a.lat;
        double length = bx * bx + by * by, t = length > 0 ? -(ax * bx + ay * by) / length : 0;
        double candidate = std::clamp(i + std::clamp(t, 0.0, 1.0), from, to), d = distance(p, at(r, candidate));
        if (d < best) {
            best = d;
            index = candidate;
        }
    }
    return best;
}

static int nextManeuver(const Tracker& t) {
    const auto& m = t.route().maneuvers;
    for (size_t i = 0; i < m.size(); i++)
        if (m[i].begin > t.progress)
            return i;
    return -1;
}

JF(jlong, GLRouteTracker, create)(JNIEnv* env, jclass, jobjectArray routes, jint initial) {
    Tracker* t = new Tracker{{}, initial};
    for (jsize i = 0, n = env->GetArrayLength(routes); i < n; i++) {
        jobject r = env->GetObjectArrayElement(routes, i);
        t->routes.push_back(handle<RoutePtr>(env, r));
        env->DeleteLocalRef(r);
    }
    return reinterpret_cast<jlong>(t);
}

JF(jlong, GLRouteTracker, getDisposeFunction)(JNIEnv*, jobject) { return disposer<Tracker>(); }

JF(jobject, GLRouteTracker, updateLocation)(JNIEnv* env, jobject self, jobject cache, jdouble lat, jdouble lon, jfloat bearing) {
    Tracker& t = tracker(env, self);
    const Route& r = t.route();
    t.fromRoute = nearest(r, {lat, lon}, t.progress, r.shape.size() - 1, t.progress);
    t.bearing = bearing;
    while (t.target + 1 < (int) r.targets.size() && r.targets[t.target] <= t.progress)
        t.target++;
    int next = nextManeuver(t);
    if (cache && next >= 0) {
        const ManeuverRef& m = handle<ManeuverRef>(env, cache);
        if (m.route == t.routes[t.current] && m.index == next)
            return cache;
    }
    return newManeuver(env, t.routes[t.current], next);
}

JF(jdouble, GLRouteTracker, getDistanceToLastPoint)(JNIEnv* env, jobject self) {
    const Tracker& t = tracker(env, self);
    return t.route().metres.back() - metresAt(t.route(), t.progress);
}

JF(jdouble, GLRouteTracker, getDistanceToNextManeuver)(JNIEnv* env, jobject self) {
    const Tracker& t = tracker(env, self);
    int next = nextManeuver(t);
    if (next < 0)
        return Java_globus_glroute_GLRouteTracker_getDistanceToLastPoint(env, self);
    return metresAt(t.route(), t.route().maneuvers[next].begin) - metresAt(t.route(), t.progress);
}

JF(jboolean, GLRouteTracker, isOnRoute)(JNIEnv* env, jobject self) { return tracker(env, self).fromRoute <= 50; }

JF(jdouble, GLRouteTracker, getRemainingDistance)(JNIEnv* env, jobject self) {
    return Java_globus_glroute_GLRouteTracker_getDistanceToLastPoint(env, self) +
           (Java_globus_glroute_GLRouteTracker_isOnRoute(env, self) ? 0 : tracker(env, self).fromRoute);
}

JF(jdouble, GLRouteTracker, getDistanceFromRoute)(JNIEnv* env, jobject self) { return tracker(env, self).fromRoute; }

JF(jdouble, GLRouteTracker, getRemainingDuration)(JNIEnv* env, jobject self) {
    const Tracker& t = tracker(env, self);
    const Route& r = t.route();
    double time = 0;
    for (const Maneuver& m : r.maneuvers) {
        if (m.begin > t.progress) {
            time += m.time;
        } else if (m.end > t.progress) {
            double begin = metresAt(r, m.begin), end = metresAt(r, m.end);
            time += end > begin ? (end - metresAt(r, t.progress)) / (end - begin) * m.time : 0;
        }
    }
    return time;
}

JF(jdouble, GLRouteTracker, getBearingAngleOnRoute)(JNIEnv* env, jobject self) {
    const Tracker& t = tracker(env, self);
    int i = segment(t.route(), t.progress);
    return std::isnan(t.bearing) ? NAN : turnAngle(t.bearing, bearing(t.route().shape[i], t.route().shape[i + 1]));
}

JF(jobject, GLRouteTracker, getLocationOnRoute)(JNIEnv* env, jobject self) {
    const Tracker& t = tracker(env, self);
    return newMapPoint(env, toMap(at(t.route(), t.progress)));
}

JF(jdouble, GLRouteTracker, getProgressIndex)(JNIEnv* env, jobject self) { return tracker(env, self).progress; }

JF(jint, GLRouteTracker, getCurrentTargetPointIndex)(JNIEnv* env, jobject self) { return tracker(env, self).target; }

JF(void, GLRouteTracker, setCurrentTargetPointIndex)(JNIEnv* env, jobject self, jint index) {
    tracker(env, self).target = index;
}

JF(void, GLRouteTracker, setCurrentRoute)(JNIEnv* env, jobject self, jint index) {
    Tracker& t = tracker(env, self);
    if (index >= 0 && index < (int) t.routes.size() && index != t.current) {
        t.current = index;
        t.progress = 0;
        t.target = 0;
    }
}

JF(jint, GLRouteTracker, getCurrentRoute)(JNIEnv* env, jobject self) { return tracker(env, self).current; }

JF(jboolean, GLRouteTracker, didPassPoint)(JNIEnv* env, jobject self, jobject point, jdouble diameter) {
    const Tracker& t = tracker(env, self);
    double index;
    Geo p{env->GetDoubleField(point, J.geoLat), env->GetDoubleField(point, J.geoLon)};
    return nearest(t.route(), p, 0, t.progress, index) <= diameter / 2;
}

JF(jboolean, GLRouteTracker, didPassRoute)(JNIEnv* env, jobject self, jint index) {
    const Tracker& t = tracker(env, self);
    if (index < 0 || index >= (int) t.routes.size() || index == t.current)
        return false;
    const std::vector<Geo>&a = t.route().shape, &b = t.routes[index]->shape;
    size_t shared = 0;
    while (shared < a.size() && shared < b.size() && distance(a[shared], b[shared]) < 0.5)
        shared++;
    return shared > 0 && t.progress > shared - 1;
}

JF(jobject, GLRouteTracker, bboxForSegment)(JNIEnv* env, jobject self, jobject box, jdouble length) {
    const Tracker& t = tracker(env, self);
    const Route& r = t.route();
    double end = metresAt(r, t.progress) + length;
    std::vector<Geo> points{at(r, t.progress)};
    for (size_t i = segment(r, t.progress) + 1; i < r.shape.size(); i++) {
        if (r.metres[i] >= end) {
            points.push_back(at(r, i - 1 + (end - r.metres[i - 1]) / (r.metres[i] - r.metres[i - 1])));
            break;
        }
        points.push_back(r.shape[i]);
    }
    XY min = toMap(points[0]), max = min;
    for (Geo g : points) {
        XY p = toMap(g);
        min = {std::min(min.x, p.x), std::min(min.y, p.y)};
        max = {std::max(max.x, p.x), std::max(max.y, p.y)};
    }
    env->SetDoubleField(box, J.boxMinX, min.x);
    env->SetDoubleField(box, J.boxMinY, min.y);
    env->SetDoubleField(box, J.boxMaxX, max.x);
    env->SetDoubleField(box, J.boxMaxY, max.y);
    return box;
}
