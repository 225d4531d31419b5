// Stand-in for the routing engine behind glroute: straight-line routes between the request's
// locations, and heights from DEM tiles. It answers one action with JSON, or with {"error_code":n,"error":"..."}.
#pragma once
#include <string>

std::string engineAction(const std::string& folder, const std::string& action, const std::string& request);
