package com.aldevex.tasks;

import android.os.AsyncTask;
import timber.log.Timber;

public class TaskUtils {
    // Returns whether the task is pending or running; when cancel is set and it is,
    // cancels it and returns the result of the cancellation instead.
    public static boolean cancelTask(final AsyncTask task, boolean cancel) {
        // A null task counts as inactive. Finished tasks are inactive too, so they are never
        // cancelled.
        boolean isActive = task != null &&
                (task.getStatus() == AsyncTask.Status.RUNNING ||
                        task.getStatus() == AsyncTask.Status.PENDING);

        if (cancel && isActive) {
            Timber.d("Cancelling task: " + task.getClass().getSimpleName());
            // Cancels with interruption. The result is what cancel reports, which can be false if
            // the task completed first.
            return task.cancel(true);
        } else {
            Timber.d((task != null ? task.getClass().getSimpleName() : "Task") +
                " is running? " + isActive);
            return isActive;
        }
    }
}
