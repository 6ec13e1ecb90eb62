// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the search executor, one for the process (a()), its pool b of daemon threads.
package c.a.a.c.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class f {
    public static f instance;
    public ExecutorService b;

    public static synchronized f a() {
        if (instance == null) {
            instance = new f();
            instance.b = Executors.newFixedThreadPool(2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "map-search");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return instance;
    }
}
