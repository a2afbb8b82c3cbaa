/*
 * Turns a millisecond count into clock text; the private constructor leaves only the static method
 * for use.
 */
package com.dalvito.simonandgarfunkel;

import java.util.Locale;

public final class TimeFormatter
{
    private TimeFormatter()
    {
    }
    
    // m:ss, or h:mm:ss from an hour on
    static String format(int ms)
    {
        // Truncated to whole seconds: 3,725,999 ms gives 3725 s, shown as 1:02:05.
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
