/*
 * Holds one entry with idf and nom strings and builds lists of them from a reply whose "posts"
 * array wraps each entry as a JSON string under "post".
 */
package cat.greensmartnet.webservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Finca
{
	  
	   String idf;
	   String nom;

	  
 	 public Finca(JSONObject jObject)
     {
	  
	      try
		  {
	    	  // Keys are read in order and errors are swallowed: a missing "idf" leaves both
	    	  // fields null, while a missing "nom" leaves only nom null.
	    	  idf = jObject.getString("idf");
		      nom = jObject.getString("nom");
		  }
	      catch(Exception ex)
	      {
	    	  
	      }
     }
	  
	  
     public static ArrayList<Finca> Parse(JSONObject json)
     {

            ArrayList<Finca> ret = new ArrayList<Finca>();
           
       		try
     		{	 
   		 		JSONArray jArray = json.getJSONArray("posts");
   		 		for (int i = 0; i < jArray.length(); i++)
   		 		{
   		 			String s = jArray.getJSONObject(i).getString("post");
    		    	JSONObject jObject = new JSONObject(s);
    		    	Finca n = new Finca(jObject);
    		    	ret.add(n);
    		    }
     		}
     		catch(Throwable t)
     		{
     			// Any failure, even on the last element, discards the partial list and returns
     			// null, so callers must handle null.
     			ret = null;
     		}
     		return ret;
    }
	  
	  
	  
	  
}
