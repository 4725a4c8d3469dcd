/*
 * Reads idg and idf from the JSON text under each post in the posts array. Later posts overwrite
 * earlier ones, so the last post wins, and parse errors are silently ignored.
 */
package cat.greensmartnet.webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public class XatReturn {
    public String idg, idf, idx;


    public XatReturn(JSONObject jObject) {
    	try {
            JSONArray jArray = jObject.getJSONArray("posts");
            for (int i=0; i < jArray.length(); i++) {
                String s = jArray.getJSONObject(i).getString("post");
                JSONObject jObj = new JSONObject(s);
                this.idg = jObj.getString("idg");
                this.idf = jObj.getString("idf");
    	    }
    	} catch (Throwable t) {  }
    }
}
