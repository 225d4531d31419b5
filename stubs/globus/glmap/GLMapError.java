// Stand-in for the map package's GLMapError: an error code and its message.
package globus.glmap;

public class GLMapError {
    public final int code;
    public final String message;

    public GLMapError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "GLMapError " + code + ": " + message;
    }
}
