/*
 * Builds and shows a dialog that the user can close only with its button. For each level of a
 * shuttle run it lists the speed, the number of laps, the time those laps take, the cumulative
 * time and the cumulative distance. Speeds start at the given start speed and rise by 500 per
 * level. Lap counts come from BeepTestActivity.calc_level_runs, called with a 60 second minimum
 * per level and the caller's do_maths flag.
 */
package rudy.android.beep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Locale;

public class showLevelInfo extends Activity {
    private static final String TAG = "show:levelinfo";
    private final Context myContext;
    private final int myShuttleDistance;
    private final int myNoOfLevels;
    private final int myStartSpeed;
    /**
     * Passed to calc_level_runs as the minimum level duration in milliseconds.
     */
    private final int MIN_MSECS_EACH_LEVEL = 60000; //  Each level at least this by default
    
    /**
     * startspeed is divided by 1000 for the km/h column, so it is in metres per hour; shuttledist
     * is in metres.
     */
    public showLevelInfo(Context context, int shuttledist, int nolevels, int startspeed)  {
        myContext = context;
        myShuttleDistance = shuttledist;
        myNoOfLevels = nolevels;
        myStartSpeed = startspeed;
    }
    
    @SuppressLint("DefaultLocale") 
    public void dialogShowNumbers(Boolean do_maths) {
        AlertDialog.Builder adb = new AlertDialog.Builder(myContext, ProgressDialog.THEME_HOLO_LIGHT);

        // The back key and touches outside the dialog do not dismiss it, which leaves the Close
        // button as the only way out.
        adb.setCancelable(false);
        adb.setTitle("Table of Numbers");
        String myStr ;
        int myLaps ;
        int myMins, myDist = 0;
        float myTimeSoFar = 0; // time in SECONDS
        float myLapsTime ;  // time in SECONDS
        
        // Row 0 is the header and row i+1 holds level i+1, so zero levels give just the header.
        String [] items = new String[myNoOfLevels+1];
        items[0] = String.format(Locale.US,"%3s", "Lvl") + 
                                    String.format(Locale.US,"%6s", "Km/h") + 
                                    String.format(Locale.US,"%6s", "Laps") + 
                                    String.format(Locale.US,"%8s", "Secs") + 
                                    String.format(Locale.US,"%9s", "Cum.") + 
                                    String.format(Locale.US,"%8s", "m");
   
        for (int i = 0; i < myNoOfLevels; i++) {
                myStr = "";
                myLaps = (int) BeepTestActivity.calc_level_runs( 
                        myStartSpeed + (i * 500), // speed in mm/hr
                        myShuttleDistance, // metres
                        MIN_MSECS_EACH_LEVEL, // minimum time for each level
                        do_maths);
                // correct for the lap times in SECONDS ...
                myLapsTime = (float) (myShuttleDistance * myLaps * 3600) / (myStartSpeed + (i * 500)) ;
                // The lap time above is distance divided by speed, converted to seconds. With 20 m
                // shuttles and 7 laps at 8000 m/h it is 20*7*3600/8000 = 63 s, which is added here
                // to the running total.
                myTimeSoFar += myLapsTime;
                // The cast applies to myTimeSoFar before the division by 60, so this gives whole
                // minutes. For example, 63 s gives 1, and the seconds field below prints 03.
                myMins = (int) myTimeSoFar/60;
                myDist += (myShuttleDistance * myLaps);
                myStr = myStr + String.format(Locale.US,"%1$3s", i+1);
                myStr = myStr + String.format(Locale.US,"%8.1f", ((float) (myStartSpeed + (i * 500)) / 1000) );  // km/hr
                myStr = myStr + String.format(Locale.US,"%1$9s", myLaps);
                myStr = myStr + String.format(Locale.US,"%11.1f", myLapsTime);  // Laps  
                myStr = myStr + String.format(Locale.US,"%1$6s", myMins) + ":"; // minutes so far
                myStr = myStr + String.format(Locale.US,"%02d", (int) (myTimeSoFar - (myMins * 60) ));  // Secs so far
                myStr = myStr + String.format(Locale.US,"%1$8s", myDist);  // Dist so far
                items[i+1] = myStr;
        } 

        adb.setItems(items, null);
        
        adb.setPositiveButton("Close",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Close it; data not required
                                dialog.dismiss();
                                return;
                        }
                });
                adb.create().show();
    }
}
