/*
 * Posts a ChatMessageEvent through EventBusHelper every 30 seconds from a single-thread scheduled
 * executor, and once more whenever requestRefresh is called. start schedules the repeating task
 * with a 30-second first delay, stop cancels it and shuts the executor down, and a later start
 * builds a fresh executor because the old one reports being shut down.
 */
package com.aldevex.chat;

import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.events.EventBusHelper;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RefreshScheduler implements Runnable
{

    private static RefreshScheduler instance;
    private ScheduledExecutorService executor;
    private Future<?> future;

    public static RefreshScheduler getInstance()
    {
        if(RefreshScheduler.instance == null)
            RefreshScheduler.instance = new RefreshScheduler();

        return RefreshScheduler.instance;
    }

    private RefreshScheduler()
    {

    }

    private void postRefreshEvent(boolean aBottomList)
    {
        EventBusHelper.postEvent(new ChatMessageEvent(false, true, aBottomList));
    }


    private void scheduleRefresh(int aInitialInterval)
    {
        if(executor == null || executor.isShutdown())
            executor = new ScheduledThreadPoolExecutor(1);

        // scheduleWithFixedDelay waits 30 seconds after each run finishes, so a slow run pushes
        // later ones back.
        future = executor.scheduleWithFixedDelay(this, aInitialInterval, 30, TimeUnit.SECONDS);
    }

    public void requestRefresh(boolean aScrollListDown)
    {
        postRefreshEvent(aScrollListDown);
    }

    public void start()
    {
        scheduleRefresh(30);
    }

    public void stop()
    {
        if(future != null)
            future.cancel(true);

        if(executor != null)
            executor.shutdownNow();
    }

    @Override
    public void run()
    {
        // A run that happens before future is assigned, or after it is cancelled, posts nothing.
        if(future != null)
        {
            if(!future.isCancelled())
            {
                postRefreshEvent(true);
            }
        }
    }
}
