/*
 * Shows a splash screen while a background task checks the stored credentials with the web
 * service, saves the returned user locally and downloads data when the online check succeeds. The
 * task sets loginOK and connectionOK on its worker thread, publishes progress values for the bar
 * and label, and onPostExecute reads loginOK to open Login or Main before finishing this activity.
 * getInstance returns the instance stored in onCreate, which is set before the task starts.
 */
package cat.greensmartnet;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cat.greensmartnet.library.DatabaseHandler;
import cat.greensmartnet.library.UserFunctions;
import cat.greensmartnet.webservice.SC_WebService;
import cat.greensmartnet.webservice.User;

import org.json.JSONObject;

public class SplashScreen extends Activity{

	
	private JSONObject json;
	private JSONObject json_user;
	/**
	 * Holds the most recently created activity; it is overwritten on every onCreate.
	 */
	private static SplashScreen instance;
	private ViewSwitcher viewSwitcher;
	/**
	 * True when a verified or previously stored user exists; it decides between Main and Login in
	 * onPostExecute.
	 */
	private boolean loginOK=false;	
	/**
	 * True only when the server returned a response that was parsed as JSON, whether or not it
	 * accepted the user.
	 */
	private boolean connectionOK=false;
    public static SplashScreen getInstance()
    {
        return instance;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		new LoadViewTask().execute();
		
	}
	
	@Override
	public void onBackPressed() {
	    // Back is ignored while child 0, the splash layout, is displayed, so the check cannot be
	    // cancelled midway.
	    if(viewSwitcher.getDisplayedChild() != 0)
	        super.onBackPressed();
	    return;
	}
	
	private class LoadViewTask extends AsyncTask<Void, Integer, Void>
	{
		
        private ProgressBar pb_progressBar;
        private TextView tv_progress;
        
		// Before running code in separate thread
		@Override
		protected void onPreExecute()
		{
			// Create a new layout in which you place
			// the loading label
			viewSwitcher = new ViewSwitcher(SplashScreen.this);
			viewSwitcher.addView(ViewSwitcher.inflate(SplashScreen.this,
						R.layout.activity_splash_screen, null));
			
			tv_progress = (TextView) viewSwitcher.findViewById(R.id.tv_progress);
			pb_progressBar = (ProgressBar) viewSwitcher.findViewById(R.id.pb_progressbar);

			// With a maximum of 100, each published value is used directly as a percentage.
			pb_progressBar.setMax(100);
			// Set the layout as contentview
			SplashScreen.this.setContentView(viewSwitcher);
			
		}
		// The code to be executed in a background thread.
		@Override
		protected Void doInBackground(Void... params)
		{

			try
			{
	
					// wait() needs the task's own monitor, so the block holds it; wait is used
					// here only as a timed delay.
					synchronized (this)
					{	
						publishProgress(10);
						SC_WebService ws = new SC_WebService("www.greensmartnet.cat", null);

						String result =ws.CheckUser(AppSettings.get_user_email(SplashScreen.this), 
													AppSettings.get_user_password(SplashScreen.this), 
													false);

						publishProgress(20);
						try 
						{
							json = new JSONObject(result);
							 
							// check for login response
				            if (Integer.parseInt(json.getString(User.KEY_SUCCESS)) == 1) {
				                // user successfully logged in
				                // Store user details in SQLite Database
				                DatabaseHandler db = new DatabaseHandler(getApplicationContext());
				                JSONObject json_user = json.getJSONObject("user");
				                 
				                // logoutUser runs before addUser; if a user field is missing, the
				                // JSONException skips addUser and the catch decides loginOK.
				                UserFunctions logout = new UserFunctions();
				                logout.logoutUser(getApplicationContext());
				                db.addUser(json_user.getString(User.KEY_FIRSTNAME), json_user.getString(User.KEY_LASTNAME), 
				                		   json_user.getString(User.KEY_EMAIL), 
				                		   json_user.getString(User.KEY_USERNAME), 
				                		   json_user.getString(User.KEY_UID), 
				                		   json_user.getString(User.KEY_CREATED_AT));
				                loginOK = true;
				                connectionOK = true;
				            }
				            else
				            {
				            	// The server answered but rejected the user, so the stored email
				            	// and password are cleared and the next check starts with an empty
				            	// email.
				            	loginOK = false;
				                connectionOK = true;
				                
				                AppSettings.set_user_email("", SplashScreen.this);
					    		AppSettings.set_user_password("", SplashScreen.this);
				            }


						}
						 catch (Exception e)
						 {
							 	// Offline fallback: any non-empty stored email lets the user
							 	// continue to Main without an online check.
							 	loginOK = AppSettings.get_user_email(SplashScreen.this).compareTo("") != 0;
				                connectionOK = false;
						 }
						
		                publishProgress(30);
		                
		                // Download data only when the stored user was accepted online
		                if ((loginOK) & (connectionOK))
		                {
		                	AppSettings.DownloadData("","",SplashScreen.this);
		                }

	                	publishProgress(40);
		                
		                // After 500 ms, twelve 20 ms steps raise 40 to 100 (45, 50, ..., 100),
		                // about 740 ms in total; 100 is then published once more.
		                wait(500);
	                	int counter = 40;
		                while(counter < 100)
		                {
		                    wait(20);
		                    counter+=5;
		                    publishProgress(counter);
		                }
		     
		                publishProgress(100);
			
					}

			}
			catch (Exception e)
			{
		
				// Reached when CheckUser, DownloadData or a wait throws; the flags follow the
				// stored email, and the 5 s wait keeps the message on screen.
				try
				{
					synchronized (this)
					{
						if (AppSettings.get_user_email(SplashScreen.this).compareTo("") != 0)
					    {
							loginOK = true;
			                connectionOK = false;
					    }
						else
						{
							loginOK = false;
							connectionOK = false;
						}
						
						//Information-> It could not connect to internet for person following password, username, email or any other reason
						   publishProgress(-1);

				              wait(5000);
					}
				}
				catch (Exception ex)
				{
					// Used only if the handling above throws too; it repeats the flag choice and
					// reports code -2 instead of -1.
					synchronized (this)
					{
						if (AppSettings.get_user_email(SplashScreen.this).compareTo("") != 0)
					    {
							loginOK = true;
			                connectionOK = false;
					    }
						else
						{
							loginOK = false;
							connectionOK = false;
						}
						
						//Information-> it had an internal problem from the application
						   publishProgress(-2);
						   try
						   {
				              wait(5000);
						   }
						   catch (Exception ex2)
						   {
							   
						   }
					}
				}
			}
			
			return null;

		}

