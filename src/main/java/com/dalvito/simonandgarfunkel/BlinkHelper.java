package com.dalvito.simonandgarfunkel;

import android.os.Handler;
import android.os.Looper;

// Runs an action every interval ms while running (the screen starts it by posting runnable and
// stops it by removing it)
final class BlinkHelper
{
    /**
     * Tied to the main looper, so the action always runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    int interval = 500;
    boolean running;
    
    BlinkHelper(final Runnable action)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                
                // Clearing running ends the loop after the current run, since only this run posts
                // the next one.
                if (running)
                {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
