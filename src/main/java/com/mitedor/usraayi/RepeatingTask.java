package com.mitedor.usraayi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a job on the main thread every intervalMillis while running is set. The owner posts
 * runnable to start it and removes it to stop.
 */
public class RepeatingTask
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The delay runs from the end of one job to the start of the next.
     */
    public final long intervalMillis = 500;
    public boolean running;
    public final Runnable runnable;

    public RepeatingTask(final Runnable job)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                job.run();
                // Clearing running, even inside the job, stops the loop after this run.
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
