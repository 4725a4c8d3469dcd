/*
 * Holds one user's profile fields, set only through the constructor, plus static strings naming
 * the matching keys.
 */
package cat.greensmartnet.webservice;

public class User
{
        public String fname;
        public String lname;
        public String email;
        public String uname;
        public String uid;
        public String created_at;



       /**
        * All key strings except KEY_SUCCESS equal the names of the matching fields, for example
        * KEY_USERNAME is "uname".
        */
       public static String KEY_SUCCESS = "success";
       
       public static String KEY_UID = "uid";
       public static String KEY_USERNAME = "uname";
       public static String KEY_FIRSTNAME = "fname";
       public static String KEY_LASTNAME = "lname";
       public static String KEY_EMAIL = "email";
       public static String KEY_CREATED_AT = "created_at";
       
        public User(String fname,String lname,String email,String uname,String uid,String created_at)
        {
            
        	this.fname = fname;
        	this.lname = lname;
        	this.email = email;
        	this.uname = uname;
        	this.uid = uid;
        	this.created_at = created_at;
        }
}
