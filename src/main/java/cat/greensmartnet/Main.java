/*
 * Hosts a logged-in web portal in a WebView and adds a native chat bar for sending text and photos
 * to the same server. onCreate reads notification extras to choose a start page, sends users
 * without a stored login to Login, wires the chat buttons, WebView clients and the web-service
 * listener, and starts GreenDaemon. Every page load is a POST that carries the stored email and
 * password, built by OpenWebsite. The fields idf, idg and nota hold the current chat context. They
 * are set from notification extras, from the query string of each loaded page, or from the
 * server's chat reply, and onActivityResult reads them when it uploads a captured or picked image.
 */
package cat.greensmartnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cat.greensmartnet.daemon.GreenDaemon;
import cat.greensmartnet.library.DatabaseHandler;
import cat.greensmartnet.webservice.Finca;
import cat.greensmartnet.webservice.Notificacio;
import cat.greensmartnet.webservice.SC_WebService;
import cat.greensmartnet.webservice.WebMenu;
import cat.greensmartnet.webservice.XatReturn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class Main extends Activity{
	 /**
	  * Static handle set to whichever instance ran onCreate most recently.
	  */
	 public static Main me;
	 SC_WebService ws;
	 SC_WebService.SC_Listener listener;
	 final Context myApp = this;
	 /**
	  * Pending callback from the WebView file chooser; onActivityResult answers it once and then
	  * clears it.
	  */
	 private ValueCallback<Uri> mUploadMessage;
	/**
	 * Request codes keep the three activity results apart: the web file chooser uses 1, the
	 * gallery uses 200 and the camera uses 201.
	 */
	private final static int FILECHOOSER_RESULTCODE=1;
	private final static int CAMERA_REQUEST=201;
	public final static int REQUEST_CODE_IMAGE = 200;
	/**
	 * Last decoded image, kept so the next camera or gallery result can recycle it before
	 * replacing it.
	 */
	private Bitmap bitmap;
	
	/**
	 * Chat context sent with every SetItemXat call: idf goes out as the Finca parameter, idg as
	 * the idg parameter, and nota is the text captured when an image pick starts.
	 */
	private String idf = "";
	private String idg = "";
	private String nota = "";
	
	WebView myWebView;
	  private ImageButton btnImg;
	  private ImageButton btnImg2;
	  ImageButton btnFons;
	  private ImageButton btnXat;
	  private EditText editXat;
	  
	  View.OnKeyListener   okl;
	  
	  public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState); 
	        me = this;
	        setContentView(R.layout.main);
	        
	        //Obtain parameters from other activities
	        Bundle extras = getIntent().getExtras();
	        
	        // Default landing page is option=1; a chat notification switches it to option=6 below.
	        String url = "https://www.plantportal.example/web_ws/indexapp.php?option=1";
	        idf="";
	        idg="";
	        if (extras !=null)
	        {
	        	// Any exception while reading the extras is shown as a toast. url then keeps
	        	// whatever value it had reached.
	        	try
	        	{
	        		String sAction = extras.getString("action");
	        		if (sAction.equalsIgnoreCase("xat"))
	        		{
	        			idf = extras.getString("idf");
	        			idg = extras.getString("id");
	        			String txtNotif = extras.getString("text");
	        			
	        			// Chat page URL: Finca and idg are appended as query parameters when the
	        			// checks below pass.
	        			url = "https://www.plantportal.example/web_ws/indexapp.php?option=6";
	        	        if (idf!="" && idf != "null")
	        	        	url = url +"&Finca=" + idf;
	        	        if (idg!="")
	        	        	url = url + "&idg="+idg;
	        	        AppSettings.set_data_act(extras.getString("dataact"), this);
	        	         
	        	         Toast.makeText(getApplicationContext(), txtNotif, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	 catch(Exception ex)
	        	 {
	        	  	Toast.makeText(getApplicationContext(), 
	        	  	   ex.getMessage(), Toast.LENGTH_LONG).show();
	        	  	} 
	        }
	        
	        // When this check passes, Login replaces this activity. The return keeps the rest of
	        // setup, which needs the user details and the layout views, from running.
	        if (AppSettings.get_user_email(this)=="")
	        {
	        	Intent in = new Intent(getApplicationContext(), Login.class);
	        	startActivity(in);
	        	finish();
	        	return;
	        }
	        	

	        //Obtain the username for the title
	        DatabaseHandler db = new DatabaseHandler(getApplicationContext());    
	        HashMap<String, String> user = db.getUserDetails();
	        String fname = user.get("fname");
	        // The title gets the first name from the local user table, for example "<app title>
	        // (Anna)".
	        setTitle(getString(R.string.title_activity_splash_screen) + " ("+ fname+")");
	     
	        	        
	        //Obtain website page
	        myWebView = (WebView) findViewById(R.id.webView);
	        editXat = (EditText) findViewById(R.id.editXat);
	        btnImg = (ImageButton) findViewById(R.id.btnImg);
	        btnImg2 = (ImageButton) findViewById(R.id.btnImg2);
	        btnFons = (ImageButton) findViewById(R.id.btnFons);
	        btnXat = (ImageButton) findViewById(R.id.btnXat);
	        
	        //Hide chat buttons
	        setXatVisibility( false);

	        
	        //Go to camera activity
	        btnImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The typed text is copied into nota by pickImage before the field is cleared,
					// so the caption survives until the camera result arrives.
					pickImage(idf, idg, editXat.getText().toString());
					setXatVisibility(true);
					editXat.setText("");
				}
			});
			
	        //Gallery
	        btnImg2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickImageGallery(idf, idg, editXat.getText().toString());
					setXatVisibility(true);
					editXat.setText("");
				}
			});
			
	        //Send update without image
	        btnXat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	// The send button builds a fresh service client per message. The empty image
		        	// path makes it a text-only post, and the listener assigned later in onCreate
		        	// is in place by the time a click happens.
		        	ws = new SC_WebService("www.plantportal.example", listener);
		        	ws.SetItemXat(AppSettings.get_user_email(Main.this), AppSettings.get_user_password(Main.this), "", idf, idg, editXat.getText().toString(), true);
		        	setXatVisibility(true);
		        	editXat.setText("");
				}
			});
	        	        
	        //Default action
	        this.OpenWebsite(url, true, "", "");
	        
            //Allow JavaScript execution
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

	        //Default webclient
	        myWebView.setWebViewClient(new WebViewClient());
	        
	        myWebView.setWebChromeClient(new MyWebChromeClient() {
	        	
	        	//The undocumented method override, cannot be annotated with @Override
	        	public void openFileChooser(ValueCallback<Uri> uploadMsg) {

	        	   // Each overload stores the callback for onActivityResult and opens a chooser
	        	   // under FILECHOOSER_RESULTCODE.
	        	   mUploadMessage = uploadMsg;
	        	   Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        	   i.addCategory(Intent.CATEGORY_OPENABLE);
	        	   i.setType("image/*");
	        	   startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);

	        	}

	        	public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {

	        	   mUploadMessage = uploadMsg;
	        	   Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        	   i.addCategory(Intent.CATEGORY_OPENABLE);
	        	   // This overload accepts any MIME type, while the other two limit the chooser to
	        	   // images.
	        	   i.setType("*/*");
	        	   startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_RESULTCODE);

	        	}

	        	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){

	        	   mUploadMessage = uploadMsg;  
	        	   Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	        	   i.addCategory(Intent.CATEGORY_OPENABLE);
	        	   i.setType("image/*");
	        	   startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );

	        	}

	        	});
	        	
	    	    myWebView.setOnKeyListener(okl);

	        	//To able to use onReceivedError.
	    	    myWebView.setWebViewClient(new myWebClient());
	    	    
	    	    
	    	    //Custom events from our webservice
	    	    listener = new SC_WebService.SC_Listener() {
				@Override
				public void GetNotifications(
						ArrayList<Notificacio> notif) {
					// Each notification is shown as its own long toast, in list order.
					for (int x=0; x<notif.size();x++)
						Toast.makeText(getApplicationContext(), notif.get(x).nota, Toast.LENGTH_LONG).show();
				}
				@Override
				public void CheckUser(boolean result, boolean ConnectionError) {
				}
				@Override
				public void GetSU(JSONObject json) {
				}
				@Override
				public void SetItemXat(JSONObject json) {
					// The chat reply is parsed into XatReturn. Its ids are copied into the
					// activity fields under the check below, then the chat page is rebuilt from
					// the current fields and reloaded with the login POST so the new message
					// appears.
					XatReturn x = new XatReturn(json);
					if (x.idg != "")
					{
						idg = x.idg;
						idf = x.idf;
					}
					
					String url = "https://www.plantportal.example/web_ws/indexapp.php?option=6";
		            if (idf!="" && idf != "null")
		            	url = url +"&Finca=" + idf;
		            if (idg!="")
		            	url = url + "&idg="+idg;
		            
					OpenWebsite(url,true,"","");
				}
				@Override
				public void GetMenu(ArrayList<WebMenu> menu) {
				}
				@Override
				public void GetError(String message) {
					Toast.makeText(getApplicationContext(), 
			        		   message, Toast.LENGTH_LONG).show();
				}
				@Override
				public void GetImages(JSONObject json) {
				}
				@Override
				public void GetFinques(ArrayList<Finca> finques) {
				}
			};
			
			//GreenDaemon
	        Intent svc1 = new Intent(getApplicationContext(), GreenDaemon.class);
	        // Runs on every creation; if GreenDaemon is already running, Android sends it another
	        // start command instead of creating a second instance.
	        startService(svc1);
	        
	     	      
	    }
	    
		//Open website
	    public void OpenWebsite(String url, boolean SendPost, String tag, String params)
	    {
	    	// Callers pass an empty tag for a plain page; it becomes "login" so the server still
	    	// receives the credentials with a tag.
	    	if (tag == "")
   	  			tag = "login"; 
            
	    	// With SendPost, the page is fetched by POST with a form-encoded body. Example: tag
	    	// "get_images_html" and params "a=1" give
	    	// tag=get_images_html&email=<encoded>&password=<encoded>&a=1. Without SendPost, it is
	    	// a plain GET with no credentials.
	    	if (SendPost)
	    	{
                //Send the post data:
	    		String postData = "tag="+tag+"&email=" + Uri.encode(AppSettings.get_user_email(Main.this)) 
		    			  + "&password=" + Uri.encode(AppSettings.get_user_password(Main.this));
	    		if (!params.equals(""))
	    			postData = postData + "&" + params;
            	myWebView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
	    	}
            else
            {
            	myWebView.loadUrl(url);
            }

	    }
	    
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }
	    
	    /**
	     * INVISIBLE hides the five chat controls but keeps their layout space, so the WebView does
	     * not resize when they toggle.
	     */
	    public void setXatVisibility(boolean value)
	    {
	    	int visibility = View.INVISIBLE;
	    	if (value)
	    		visibility = View.VISIBLE;

	        btnImg.setVisibility(visibility);
	        btnImg2.setVisibility(visibility);
	        btnFons.setVisibility(visibility);
	        btnXat.setVisibility(visibility);
	        editXat.setVisibility(visibility);
	    }
	    
	    public boolean getXatVisibility()
	    {
	    	// editXat stands in for the whole bar, because setXatVisibility always toggles all
	    	// five controls together.
	    	return editXat.getVisibility() == View.VISIBLE;
	    }
	    
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// WebMenu fills the options menu each time it is about to be shown.
			WebMenu.onPrepareOptionsMenu(menu, this);
			return super.onPrepareOptionsMenu(menu);
		}
		
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	    	String url;
	    	switch (item.getItemId()) 
	        {     
	        //Start page
	        case -1:
	            // The start-page item loads the landing page with a plain GET, unlike the other
	            // items, which POST credentials.
	            Toast.makeText(getApplicationContext(), "Inicio", Toast.LENGTH_LONG).show();
	            OpenWebsite("https://www.plantportal.example/web_ws/indexapp.php?option=1", false,"","");
	            break;
	        default: 
	        		String tag="";
	        		// The image and finca menu items send a tag asking for the server's HTML
	        		// views. Other items send an empty tag, which OpenWebsite turns into "login".
	        		if (item.getItemId()==WebMenu.MENU_IMG_VIEW)
	        			tag = "get_images_html";
	        		else
	        			if (item.getItemId()==WebMenu.MENU_GET_FINQUES)
	        				tag = "get_finques_html";
	        		url = WebMenu.OpenMenu(item, this);
	        		// How the string from WebMenu.OpenMenu is handled: "FINISH" loads nothing,
	        		// "NULL" or an empty string opens the landing page with the tag, and anything
	        		// else is treated as a path on the portal host.
	        		if (url.equalsIgnoreCase("FINISH"))
	        		{
	        			break;
	        		}
	        		else
	        			if (url.compareTo("NULL") == 0)
	        			{
	        				OpenWebsite("https://www.plantportal.example/web_ws/indexapp.php?option=1",true, tag,"");
	        			}
	        			else
	        				if (url.compareTo("") != 0)
	        				{
	        					OpenWebsite("https://www.plantportal.example/" + url,true,tag,"");
	        				}
	        				else
	        				{
	        					OpenWebsite("https://www.plantportal.example/web_ws/indexapp.php?option=1", true, tag, "");
	        				}
	            break;
	         } 
	    	 
	    	// Always reports the selection as handled, including "FINISH".
	    	return true;
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) { 
	        // Back first walks the WebView history. With no history left, the landing page or the
	        // bare index page closes the activity, and any other page returns to the landing page
	        // instead of closing.
	        if (keyCode == KeyEvent.KEYCODE_BACK) 
	            if (event.getAction() == KeyEvent.ACTION_DOWN) { 
	                switch (keyCode) { 
	                case KeyEvent.KEYCODE_BACK: 
	                	if (myWebView.canGoBack())
	                	{
	                		myWebView.goBack();
	                		return true;
	                	}
	                	else
	                	{
	                		if (myWebView.getUrl().equalsIgnoreCase("https://www.plantportal.example/web_ws/indexapp.php?option=1"))
	                		{
	                			finish();
	                		}
	                		else
	                		{
	                			if (myWebView.getUrl().equalsIgnoreCase("https://www.plantportal.example/web_ws/indexapp.php"))
		                		{
		                			finish();
		                		}
	                			else
	                			{
	                				OpenWebsite("https://www.plantportal.example/web_ws/indexapp.php?option=1", true, "", "");
	                			}
	                		}

	                	}
	                	break;
	                } 
	                // Back events that reach this point are consumed. Only non-back keys, and back
	                // events that are not ACTION_DOWN, fall through to the default handling.
	                return true; 
	            } 

	        return super.onKeyDown(keyCode, event); 
	    }
	    
	    public void  WebSiteGoBack()
	    {
        	myWebView.goBack();
	    }
	    
	    //Camera - gallery constants and functions
	    public void pickImageGallery(String idf, String idg, String nota)
		{
	    	// The chat context is stored before the picker opens, because the result arrives later
	    	// in onActivityResult with no ids of its own.
	    	this.idf = idf;
	    	this.idg = idg;
	    	this.nota = nota;
			Intent intent = new Intent();
	        intent.setType("image/*");
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	      
	        startActivityForResult(intent, REQUEST_CODE_IMAGE); 
	    }
	    
		public void pickImage(String idf, String idg, String nota)
		{
			this.idf = idf;
	    	this.idg = idg;
	    	this.nota = nota;
			// Without an output Uri, the camera app returns only a small thumbnail, in the "data"
			// extra of the result.
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(cameraIntent, CAMERA_REQUEST); 		
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    if (requestCode == FILECHOOSER_RESULTCODE)
			{
				// A chooser result with no pending callback is ignored. Otherwise the WebView
				// receives the picked Uri, or null when the pick was cancelled, and the callback
				// is cleared so it is answered only once.
				if (null == mUploadMessage) return;
				Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
			else  if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK)
		     {
		    	 try
		    	 {
			         
		    		 // The previous bitmap's native memory is freed before it is replaced.
		    		 if (this.bitmap!=null)
		    			 this.bitmap.recycle();
		    		 this.bitmap = (Bitmap) data.getExtras().get("data");
		    		 
		    		 //Write the image in order to upload it
		    		 String pathImage = "smartclima/tmp.jpg";
		    		 File file = new File(Environment.getExternalStorageDirectory(), pathImage);
		    		 file.getParentFile().mkdirs();
			        	 	if (file.exists())  {
			        	 		file.delete();
			        	 		file.createNewFile();
			        	 	}
				        	else {
					        	 file.createNewFile();
					        }	         
				        FileOutputStream os;
						try 
						{		
							os = new FileOutputStream(file);
							
						    // The file is re-encoded as JPEG at quality 60. A failure here is only
						    // printed, and the upload below still goes ahead with whatever the
						    // file holds.
						    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
				            os.close();	
				        } catch (Exception e) {
				            e.printStackTrace();
				        }
						
				        //Upload the file and send msg
				        ws = new SC_WebService("www.plantportal.example",listener);
			        	// Sends the image with the stored idf, idg and nota. The reply comes back
			        	// through the listener's SetItemXat, which reloads the chat page.
			        	ws.SetItemXat(AppSettings.get_user_email(this), AppSettings.get_user_password(this), pathImage,idf,idg, nota, true);
					
			        } catch (FileNotFoundException e) {
						
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
		     }
			else  if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK)
		     {
		    	
		    	 try
		    	 {
			         
		    		 if (this.bitmap!=null)
		    			 this.bitmap.recycle();
		    		 
		    		 // Gallery results arrive as a content Uri, so the image is read through the
		    		 // content resolver rather than from a file path.
		    		 InputStream stream = getContentResolver().openInputStream(data.getData()); //Uri
		    		 this.bitmap = BitmapFactory.decodeStream(stream);
		    		 
		    		 //Write the image in order to upload it
		    		 String pathImage = "smartclima/tmp.jpg";
		    		 File file = new File(Environment.getExternalStorageDirectory(), pathImage);
		    		 file.getParentFile().mkdirs();
			        	 	if (file.exists())  {
			        	 		file.delete();
			        	 		file.createNewFile();
			        	 	}
				        	else {
					        	 file.createNewFile();
					        }	         
				        FileOutputStream os;
						try 
						{		
							os = new FileOutputStream(file);
							
						    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os);
				            os.close();	
				        } catch (Exception e) {
				            e.printStackTrace();
				        }
						
				        //Upload the file and send msg
				        ws = new SC_WebService("www.plantportal.example",listener);
			        	ws.SetItemXat(AppSettings.get_user_email(this), AppSettings.get_user_password(this), pathImage,idf,idg, nota, true);
					
				    // The input stream is closed only after the upload call returns, and only if
				    // nothing before it threw.
				    stream.close();
					
			         	
			        } catch (FileNotFoundException e) {
						
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
		     }
		    // Results are always passed on to the superclass, whichever branch handled them.
		    super.onActivityResult(requestCode, resultCode, data);
		}
		
	    // Custom WebClient sub-class so that we can control what happens when a user clicks a link on the WebPage.
	    // By default Android passes this off to the default WebBrowser application.
	    public class myWebClient extends WebViewClient
	    {
	    	/**
	    	 * At most one progress dialog is tracked. Each new page start dismisses the previous
	    	 * one before showing its own.
	    	 */
	    	private ProgressDialog pDialog;
	    	private Bundle webViewBundle;
	    	
	    	@Override
	    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	  
	    	    // A failed load is stopped, its dialog dismissed and the view blanked, so no
	    	    // partial error page stays on screen, and a toast reports the failure.
	    	    view.stopLoading();
	    	    if (pDialog!=null)
	    	    	pDialog.dismiss();
	    	    view.loadUrl("about:blank");
	    	
	    	    Toast.makeText(getApplicationContext(), 
		        		   "Error carregant les dades", Toast.LENGTH_LONG).show();
	    	}
	    	
	    	@Override
	    	  public void onPageStarted( WebView view, String url, Bitmap favicon ) {
	    		if (pDialog!=null)
	    			pDialog.dismiss();
	    		pDialog  = new ProgressDialog(Main.this);
	          	pDialog.setTitle("Loading");
	          	pDialog.setMessage("Loading page");
	          	pDialog.setIndeterminate( false );
	          	pDialog.setCancelable( true );
	          	pDialog.show();
	    	    super.onPageStarted(view, url, favicon);
	    	  }
	    	
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	        
	        	// AnalizeUrlActions always returns true, so every link is loaded inside this
	        	// WebView rather than handed to a browser. Loading it here starts a fresh GET.
	        	if (AnalizeUrlActions(view, url))
	        	{
	        		//load the url inside the WebView
		        	view.loadUrl(url);
		            return true;
	        	}
	        	else
	        	{
	        		view.stopLoading();
	        		return false;
	        	}
	          
	        }
	        
	        /**
	         * Reads the query string to decide whether the page is a chat page. Example:
	         * "...?option=6&Finca=12&idg=3" splits into option=6, finca "12" (the key is matched
	         * case-insensitively) and idg "3". Case 6 then stores both ids and shows the chat bar.
	         * A URL with no '?' changes nothing.
	         */
	        private boolean AnalizeUrlActions(WebView view,String url)
	        {
	        	try
	        	{
		        	String [] parts = url.split("\\?"); 
		        	String [] params;
		        	int option=-1;
		        	String finca,idg;
		        	
		        	finca="";idg="";
		        	if (parts.length>1)
		        	{
		        		params = parts[1].split("&");
		        		for (int x=0; x<params.length;x++)
		        		{
		        			parts = params[x].split("=");
		        			if (parts[0].equalsIgnoreCase("option"))
		        			{
		        				// A key without a value, such as "option=", makes parts[1] throw;
		        				// the catch below then returns true with whatever state had
		        				// already been set.
		        				option =Integer.parseInt(parts[1]); //Warning if not exist!!!
		        			}
		        			else
		        			{
		        				if (parts[0].equalsIgnoreCase("finca"))
		        					finca = parts[1];
		        				else
		        					if (parts[0].equalsIgnoreCase("idg"))
		        	        			idg = parts[1];
		        			}
		        		}
		        		
		        		// Options 5 and 6 share the chat bar. Any other option hides it, and a
		        		// query with no option key counts as -1.
		        		switch (option) {
		        		case 5: 
		        		case 6: 
		        			Main.this.idg=idg;
		    				Main.this.idf=finca;
		    				setXatVisibility(true);
		        			break;
		        			
		                default: 
		                	setXatVisibility(false);
		                	break;
		                }
		        	}
	        	}
	        	catch (Exception ex)
	        	{
	        		return true;
	        	}
	        	return true;
	        }
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	        	
	        	// The URL is analyzed again after loading, so pages reached by redirects, history
	        	// or POST also update the chat context and the bar's visibility.
	        	AnalizeUrlActions(view, url);
	        	
	        	if (pDialog!=null)
	        		pDialog.dismiss();
	        	// View state is saved into the bundle only once, after the first page finishes,
	        	// because later finishes see a non-null bundle.
	        	if (webViewBundle == null) {
	        	    webViewBundle = new Bundle();
	        	    view.saveState(webViewBundle);
        	   }
	            super.onPageFinished(view, url);
	        }
	    }

	        class MyWebChromeClient extends WebChromeClient {

	            @Override
	            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

	                    // Replaces the WebView's JavaScript confirm() with a native dialog.
	                    // Returning true tells the WebView that the app will answer the JsResult,
	                    // and each button does so with confirm or cancel.
	                    new AlertDialog.Builder(myApp)
	                            .setTitle("App Titler")
	                            .setMessage(message)
	                            .setPositiveButton(android.R.string.ok,
	                                    new DialogInterface.OnClickListener() {        
	                                        public void onClick(DialogInterface dialog, int which) {
	                                            result.confirm();
	                                        }
	                                    })
	                            .setNegativeButton(android.R.string.cancel,
	                                    new DialogInterface.OnClickListener() {                  
	                                        public void onClick(DialogInterface dialog, int which) {
	                                            result.cancel();
	                                        }
	                                    })
	                            .create()
	                            .show();

	                    return true;
	                }

	        }
	    }
