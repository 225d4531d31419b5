// Stand-in for the map package's start-up: it keeps the offline data folder and starts glroute.
package globus.glmap;

import android.content.Context;

import java.lang.reflect.Method;

public class GLMapManager {
    static String storagePath;

    public static void initialize(Context context, String storagePath) {
        GLMapManager.storagePath = storagePath != null ? storagePath : context.getFilesDir().getAbsolutePath();
        try {
            Method start = Class.forName("globus.glroute.GLRoute").getDeclaredMethod("initializeModule", Context.class);
            start.setAccessible(true);
            start.invoke(null, context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
