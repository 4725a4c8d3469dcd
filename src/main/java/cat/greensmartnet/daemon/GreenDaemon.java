/*
 * Background service that polls the web service for new notifications and shows them as a system
 * notification. Creating the service arms the repeating alarm, and each alarm delivery reaches
 * onStartCommand, which sends an asynchronous get_notifications request with the stored email,
 * password and last update marker. The reply returns through the SC_Listener callback
 * GetNotifications, which builds the notification text and stores the newest update marker so the
 * next poll sends it.
 */
package cat.greensmartnet.daemon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import cat.greensmartnet.AppSettings;
import cat.greensmartnet.Main;
import cat.greensmartnet.R;
import cat.greensmartnet.webservice.Finca;
import cat.greensmartnet.webservice.Notificacio;
import cat.greensmartnet.webservice.SC_WebService;
import cat.greensmartnet.webservice.WebMenu;

import java.util.ArrayList;

import org.json.JSONObject;

public class GreenDaemon extends Service implements SC_WebService.SC_Listener
{

	/**
	 * Progress marker shared with SC_WebService: each step of a poll overwrites it, and the error
	 * toast appends it, so "4.3" means the email parameter was added and adding the password had
	 * not finished.
	 */
	public static String onStartCommand_ind= "0";
	Alarm alarm = new Alarm();
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		start_daemon();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		stop_daemon();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		onStartCommand_ind = "0";
	    try
	    {
	    	onStartCommand_ind = "1";
	    	SC_WebService ws = new SC_WebService("www.farmservice.example", this);
	    	onStartCommand_ind = "2";
	    	// Passing true runs the request on an AsyncTask, so this returns at once and the
	    	// result arrives later in GetNotifications; START_STICKY asks the system to recreate
	    	// the service if it is killed.
	    	ws.GetNotifications(AppSettings.get_user_email(GreenDaemon.this), 
	   		   				AppSettings.get_user_password(GreenDaemon.this), AppSettings.get_data_act(GreenDaemon.this), true);
	    	onStartCommand_ind = "3";
	    }
	    catch(Exception ex)
	    {
	    	Toast.makeText(getApplicationContext(), ex.getMessage() + " " + onStartCommand_ind,
				       Toast.LENGTH_LONG).show();
	    }
		return START_STICKY;
	}
    
    public void onStart(Context context, Intent intent, int startId)
    {
    	// Re-arms the alarm with the caller's context; the same PendingIntent is reused, so this
    	// replaces the schedule rather than adding one.
    	alarm.SetAlarm(context);
    }
	
	public void start_daemon()
	{
		 try
		 {
			alarm.SetAlarm(GreenDaemon.this);
		 }
		 catch(Exception ex)
		 {
			 
		 }
	}
	
	public void stop_daemon()
	{
		try
		{
			Toast.makeText(getApplicationContext(), "Green Service Stop", Toast.LENGTH_LONG).show();
		}
		 catch(Exception ex)
		 {
			 
		 }		
	}
	
    /**
     * Only the notification request is issued by this service, so the other callbacks ignore their
     * results.
     */
    @Override
	public void GetFinques(ArrayList<Finca> finques)
	{
		
	}

	@Override
	public void CheckUser(boolean result, boolean ConnectionError)
	{
		
	}

	@Override
	public void GetError(String error)
	{
		
	}

	@Override
	public void GetSU(JSONObject su)
	{
		
	}

	@Override
	public void GetImages(JSONObject imagens)
	{
		
	}

	@Override
	public void SetItemXat(JSONObject sortidaitemxat)
	{
		
	}

	@Override
	public void GetNotifications(ArrayList<Notificacio> notif)
	{
		try
		{
			
				if (notif.size()> 0)
				{

					StringBuilder builder = new StringBuilder();
					// At most the first five entries go into the text: with seven items indices 5
					// and 6 are dropped, and with two the loop still runs five times but only 0
					// and 1 pass the size check. Entries whose idg is exactly empty are skipped,
					// while a null idg is still appended.
					for(int i=0;i<5;i++)
					{
						if (i<notif.size())
						{
							Notificacio c = notif.get(i);
			    		  
			    		  if (!"".equals(c.idg))
			    		  {
			    			  builder.append(c.nota).append("\n");
			    		  }
						}
					}
					// The first entry's dataact becomes the stored marker sent on the next poll,
					// even if every entry was left out of the text.
					AppSettings.set_data_act(notif.get(0).dataact, GreenDaemon.this);
					
					try
					{
						AppSettings.CreateNotification(this.getApplicationContext(),
						getString(R.string.title_activity_splash_screen), builder.toString(), "xat",notif.get(0).idf,notif.get(0).idg, notif.get(0).dataact);
					}
					catch(Exception ex1)
					{
						try
						{
							// Fallback when the application context fails: retries with a newly
							// constructed Main as the context, and only a second failure shows a
							// toast.
							Main m = new Main();
							AppSettings.CreateNotification(m, getString(R.string.title_activity_splash_screen),
									builder.toString(), "xat",notif.get(0).idf,notif.get(0).idg, notif.get(0).dataact);
						}
						catch(Exception ex2)
						{
		    				Toast.makeText(getApplicationContext(), ex2.getMessage(),
	     				       Toast.LENGTH_LONG).show();		
						}
					}					
				}
			}
			catch(Exception ex)
			{
				// Also catches a null list, which Notificacio.Parse returns on a parse failure,
				// since size() then throws.
				Toast.makeText(getApplicationContext(), ex.getMessage(),
					       Toast.LENGTH_LONG).show();	
			}
	}
	
	
	@Override
	public void GetMenu(ArrayList<WebMenu> menu)
	{
		
	}
	
	private void ejecutarTarea ()
	{
	                Main.me.runOnUiThread(new Runnable () 
	                {
	                    public void run() 
	                    {
	                    }
	                });
	}
}
