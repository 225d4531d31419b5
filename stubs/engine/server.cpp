// Stand-in for the online routing server: answers POST /route and POST /height on loopback with
// the routing engine stand-in. Usage: glroute-server <data folder> <port>
#include "engine.h"
#include <httplib.h>

int main(int argc, char** argv) {
    if (argc < 3) {
        fprintf(stderr, "usage: %s <data folder> <port>\n", argv[0]);
        return 2;
    }
    std::string folder = argv[1];
    httplib::Server server;
    for (std::string action : {"route", "height"})
        server.Post("/" + action, [=](const httplib::Request& request, httplib::Response& response) {
            std::string answer = engineAction(folder, action, request.body);
            if (answer.find("\"error_code\"") != std::string::npos)
                response.status = 400;
            response.set_content(answer, "application/json");
        });
    return server.listen("127.0.0.1", atoi(argv[2])) ? 0 : 1;
}
