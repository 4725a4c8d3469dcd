package cat.greensmartnet.webservice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import cat.greensmartnet.daemon.GreenDaemon;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SC_WebService
{
	/**
	 * Constant names are sent verbatim as the "tag" value via toString(), so renaming one changes
	 * what the server receives.
	 */
	public enum SCWS_Commands
	{
		get_finques,
		check_usr,
		getsu,
		get_image,
		get_menu,
		set_item_xat,
		get_notifications,
		register,
		change_password,
		reset_password;
	}

	/**
	 * Host name only; the scheme and the /ws/index.php path are added per request.
	 */
	String url;
   	SC_Listener listener;
   	
	/**
	 * Receives asynchronous replies from onPostExecute on the main thread; GetError can also be
	 * called on the worker thread when a request fails inside doInBackground.
	 */
	public interface SC_Listener
	{
		public void CheckUser(boolean result, boolean ConnectionError);
		public void GetFinques(ArrayList<Finca> finques);
		public void GetError(String errormessage);
		public void GetSU(JSONObject su);
		public void GetImages(JSONObject imagens);
		public void SetItemXat(JSONObject sortidaitemxat);
		public void GetNotifications(ArrayList<Notificacio> notif);
		public void GetMenu(ArrayList<WebMenu> menu);
	}
	
	public SC_WebService(String url, SC_Listener eventlistener)
	{
		GreenDaemon.onStartCommand_ind = "1.1";
		this.url = url;
		GreenDaemon.onStartCommand_ind = "1.2";
		this.listener = eventlistener;
		GreenDaemon.onStartCommand_ind = "1.3";
	}
	
	public String GetMenu(String email,String password,boolean thread)
	{

		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        return(LaunchCommand(SCWS_Commands.get_menu,params,null,thread));
	}
	
	public String GetNotifications(String email,String password,String data_act,boolean thread)
	{
		GreenDaemon.onStartCommand_ind = "4.1";
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		GreenDaemon.onStartCommand_ind = "4.2";
	    params.add(new BasicNameValuePair("email", email));
	    GreenDaemon.onStartCommand_ind = "4.3";
	    params.add(new BasicNameValuePair("password", password));
	    GreenDaemon.onStartCommand_ind = "4.4";
	    // The "data" parameter carries the last update marker stored by the caller.
	    params.add(new BasicNameValuePair("data", data_act));
	    GreenDaemon.onStartCommand_ind = "4.5";
	    return(LaunchCommand(SCWS_Commands.get_notifications,params,null,thread));
	}

	
	public String SetItemXat(String email,String password,String path_image, String idf, String idg, String nota,boolean thread)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	    params.add(new BasicNameValuePair("email", email));
	    params.add(new BasicNameValuePair("password", password));
	    params.add(new BasicNameValuePair("idf", idf));
	    params.add(new BasicNameValuePair("idg", idg));
	    params.add(new BasicNameValuePair("nota", nota));
	    
		// The Intent only holds the image path, which ExecuteCommand reads back as the
		// "path_image" extra to choose between a plain form post and a multipart upload.
		Intent i=  new Intent();
     	i.putExtra("path_image", path_image);
	    return(LaunchCommand(SCWS_Commands.set_item_xat,params,i,thread));
	}
	
	public String GetImage(String email,String password,boolean thread)
	{

		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        return(LaunchCommand(SCWS_Commands.get_image,params,null,thread));
	}
	
	public String GetFinques(String email,String password,boolean thread)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        return(LaunchCommand(SCWS_Commands.get_finques,params,null,thread));
	}
	
	public String CheckUser(String email,String password,boolean thread)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        return(LaunchCommand(SCWS_Commands.check_usr,params,null,thread));
	}
	
	/**
	 * Register, ChangePassword and ResetPassword have no case in onPostExecute, so only the
	 * synchronous mode returns their reply.
	 */
	public String Register(String fname,String lname,String email,String uname,String password,boolean thread)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("fname", fname));
		params.add(new BasicNameValuePair("lname", lname));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("uname", uname));
		params.add(new BasicNameValuePair("password", password));
		return(LaunchCommand(SCWS_Commands.register,params,null,thread));
	}

	public String ChangePassword(String email,String password,String newpassword,boolean thread)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("newpassword", newpassword));
		return(LaunchCommand(SCWS_Commands.change_password,params,null,thread));
	}

	public String ResetPassword(String email,boolean thread)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("email", email));
		return(LaunchCommand(SCWS_Commands.reset_password,params,null,thread));
	}

	/**
	 * The "sql" text is sent as given, and the reply JSON reaches GetSU without further parsing.
	 */
	public String GetSU(String email,String password,String sql,boolean thread)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("sql", sql));
		return(LaunchCommand(SCWS_Commands.getsu,params,null,thread));	
	}
	
	public String LaunchCommand(SCWS_Commands cmd, List<NameValuePair> params,Intent intparams,boolean thread)
	{
		
		// Synchronous mode blocks the caller for the whole request, up to the timeouts, and skips
		// onPostExecute, so no callback except GetError fires and the body is returned unparsed.
		if (!thread)
		{
			return(ManualExecuteCommand(cmd,params,intparams));
		}
		else
		{
		 GreenDaemon.onStartCommand_ind = "launch.1";
		 new SC_Command(this,cmd,params,intparams).execute();
		 GreenDaemon.onStartCommand_ind = "launch.2";
		 // The empty string only means the task started; the reply arrives through the listener.
		 return("");
		}
	}
	
	protected String ManualExecuteCommand(SCWS_Commands cmd, List<NameValuePair> params,Intent intparams)
	{
		SC_Command c = new SC_Command(this,cmd,params,intparams);
		return(c.ExecuteCommand());
	}
	
	/**
	 * One request: holds the command, its parameters and the owning client. ExecuteCommand does
	 * the network work for both the synchronous path and doInBackground, while onPostExecute turns
	 * the body into listener calls.
	 */
	public class SC_Command extends AsyncTask<Void, Void, String>
	{
		SCWS_Commands cmd;
		List<NameValuePair> params;
		SC_WebService ws;
		Intent intparams;
		
		public SC_Command(SC_WebService ws, SCWS_Commands cmd, List<NameValuePair> params,Intent intparams)
		{
			this.cmd = cmd;
			this.params = params;
			this.ws = ws;
			this.intparams = intparams;
		}
		
		/**
		 * Used for both the connect and socket read timeouts, so a stalled server fails each phase
		 * after 5 s.
		 */
		private static final int TIMEOUT_MILLISEC = 5000;
		
		public String ExecuteCommand()
		{
			String s;
			try
    		{
				switch (this.cmd)
				{
					case set_item_xat:
					{
						// A null extra is not equal to "", so a null path takes the upload branch;
						// only an exactly empty path posts plain form data.
						if ("".equals(intparams.getStringExtra("path_image")))
						{
							s = ExecuteHTTP(this.cmd.toString(),this.params);
						}
						else
						{
							// The upload path adds tag and format itself because uploadFile,
							// unlike ExecuteHTTP, does not add them.
							this.params.add(new BasicNameValuePair("tag",this.cmd.toString()));
							this.params.add(new BasicNameValuePair("format","json"));
				       
							params.add(new BasicNameValuePair("image", intparams.getStringExtra("path_image")));
							s = uploadFile(params);
						}
						break;
					}
					default:
					{
						s = ExecuteHTTP(this.cmd.toString(),this.params);
						break;	
					}
				}
			}
   		    catch(Exception e)
   		    {
  			   e.printStackTrace();
  				       
  			   // The exception message becomes the result, so callers cannot tell it from a body
  			   // by type. In threaded mode onPostExecute then fails to parse it and makes no
  			   // callback, except for check_usr.
  			   if (listener != null)
  				    listener.GetError(e.getMessage());
  		    
  		       s = e.getMessage();
   		    }
   		
   		    return(s);
		}
		
		
		@Override
		protected String doInBackground(Void... p)
		{
			return(ExecuteCommand());
		}

		
		@Override
		protected void onPostExecute(String result)
		{
	
	   		JSONObject json = null;
				
	   		// check_usr replies are plain text, so JSON parsing is skipped for them; for every
	   		// other command a null body or one that is not a JSON object leaves json null, and the
	   		// next switch makes no callback.
	   		switch (this.cmd)
	   		{
	   			case check_usr:
	   			{
	   				break;
	   			}
	   			default:
	   			{
	   			
	    				try
	    				{
		    				json = new JSONObject(result);
	    		    	}
	    				catch(Exception e)
	    				{
			    		
	    				}
	    				break;
	   			}
	   		}
		
			switch (this.cmd)
			{
				
				case set_item_xat:
				{
					if (json != null)	
						ws.listener.SetItemXat(json);
					break;
				}
				case check_usr:
				{     
					
					// Traced values: body "OK" gives (true, false), null from a failed request
					// gives (false, true), and any other body gives (false, false).
					ws.listener.CheckUser("OK".equals(result), result == null);
					
					break;
				}
				case get_menu:
				{     
	
					if (json != null)	
						ws.listener.GetMenu(WebMenu.Parse(json));
					break;
				}
				case get_finques:
				{
					if (json != null)	
						ws.listener.GetFinques(Finca.Parse(json));
					break;
				}
				case getsu:
				{
					if (json != null)	
						ws.listener.GetSU(json);
					break;
					
				}
				case get_notifications:
				{
					if (json != null)
					{
						// Parse returns null for a malformed posts array, and that null is passed
						// on to the listener as it is.
						ArrayList<Notificacio> notif = Notificacio.Parse(json);
						ws.listener.GetNotifications(notif);
					}
					break;
				}
				case get_image:
				{
					if (json != null)	
						ws.listener.GetImages(json);
					break;
				}
			}

		}
		
		
		private String ExecuteHTTP(String cmd,List<NameValuePair> params)
		{
			 
			try
			{          
				  // Get an HC Instance
				  DefaultHttpClient httpclient;
				  HttpParams httpParameters;
				 
			      httpParameters = new BasicHttpParams();  			    	 
			      HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
			      HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
			    	 
			      httpclient = new DefaultHttpClient(httpParameters);
			 
			      String url = "https://" + ws.url + "/ws/index.php";
			 
			 	 HttpPost httpPost = new HttpPost(url);
	              
			 	 try {
	
			 		  Log.i(getClass().getSimpleName(), "send  task - start");
			 		  
			 		  // The caller's list is modified here, so sending the same list again would
			 		  // send tag and format twice.
			 		  params.add(new BasicNameValuePair("tag",cmd));
				      params.add(new BasicNameValuePair("format","json"));
			 	
				      UrlEncodedFormEntity urfe = new UrlEncodedFormEntity(params); 
	
				      httpPost.setEntity(urfe);
	                   
				      HttpResponse r = httpclient.execute(httpPost);
				      
				      // Only status 200 with a body returns text; any other status, or a 200
				      // without an entity, falls through to return null with no GetError call.
				      switch (r.getStatusLine().getStatusCode())
				      {
				          case HttpStatus.SC_OK:
				              HttpEntity e = r.getEntity();
	                          
				              if (e != null)
				                   return(EntityUtils.toString(e));				              
				      }           
			 	 } 
				 catch (ClientProtocolException e)
				 {
					 e.printStackTrace();
		    		   
					 if (listener != null)
						 listener.GetError(e.getMessage());
				 }
				 catch(IOException ex)
				 {
					 ex.printStackTrace();
		    		   
					 if (listener != null)
						 listener.GetError(ex.getMessage());
				 }
			}
			catch(Exception e)
			{
			   e.printStackTrace();
   		    
			   if (listener != null)
				   listener.GetError(e.getMessage());
			}  
			return(null);
		}
		
		
		public String uploadFile(List<NameValuePair> params)
		{
			
			String url = "https://" + ws.url + "/ws/index.php";
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLISEC);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			try {

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();

				for(int index=0; index < params.size(); index++)
				{	
					// The "image" value is a path relative to external storage, so
					// "Pictures/a.jpg" is sent as a file part from under that directory; every
					// other pair becomes a text part.
					if(params.get(index).getName().equalsIgnoreCase("image"))
					{
						// If the key equals to "image", we use FileBody to transfer the data
						File file = new File(Environment.getExternalStorageDirectory(), params.get(index).getValue());
						FileBody f = new FileBody(file);
						builder.addPart("image", f);
					} 
					else
					{
						builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
						builder.addTextBody(params.get(index).getName(), params.get(index).getValue());			
					}
				}
				httpPost.setEntity(builder.build());  
			
				HttpResponse r = httpClient.execute(httpPost,localContext);
		           
				switch (r.getStatusLine().getStatusCode())
				{
				        case HttpStatus.SC_OK:
				            HttpEntity e = r.getEntity();
		                
				            if (e != null)
				                 return(EntityUtils.toString(e));				              
				}  

		    } catch(IOException e)
		    {
		    	e.printStackTrace();
		    		   
				if (listener != null)
					listener.GetError(e.getMessage());
		    }
			return null;
		    
		}
		
		
		private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
		{
		    // Builds a form-encoded string: the pairs (email, "a b") and (tag, "x") give
		    // "email=a+b&tag=x", with "&" only between pairs.
		    StringBuilder result = new StringBuilder();
		    boolean first = true;
		 
		    for (NameValuePair pair : params)
		    {
		        if (first)
		            first = false;
		        else
		            result.append("&");
		 
		        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
		        result.append("=");
		        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		    }
		 
		   return(result.toString());
		}
	
	}
	
	
	
}
