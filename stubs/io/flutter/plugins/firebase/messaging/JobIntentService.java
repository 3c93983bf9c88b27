// Stand-in for FlutterFire messaging's JobIntentService: the service whose processor hands each queued work intent to c(Intent).
package io.flutter.plugins.firebase.messaging;

import android.app.Service;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

public abstract class JobIntentService extends Service {
    // JobServiceEngineImpl: work dequeued from the job parameters while the job runs (API 26+).
    public static final class Engine {
        public final Object lock = new Object();
        public JobParameters params;
        public final Service owner;

        public Engine(Service owner) {
            this.owner = owner;
        }
    }

    public Engine a;
    // Compat work queue, used when there is no job engine.
    public final ArrayList<Object> e = new ArrayList<>();
    // True while a processor is draining the work.
    public boolean processing;

    // onHandleWork
    public abstract void c(Intent intent);

    // processorFinished
    public void d() {
        processing = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Always null here; the real service returns its job engine's binder when that engine
        // exists.
        return null;
    }
}
