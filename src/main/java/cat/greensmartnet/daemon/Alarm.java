/*
 * Schedules, cancels and handles a repeating wake-up alarm that starts the GreenDaemon service.
 * SetAlarm and CancelAlarm build the same service PendingIntent, so cancel finds the alarm that
 * set registered. When this receiver is triggered, onReceive holds a partial wake lock only while
 * it asks for the service to start.
 */
package cat.greensmartnet.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.Calendar;

public  class Alarm extends BroadcastReceiver
{   
    @Override 
    public void onReceive(Context context, Intent intent) 
    {    	
	     // Declared outside the try so that finally can release it; it stays null if getting the
	     // power service or creating the lock throws.
	     PowerManager.WakeLock wl=null;
	     try
	     {
	        PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
	        wl.acquire();
	        
	        Intent servicio = new Intent(context, GreenDaemon.class);
	        context.startService(servicio);
	
	     } 
	     catch(Exception e)
	     {}
	     finally
	     {
	        if (wl!=null)
	        	wl.release();
	     }
     }
    
    public void SetAlarm(Context context)
    {
    	try
    	{
	     Calendar cal = Calendar.getInstance();
	  	  
         AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
         Intent i = new Intent(context, GreenDaemon.class);
         PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		 // Repeat period in milliseconds, 120000 ms being two minutes; with the first run 15 s
		 // after now, a call at time t fires at t+15 s, t+135 s, t+255 s and so on.
		 int interval = 120000;
         cal.add(Calendar.SECOND, 15);		
  	     // RTC_WAKEUP wakes the device at wall-clock times; calling this again with an equal
  	     // PendingIntent replaces the existing schedule instead of adding a second one.
  	     am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),interval,pi);
    	}
    	catch(Exception ex)
    	{
     	  
     	  Toast.makeText(context,ex.getMessage(),
      		       Toast.LENGTH_LONG).show();    		
    	}
    }
    
    public void CancelAlarm(Context context)
    {
    	try
    	{
	        Intent intent = new Intent(context, GreenDaemon.class);
	        // Must match the service PendingIntent created in SetAlarm
	        PendingIntent sender = PendingIntent.getService(context, 0, intent, 0);
	        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(sender);
    	}
    	catch(Exception ex)
    	{}
    }
    
    
}
