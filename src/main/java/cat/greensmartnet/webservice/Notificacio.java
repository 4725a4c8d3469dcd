/*
 * Holds one notification record of seven string fields and parses a list of them from a reply
 * whose "posts" array carries each record as a JSON string under "post". Each element is therefore
 * parsed twice: once as the array item, and once from that string.
 */
package cat.greensmartnet.webservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notificacio
{
	  public String idn;
	  public String data;
	  public String dataact;
	  public String nota;
	  public String idg;
	  public String idx;
	  public String idf;
	  
  
      public static String Udataact;
     
     public Notificacio(JSONObject jObject)
     {
	  
	      try
		  {
	    	  // Reading stops at the first missing key and leaves the rest null: without "nota",
	    	  // the fields nota, idg, idx and idf stay null while idn, data and dataact are set.
	    	  idn = jObject.getString("idn");
		      data = jObject. getString("data");
		      dataact = jObject. getString("dataact");
		      nota = jObject. getString("nota");
		      idg = jObject. getString("idg");
		      idx = jObject. getString("idx");
		      idf = jObject. getString("idf");
		  }
	      catch(Exception ex)
	      {
	    	  
	      }
      }
         
      public static ArrayList<Notificacio> Parse(JSONObject json)
      {

           ArrayList<Notificacio> ret = new ArrayList<Notificacio>();
          
      		try
    		{	 
    		 		JSONArray jArray = json.getJSONArray("posts");
    		 		for (int i = 0; i < jArray.length(); i++)
    		 		{
    		 			String s = jArray.getJSONObject(i).getString("post");
     		    		JSONObject jObject = new JSONObject(s);
     		    		Notificacio n = new Notificacio(jObject);
     		    		ret.add(n);
     		    }
    		}
    		catch(Throwable t)
    		{
    				// A single bad element returns null rather than a shorter list.
    				ret = null;
    		}
    		return ret;
     }
	  
	  
	  
	  
}
