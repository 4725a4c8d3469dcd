/*
 * Builds an options menu from a server-supplied list and routes menu selections. Parse turns a
 * JSON response into WebMenu entries; onPrepareOptionsMenu rebuilds an Android Menu from the list
 * that AppSettings.get_menu_array returns and stores each item's action string in the static
 * myMap; OpenMenu then either starts a built-in activity or hands back that stored string. Tags
 * exist only for items added by onPrepareOptionsMenu, so it must run before OpenMenu can find
 * them. The static debug_mode flag decides whether debug-only entries are shown.
 */
package cat.greensmartnet.webservice;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import cat.greensmartnet.AppSettings;
import cat.greensmartnet.ChangePassword;
import cat.greensmartnet.Login;
import cat.greensmartnet.Main;
import cat.greensmartnet.PasswordReset;
import cat.greensmartnet.Register;
import cat.greensmartnet.Registered;
import cat.greensmartnet.SettingsActivity;
import cat.greensmartnet.SplashScreen;
import cat.greensmartnet.library.UserFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebMenu {
	public static final String WebSite = "http://www.appserver.example/";
    public static boolean debug_mode = false;

	public int id;
	public String nom;
	public String a;
	public String fa;
	public String dbg;
	
	ArrayList<WebMenu> submenu;
	
    /**
     * Fields are read in order, and the first missing key or non-numeric id ends the try. Fields
     * read before the failure keep their values and the rest stay at their defaults; for example,
     * a missing "fa" leaves id, nom and a set but fa and dbg null.
     */
    public WebMenu(JSONObject jObject) {
    	try {
    		id = Integer.parseInt(jObject.getString("id"));
    		nom = jObject.getString("nom");
    		a = jObject.getString("a");
    		fa = jObject.getString("fa");
    		dbg = jObject.getString("dbg");
    		submenu = null;
    	} catch (Exception e) {}
    }
    
    public static ArrayList<WebMenu> Parse(JSONObject json) {
        // Parsing json
        ArrayList<WebMenu> ret = new ArrayList<WebMenu>();
        try 
        {        	
            // Each array element holds its entry as JSON text under "post", which is parsed a
            // second time. Any failure returns null instead of a partial list, while an empty
            // array returns an empty list.
            JSONArray jArray = json.getJSONArray("posts");
            for (int i=0; i < jArray.length(); i++) 
            {
                String s = jArray.getJSONObject(i).getString("post");
                JSONObject jObject = new JSONObject(s);
                WebMenu n = new WebMenu(jObject);
                ret.add(n);
            }
        } catch (Throwable t) {
            ret = null;
        }
        return ret;
    }

    public static final int MENU_CHANGEPASSWORD = 100;
    public static final int MENU_LOGOUT = 101;
    public static final int MENU_PASSWORD_RESET = 102;
    public static final int MENU_REGISTER = 103;
    public static final int MENU_REGISTERED = 104;
    public static final int MENU_SPLASHSCREEN = 105;
    public static final int MENU_IMG = 106;
    public static final int MENU_IMG_VIEW = 107;
    public static final int MENU_IMG2 = 108;
    public static final int MENU_GET_FINQUES = 109;
    public static final int MENU_SETTINGS = 110;
    
    public static void onPrepareOptionsMenu(Menu menu, Context con) 
    {		
		try 
		{
	    	// Clearing first keeps items from piling up each time the menu is prepared.
	    	menu.clear();
	    	ArrayList<WebMenu> m = AppSettings.get_menu_array(con);
	    	if (m != null) {
		    	// The tag map is reset only when a list is available, so a null list leaves an
		    	// empty menu but keeps the old tags.
		    	myMap.clear();
		    	for (WebMenu n: m) {	    		
		    		// Entries flagged as debug-only are shown only in debug mode
		    		if ((n.dbg.equalsIgnoreCase ("0")) || (WebMenu.debug_mode == true)) {
				        // The server id becomes the item id, so an id equal to one of the MENU_
				        // constants (100 to 110) is handled by OpenMenu's built-in case rather
				        // than by its tag.
				        MenuItem item = menu.add(0, n.id, 0, n.nom);
				        setMenuItemTag(item, n.a);
		    		}
		    	}
	    	}
		} catch (Exception e) { e.printStackTrace(); }      
    	
    }
        
    // Action string attached to each menu item
    static HashMap<MenuItem, String> myMap = new HashMap<MenuItem, String>();

    public static void setMenuItemTag(MenuItem item, String tag) {
    	myMap.put(item, tag);
    	}

    /**
     * Lookup is by MenuItem instance, and an item that was never tagged yields an empty string.
     */
    public static String getMenuItemTag(MenuItem item) {
    	return  myMap.containsKey(item) ? myMap.get(item) : "";
    	}

    /**
     * Returns "NULL" after starting a screen, "FINISH" after logging out and finishing the
     * activity, and otherwise the item's tag. MENU_IMG_VIEW and MENU_IMG2 reach the default
     * branch. If an exception is thrown, the value assigned so far is returned.
     */
    public static String OpenMenu(MenuItem item, Main act) {
    	String str = "";
        try {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			Intent stngs = new Intent(act.getApplicationContext(), SettingsActivity.class);
			act.startActivity(stngs);
			str = "NULL";
			break;
		case MENU_CHANGEPASSWORD:
			Intent chgpass = new Intent(act.getApplicationContext(), ChangePassword.class);
			act.startActivity(chgpass);
			str = "NULL";
			break;
    	case MENU_LOGOUT:
	        UserFunctions logout = new UserFunctions();
	        logout.logoutUser(act.getApplicationContext());
	        Intent login = new Intent(act.getApplicationContext(), Login.class);
	        // CLEAR_TOP removes activities above an existing Login instance, so Back does not
	        // return to signed-in screens.
	        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        // Blank credentials are stored so that no saved login is reused.
	        AppSettings.set_user_email("", act);
	        AppSettings.set_user_password("", act);
	        act.startActivity(login);
	        // This value is replaced by "FINISH" below, so the caller never receives the tag for
	        // logout.
	        str = getMenuItemTag(item);
	        act.finish();
	        str = "FINISH";
    		break;
    	case MENU_PASSWORD_RESET:
	        Intent in = new Intent(act.getApplicationContext(), PasswordReset.class);
	        act.startActivity(in);
	        str = "NULL";
    		break;
    	case MENU_REGISTER:
            Intent register = new Intent(act.getApplicationContext(), Register.class);
            act.startActivity(register);
            str = "NULL";
    		break;
    	case MENU_REGISTERED:
            Intent registered = new Intent(act.getApplicationContext(), Registered.class);
            act.startActivity(registered);
            str = "NULL";
    		break;
    	case MENU_SPLASHSCREEN:
            Intent splash = new Intent(act.getApplicationContext(), SplashScreen.class);
            act.startActivity(splash);
            str = "NULL";
    		break;
    	case MENU_IMG:
        	str = "NULL";
    		break;
    	case MENU_GET_FINQUES:
			str = getMenuItemTag(item);
    		break;
			default:
				str = getMenuItemTag(item);
				break;
        	}
        } catch (Exception e) { e.printStackTrace(); }
        
		return str;
    }

}
