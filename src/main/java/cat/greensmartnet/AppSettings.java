/*
 * Persists the user's email, password, update string, menu JSON and finques JSON in one private
 * SharedPreferences file, and parses the stored JSON back into WebMenu and Finca lists.
 * DownloadData fetches the menu and finques from the web service with given or stored credentials
 * and saves each through its setter, so later get_menu_array and get_finques calls read what it
 * stored. The finques accessors take their context from SplashScreen.getInstance() instead of a
 * parameter, so that instance must exist when they run. Two notification builders post a
 * notification that opens Main with the action, ids and update string as extras.
 */
package cat.greensmartnet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cat.greensmartnet.daemon.GreenDaemon;
import cat.greensmartnet.webservice.Finca;
import cat.greensmartnet.webservice.SC_WebService;
import cat.greensmartnet.webservice.WebMenu;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sharing preferences usage.
 *
 */
public class AppSettings {
    public static boolean is_up;

	/**
	 * All keys below share the single preferences file named here; renaming a key leaves values
	 * already saved under the old key unreachable.
	 */
	static final String PREFS_NAME = "SETTINGS";
    static final String USER_EMAIL = "user_email";
    static final String USER_PASSWORD = "user_password";
    static final String USER_DATA_ACT = "user_data_act";
    static final String USER_MENU = "user_menu";
    static final String JSON_FINQUES = "finques";

    
	/**
	 * Returns an empty string when no update string has been saved yet.
	 */
	public static String get_data_act(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(USER_DATA_ACT, "");
	}

	public static void set_data_act(String data, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit() writes synchronously and returns a success flag, which every setter here
        // ignores.
        editor.putString(USER_DATA_ACT, data);
        // Commit the edits!
        editor.commit();		
	}

	public static String get_user_email(Context context) {
        // Each step writes a marker into GreenDaemon.onStartCommand_ind, so that static field
        // shows how far the lookup got, e.g. "2.2" means the preferences were opened but the email
        // not yet read.
        GreenDaemon.onStartCommand_ind = "2.1";
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        GreenDaemon.onStartCommand_ind = "2.2";
        String useremail = settings.getString(USER_EMAIL, "");

        GreenDaemon.onStartCommand_ind = "2.3";
		return useremail;
	}

	public static void set_user_email(String email, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_EMAIL, email);
        // Commit the edits!
        editor.commit();
	}

	public static String get_user_password(Context context) {
        // Uses the "3.x" markers so a password lookup can be told apart from the email lookup's
        // "2.x" markers.
        GreenDaemon.onStartCommand_ind = "3.1";
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        GreenDaemon.onStartCommand_ind = "3.2";
        String userpassword = settings.getString(USER_PASSWORD, "");

        GreenDaemon.onStartCommand_ind = "3.3";
		return userpassword;
	}

	public static void set_user_password(String password, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_PASSWORD, password);
        // Commit the edits!
        editor.commit();
	}

	public static String get_menu(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(USER_MENU, "");
	}

    /**
     * An empty or malformed stored menu makes the JSONObject constructor throw, and the method
     * then returns null rather than an empty list, so callers must check for null.
     */
    public static ArrayList<WebMenu> get_menu_array(Context context) {
        JSONObject json = null;
        try {
            json = new JSONObject(get_menu(context));
        } catch (Exception e) {
            return null;
        }
        return WebMenu.Parse(json);
    }

	public static void set_menu(String menu, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USER_MENU, menu);
        editor.commit();		
	}

	
	/**
	 * Parses before storing: text that is not a JSON object is dropped silently and the finques
	 * saved earlier stay in place.
	 */
	public static void set_finques(String jsonstr ) {
        SharedPreferences settings = SplashScreen.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        JSONObject orig_json;

        try {
            orig_json = new JSONObject(jsonstr);
        } catch (Exception e) {
            return;
        }
		editor.putString( JSON_FINQUES, jsonstr);
        editor.commit();
	}


    /**
     * Returns null both when nothing is stored yet, since the empty default fails to parse, and
     * when the stored text is not a JSON object; otherwise Finca.Parse builds the list.
     */
    public static ArrayList<Finca> get_finques( ) {
        SharedPreferences settings = SplashScreen.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String jsonstr = settings.getString(JSON_FINQUES, "");
        JSONObject orig_json;
        try {
            orig_json = new JSONObject(jsonstr);
        } catch (Exception e) {
            return null;
        }
        return Finca.Parse(orig_json);
    }

    public static void DownloadData(String email, String pwd, Context context) {

        SC_WebService ws = new SC_WebService("www.irrigation-service.example", null);
        String menu;
        String finques;

       // An empty email means use the saved credentials, and the password argument is then
       // replaced as well; a null email would throw here.
       if( email.compareTo("") == 0) {
           // Fall back to the stored credentials.
           email = get_user_email(context);
           pwd   = get_user_password(context);
       }

        // Menu and finques are fetched in separate try blocks, so a failed menu call still lets
        // the finques download run, and a failed call never reaches its setter, leaving the old
        // stored value untouched.
        try {
            menu = ws.GetMenu( email, pwd, false);
            set_menu( menu, context );
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            finques = ws.GetFinques( email, pwd, false);
            set_finques( finques );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes an Activity for its context and delivers the action, idf, id and dataact strings to
     * Main as intent extras.
     */
    public static void CreateNotification22(Activity t, String title, String text, String action, String idf, String id, String dataact){

        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();

        NotificationManager nm = (NotificationManager) t.getSystemService(Activity.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(t, Main.class);
        notificationIntent.putExtra("action", action);
        notificationIntent.putExtra("idf",  idf);
        notificationIntent.putExtra("id",  id);
        notificationIntent.putExtra("dataact", dataact);

        Notification notification = null;

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // overwrites its extras, so tapping an older notification delivers the newest extras.
        PendingIntent intent = PendingIntent.getActivity(t.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // Below HONEYCOMB the notification is built through the constructor and
        // setLatestEventInfo; from HONEYCOMB on through Notification.Builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            //this is where you put the compatible notification
            notification = new Notification(icon, title, when);
            notification.setLatestEventInfo(t.getApplicationContext(), title, text, intent);

        } else {
            //this is where you put the honeycomb+ code
            Notification.Builder builder = new Notification.Builder(t.getApplicationContext());
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(intent)
                    .setWhen(when)
                    .setAutoCancel(true);
            notification = builder.build();
        }
        // Set after both branches so the pre-Honeycomb notification also dismisses on tap; both
        // play the default sound. It is posted with id 0, so each call replaces the previous
        // notification from this method.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;

        // Use the Notification Manager to deliver the notification
        nm.notify(0, notification);
    }


    /**
     * Does the same job through NotificationCompat and adds title and text as extras, so Main can
     * read them when the notification is tapped.
     */
    public static void CreateNotification(Context context, String title, String text, String action, String idf, String id, String dataact){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);

        Intent resultIntent = new Intent(context, Main.class);
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("idf",  idf);
        resultIntent.putExtra("id",  id);
        resultIntent.putExtra("dataact", dataact);
        resultIntent.putExtra("title", title);
        resultIntent.putExtra("text", text);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds Main's declared parent activities beneath it so Back from Main goes up that chain;
        // it must come before addNextIntent so the result intent ends up on top.
        stackBuilder.addParentStack(Main.class);

        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT again means one shared PendingIntent whose
        // extras each new call replaces.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1 makes each call replace this method's previous notification, while
        // CreateNotification22 posts under id 0, so one notification of each kind can show at
        // once.
        mNotificationManager.notify(1, mBuilder.build());
    }


}
