/*
 * Replacement for androidx.lifecycle's ProcessLifecycleOwner, whose AAR Maven can't put on the
 * class path; written for this app's callers.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The lifecycle of the whole process: ON_START when its first activity starts, ON_STOP when its
 * last started activity stops.
 */
public class ProcessLifecycleOwner implements LifecycleOwner {
    private static ProcessLifecycleOwner owner;
    private final Application application;
    private final ProcessLifecycle lifecycle = new ProcessLifecycle();
    private int startedActivities = 0;

    /** The owner of the running application (a host such as Robolectric may start several in turn). */
    public static synchronized LifecycleOwner get() {
        // Unlike the library's single process-wide owner, a new one is made whenever the current
        // application changes.
        if (owner == null || owner.application != ActivityThread.currentApplication())
            owner = new ProcessLifecycleOwner(ActivityThread.currentApplication());
        return owner;
    }

    private ProcessLifecycleOwner(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                // Only ON_START and ON_STOP are sent; the library also sends ON_RESUME and
                // ON_PAUSE, and delays ON_STOP.
                if (startedActivities++ == 0)
                    lifecycle.send(Lifecycle.Event.ON_START);
            }
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0)
                    lifecycle.send(Lifecycle.Event.ON_STOP);
            }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private class ProcessLifecycle extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new LinkedHashMap<>();
        private State state = State.CREATED;

        @Override
        public void addObserver(LifecycleObserver observer) {
            // A new observer gets no catch-up events, unlike the library's LifecycleRegistry.
            observers.put(observer, Lifecycling.lifecycleEventObserver(observer));
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void send(Event event) {
            state = event.getTargetState();
            for (LifecycleEventObserver observer : observers.values())
                observer.onStateChanged(ProcessLifecycleOwner.this, event);
        }
    }
}
