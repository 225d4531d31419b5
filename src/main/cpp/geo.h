#pragma once
#include <cmath>
#include <stdexcept>
#include <string>
#include <vector>

struct Geo { double lat, lon; };
struct XY { double x, y; };

const double mercatorRadius = 6378137, earthRadius = 6371000, degree = M_PI / 180;

inline XY toMap(Geo g) {
    return {mercatorRadius * g.lon * degree, mercatorRadius * std::log(std::tan(M_PI / 4 + g.lat * degree / 2))};
}

inline Geo toGeo(XY p) {
    return {(2 * std::atan(std::exp(p.y / mercatorRadius)) - M_PI / 2) / degree, p.x / mercatorRadius / degree};
}

inline double distance(Geo a, Geo b) {
    double dLat = (b.lat - a.lat) * degree, dLon = (b.lon - a.lon) * degree;
    double h = std::sin(dLat / 2) * std::sin(dLat / 2) +
               std::cos(a.lat * degree) * std::cos(b.lat * degree) * std::sin(dLon / 2) * std::sin(dLon / 2);
    return 2 * earthRadius * std::asin(std::sqrt(std::min(1.0, h)));
}

inline double bearing(Geo a, Geo b) {
    double dLon = (b.lon - a.lon) * degree;
    double y = std::sin(dLon) * std::cos(b.lat * degree);
    double x = std::cos(a.lat * degree) * std::sin(b.lat * degree) -
               std::sin(a.lat * degree) * std::cos(b.lat * degree) * std::cos(dLon);
    return std::fmod(std::atan2(y, x) / degree + 360, 360);
}

// Signed angle from one bearing to another, in (-180, 180].
inline double turnAngle(double from, double to) {
    double d = std::fmod(to - from + 540, 360) - 180;
    return d == -180 ? 180 : d;
}

// Encoded polylines with 6 decimal digits.
inline std::string encodePolyline(const std::vector<Geo>& points) {
    std::string s;
    long long lastLat = 0, lastLon = 0;
    auto put = [&s](long long v) {
        v = v < 0 ? ~(v * 2) : v * 2;
        for (; v >= 0x20; v >>= 5)
            s += char((0x20 | (v & 0x1f)) + 63);
        s += char(v + 63);
    };
    for (Geo g : points) {
        long long lat = std::llround(g.lat * 1e6), lon = std::llround(g.lon * 1e6);
        put(lat - lastLat);
        put(lon - lastLon);
        lastLat = lat;
        lastLon = lon;
    }
    return s;
}

inline std::vector<Geo> decodePolyline(const std::string& s) {
    std::vector<Geo> points;
    size_t i = 0;
    auto next = [&]() {
        long long v = 0;
        int shift = 0, b;
        do {
            if (i >= s.size())
                throw std::invalid_argument("bad polyline");
            b = s[i++] - 63;
            v |= (long long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return (v & 1) ? ~(v >> 1) : (v >> 1);
    };
    long long lat = 0, lon = 0;
    while (i < s.size()) {
        lat += next();
        lon += next();
        points.push_back({lat / 1e6, lon / 1e6});
    }
    return points;
}
