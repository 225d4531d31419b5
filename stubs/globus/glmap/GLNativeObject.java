// Stand-in for the map package's GLNativeObject: it only keeps the native handle that the C++ reads back.
package globus.glmap;

public abstract class GLNativeObject {
    protected final long handle;

    protected GLNativeObject(long handle) {
        this.handle = handle;
    }

    protected abstract long getDisposeFunction();
}