		// Update the progress
		@Override
		protected void onProgressUpdate(Integer... values)
		 {
		  
		  	// Negative codes select an error message but are still appended as a percentage; -1
		  	// leaves the bar unchanged. Cases 10 to 40 behave the same as default.
		  	switch (values[0])
		  	{
		  		case -1:
		  			tv_progress.setText("Internet connection problem ... "  + Integer.toString(values[0]) + "%");
		  			break;
		  		case -2:
		  			  tv_progress.setText("Internal problem ... " + Integer.toString(values[0]) + "%");
		  			  pb_progressBar.setProgress(values[0]);
		  			break;
		  		case 10:
		  			tv_progress.setText("Loading ... " + Integer.toString(values[0]) + "%");
		  			pb_progressBar.setProgress(values[0]);
		  			break;
		  		case 20:
		  			tv_progress.setText("Loading ... " + Integer.toString(values[0]) + "%");
		  			pb_progressBar.setProgress(values[0]);
		  			break;
		  		case 30:
		  			tv_progress.setText("Loading ... " + Integer.toString(values[0]) + "%");
		  			pb_progressBar.setProgress(values[0]);
		  			break;
		  		case 40:
		  			tv_progress.setText("Loading ... " + Integer.toString(values[0]) + "%");
		  			pb_progressBar.setProgress(values[0]);
		  			break;
		   	  	default:
		  			tv_progress.setText("Loading ... " + Integer.toString(values[0]) + "%");
		  			pb_progressBar.setProgress(values[0]);
		  			break;
		  	}
		  
		 }

		// after executing the code in the thread
		@Override
		public void onPostExecute(Void result)
		{
			
			// create the main layout of the app 
			// and set it as main content view
			viewSwitcher.addView(ViewSwitcher.inflate(SplashScreen.this, 
						R.layout.main, null));
			
			
			// finish() follows each start, so the splash screen is not kept in the back stack.
			if (loginOK == false)
			{
			
				 Intent myIntent = new Intent(SplashScreen.this, Login.class);
				 startActivityForResult(myIntent, 0);
				 finish();
			}
			else
			{
		        
				 Intent myIntent = new Intent(SplashScreen.this, Main.class);
				 startActivityForResult(myIntent, 0);
				 finish();
			}


		}

	}
}
