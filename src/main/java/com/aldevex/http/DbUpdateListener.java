package com.aldevex.http;

// DbUpdateListener - implemented by classes that need to be notified of progress toward database update
public interface DbUpdateListener {
    public void onStarted();

    /**
     * Receives each change of PropertyDbUpdateWebService.UpdateStatus during an update.
     */
    public void onStatusChanged(PropertyDbUpdateWebService.UpdateStatus status);

    /**
     * desc labels the current step and progressRatio is the fraction reported with it.
     */
    public void onProgress(String desc, double progressRatio);

    public void onError(Exception ex);
}
