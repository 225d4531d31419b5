OUT ?= target/native
JDK ?= $(shell dirname $$(dirname $$(readlink -f $$(which javac))))
CXXFLAGS += -std=c++17 -O1 -fPIC -Wall -I$(JDK)/include -I$(JDK)/include/linux -Isrc/main/cpp -Istubs/engine
LIBS = -lcpp-httplib -pthread
HEADERS = $(wildcard src/main/cpp/*.h stubs/engine/*.h)
LIB_OBJECTS = $(patsubst %.cpp,$(OUT)/obj/%.o,$(wildcard src/main/cpp/*.cpp) stubs/engine/engine.cpp)

all: $(OUT)/libglroute.so $(OUT)/glroute-server

$(OUT)/obj/%.o: %.cpp $(HEADERS)
	mkdir -p $(dir $@)
	$(CXX) $(CXXFLAGS) -c -o $@ $<

$(OUT)/libglroute.so: $(LIB_OBJECTS)
	$(CXX) -shared -o $@ $^ $(LIBS)

$(OUT)/glroute-server: $(OUT)/obj/stubs/engine/server.o $(OUT)/obj/stubs/engine/engine.o
	$(CXX) -o $@ $^ $(LIBS)
