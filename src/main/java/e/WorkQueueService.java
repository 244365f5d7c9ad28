package e;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Service base that hands each enqueued intent to onHandleIntent on a worker thread, one at a time.
 */
public abstract class WorkQueueService extends IntentService {
    public WorkQueueService() {
        super("WorkQueueService");
    }

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setComponent(new ComponentName(context, cls)));
    }
}
