/*
 * Fetches a plugin screen definition from the server, turns it into UIObjectItem cells, builds
 * Android views for them, and on confirm checks required parameters before sending the workflow.
 * onCreate takes one of three paths: it reuses cells cached on the current Service, runs a
 * one-touch confirm request, or starts getPluginXML. That request chain parses the response, then
 * getParameters collects required and encrypted parameter IDs, and its completion calls
 * getPluginUI when uiMode is "1" or launchServiceFragment otherwise. Server responses are written
 * as files under the temp dir's SLNXZip folder and read back by path. onCreateView builds a view
 * per cell and records it in itemMapping, which the confirm button hands to verification.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.rest.EncryptUtil;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Screen fragment for a plugin service; getDisplayedCells and pluginPropertiesChanged are its
 * overrides of PluginPropertiesCallback, giving the callback the current cells and the
 * item-to-view map.
 */
public class GatherMetaDataFragment extends Fragment implements PluginPropertiesCallback{
	static public int MAX_BUTTON_WIDTH = 250;
	/**
	 * Created and shown in getPluginXML; the request listeners of both getPluginXML and
	 * getPluginUI dismiss it, so getPluginXML must have run before getPluginUI's listener fires.
	 */
	protected ProgressDialog progress;		
	/**
	 * Read by addErrorScreen as the template for the error label and button, so it must be set
	 * before errorOccurred leads there.
	 */
	UIObjectItem currentObjectItem;
	String photoPath;
	/**
	 * Replaced in getPluginXML and published as WorkflowActivity.globalMainScreenItem before the
	 * request goes out.
	 */
	UIObjectItem mainScreenItem;
	/**
	 * Copied into the set field of both error-screen items; -1 until something assigns it.
	 */
	int currentSet = -1;
	/**
	 * Master list filled by parsing; in onCreate it can become the very list stored on the
	 * Service, so edits to it also change service.cells.
	 */
	ArrayList<UIObjectItem> cells = new ArrayList<UIObjectItem>();
	/**
	 * Links each built item to its view; filled in onCreateView and passed to verifyControls,
	 * setViewMap and pluginPropertiesChanged.
	 */
	private HashMap<UIObjectItem, View> itemMapping = new HashMap<UIObjectItem, View>();
	/**
	 * Ordered copy of cells that onCreateView sorts by position, keeping the order of cells itself
	 * unchanged.
	 */
	ArrayList<UIObjectItem> displayedCells = new ArrayList<UIObjectItem>();
	/**
	 * When true after a parse, parsePluginXML swaps the whole screen for addErrorScreen's label
	 * and button.
	 */
	boolean errorOccurred = false;
	/**
	 * Filled by parsePluginXMLMain through a StringBuilder; the value "1" makes getParameters
	 * continue with getPluginUI instead of launchServiceFragment.
	 */
	String uiMode = "";
	/**
	 * Builds views, runs control verification and keeps additionalCells, which are copied to and
	 * from the Service.
	 */
	EventCaller aCaller = new EventCaller();
	/**
	 * Null means not yet fetched: getParameters only sends its request while this is null, and the
	 * confirm check only runs when it holds at least one entry.
	 */
	ArrayList<String> parameters;
	/**
	 * Set from the fragment arguments in onCreate, then overwritten by getPluginUI with the
	 * service's servicePluginScreenID.
	 */
	String serviceID;
	BaseAdapter pluginAdapter; //adapter for the dynamic components

	/**
	 * Maps the id attribute of each idMapping element to its propertyId; rebuilt from scratch on
	 * every parse.
	 */
	private HashMap<String, String> idMapping = new HashMap<String, String>();
	String workflowName = "";
		
	@Override
	public ArrayList<UIObjectItem> getDisplayedCells() {
		return displayedCells;
	}
	
	
	/**
	 * Shows a non-cancelable spinner and sends a changeScreen request carrying the project ID,
	 * serviceID as the file id and the language. On success the response saved under serviceID is
	 * parsed and the parameter request starts; on failure an error alert ends the chain with cells
	 * still empty.
	 */
	public void getPluginXML(final String serviceID)
	{		
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.getting_config));
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
				
		// Both values come from the fragment arguments, so getArguments() must be non-null before
		// this runs.
		workflowName = getArguments().getString("wfName");
		photoPath = getArguments().getString("photo");
		this.mainScreenItem = new UIObjectItem();
		
		WorkflowActivity myParent = (WorkflowActivity) this.getActivity();
		WorkflowActivity.globalMainScreenItem = mainScreenItem;
		
		//first we request the screen XML of the plugin
		String xmlSOAP = 
				"<?xml version='1.0' encoding='UTF-8' ?>" +
				"<methodRequest name=\"changeScreen\"> <category type=\"string\" encrypt=\"false\">" +
				"dist-setting" +
				"</category>  <targetid type=\"map\"> <key id=\"screenId\" type=\"string\" encrypt=\"false\">" +
				SLNX.getGlobalProjectID() +
				"</key> </targetid>  <targetparam type=\"map\"> <key id=\"loadScreenMode\" type=\"string\" encrypt=\"false\">loadScreenModeById</key>  </targetparam>" +
				"  <fileid type=\"list\"> <element index=\"0\" type=\"string\" encrypt=\"false\">" +
				serviceID +
				"</element></fileid>" +
				"  <language type=\"string\" encrypt=\"false\">" +
				SLNX.getLanguage() +
				"</language>  <isSubjectRequired type=\"boolean\">false</isSubjectRequired></methodRequest>";
		
			// The XML is built by plain concatenation, so the project ID, serviceID and language
			// go into the request as they are.
			RestServices.callSsaMethod(getActivity(), xmlSOAP, new RequestListener<File[]>() {
				@Override
				public void onRequestFailure(SpiceException matchLocationFailure) {
	            // Handle Failure
					progress.dismiss();
					// Nothing further runs after a failure: getParameters is never reached and no
					// UI is built.
					new AlertUtility(getActivity(), R.string.error_title, R.string.error_connecting, null, null, null, null, null);
					return;

	            }
	        @Override
			public void onRequestSuccess(File[] result) {
       
				// The spinner is dismissed before parsing, and parsePluginXML catches its own
				// exceptions, so the dialog cannot stay up on a bad response.
				progress.dismiss();
	            //success, so go ahead and parse and display the view
				parsePluginXML(serviceID, false);
				
				// getParameters only sends its request when parameters is null; without this reset
				// a list left from an earlier load would skip the request and the chain would
				// never reach getPluginUI or launchServiceFragment.
				parameters = null;
				getParameters();
	            
	        }			
	        });
	}


	/**
	 * Reads line by line and appends without separators, so line breaks are dropped: "<a>\n<b>"
	 * becomes "<a><b>". InputStreamReader uses the platform default charset, and closing the
	 * reader also closes the stream.
	 */
	private static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line);
	    }
	    reader.close();
	    return sb.toString();
	}


	/**
	 * A missing file makes FileInputStream throw, and callers treat that like any other parse
	 * failure.
	 */
	protected static String getStringFromFile (String filePath) throws Exception {
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();
	    return ret;
	}

	/**
	 * Reads the response saved under serviceID, rebuilds idMapping, lets parsePluginXMLMain fill
	 * cells and uiMode, then adds email destination mappings to those cells. getUI is passed
	 * through to parsePluginXMLMain unchanged. Any exception ends in a connection-error alert,
	 * leaving cells as filled so far.
	 */
	public void parsePluginXML(String serviceID, boolean getUI)
	{
		try {
			
		String root = SLNX.getTempDir();
		String responseFileLocation = root + "/SLNXZip/" + serviceID;
		String xml;

			// The server stores each screen response in SLNXZip under the service ID, so the name
			// here must match the fileid or fileName sent in the request.
			xml = getStringFromFile(responseFileLocation) ;
		
		
		          
		Log.v("parsePluginXML",   xml );
		  		
		// Runs before parsePluginXMLMain because that call receives idMapping to resolve property
		// IDs while creating cells.
		determineIdMappings(xml, idMapping);
		
		StringBuilder sUIMode = new StringBuilder();
		EventCaller.parsePluginXMLMain(xml, cells, idMapping, sUIMode, getUI);
		// Must run after cells is filled, since it looks up each destination's object by ID in
		// cells.
		determineAdditionalIdMappings(xml, cells); // this code fills out mapping IDs for email destinations
		uiMode = sUIMode.toString();
		// On error the parsed cells are discarded and replaced by the error label and button.
		if (errorOccurred) {
			addErrorScreen();
		return;
		}

		}
		
		catch (Exception e) {
			// Parse and I/O problems are only reported through the alert; callers such as
			// getPluginXML's listener go on with the next step anyway.
			e.printStackTrace();
			new AlertUtility(getActivity(), R.string.error_title, R.string.error_connecting, null, null, null, null, null);
		}
						
	}	
	
	/**
	 * Sends a getUI request with eventID onInit for the current service's plugin screen. On
	 * success the response is parsed with getUI true, cells are initialized, and the fragment
	 * tagged PluginFragment is refreshed and reattached so its views are rebuilt from the new
	 * cells.
	 */
	public void getPluginUI()
	{		
		//first we hit getUI to get items
			Service currentService = (Service) SLNX.getGlobalServices().get(SLNX.getGlobalServiceTagID());
			// serviceID is switched to the plugin screen ID so that both the request and
			// parsePluginXML use that file name.
			serviceID = currentService.servicePluginScreenID;
			String xmlSOAP = 
					"<?xml version='1.0' encoding='UTF-8' ?>" +
					"<methodRequest name=\"getUI\"><currentProjectId type=\"string\" encrypt=\"false\">"+ SLNX.getGlobalProjectID() + "</currentProjectId>" +
					"<pluginId type=\"string\" encrypt=\"false\">" + SLNX.getGlobalPluginID()  + "</pluginId>" + 
					"<pluginType type=\"string\" encrypt=\"false\">output</pluginType>"+
					"  <pluginIndex type=\"string\" encrypt=\"false\">" + SLNX.getGlobalPluginIndex()  + "</pluginIndex><screenId type=\"string\" encrypt=\"false\">" +
					serviceID + 
					"</screenId><eventID type=\"string\" encrypt=\"false\">onInit</eventID>"+
					EventCaller.getTargetParameters(null, "", currentService.adminPresets, null)+
					EventCaller.getSystemParameters() +
					"<fileName type=\"string\" encrypt=\"false\">" +
					serviceID + 
					"</fileName><uiParts type=\"map\" />"+
					"  <language type=\"string\" encrypt=\"false\">" +
					SLNX.getLanguage() +
					"</language><isSubjectRequired type=\"boolean\">false</isSubjectRequired></methodRequest>";
			
				RestServices.callSsaMethod(getActivity(), xmlSOAP, new RequestListener<File[]>() {
				
					@Override
					public void onRequestFailure(SpiceException matchLocationFailure) {
		            // Handle Failure
						progress.dismiss();
						// On failure no cells are initialized and the previously built views stay
						// as they were.
						new AlertUtility(getActivity(), R.string.error_title, R.string.error_connecting, null, null, null, null, null);
						return;

		            }
		        @Override
				public void onRequestSuccess(File[] result) {
	        
					// This dismisses the same dialog created by getPluginXML, which must therefore
					// already exist.
					progress.dismiss();					
		            //parse the received UI and initialize the controls
					
		            parsePluginXML(serviceID, true);
		            // Drops cells without an ID and runs their init methods before the views are
		            // rebuilt below.
		            launchServiceFragment();
		            
		            //and now, i need to invoke a visual update
		            GatherMetaDataFragment gf = (GatherMetaDataFragment)getActivity().getSupportFragmentManager().findFragmentByTag("PluginFragment"); 
		            // The fragment must be registered under the tag PluginFragment, otherwise gf
		            // is null here.
		            gf.refreshDisplayedCells();
		            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		            // Detaching and attaching in one transaction tears down and recreates the view
		            // hierarchy, so onCreateView runs again and builds views from the newly parsed
		            // cells.
		            ft.detach(gf);		   
		            ft.attach(gf);
		            ft.commit();		
		            
		        }
		        
	        		        
		        });
	}
	
	/**
	 * Removes cells with a null ID, runs the init methods of the rest and refreshes the displayed
	 * list and any existing adapter.
	 */
	private void launchServiceFragment(){
		int i;
		for (i = 0; i < cells.size();i++){
			if (cells.get(i).ID == null){
				//we need to remove as its an undefinied control
				cells.remove(i);
				// Stepping back re-checks the element that shifted into slot i: for IDs [a, null,
				// null, b], i=1 removes a null, i returns to 0 then 1, removes the second null,
				// and leaves [a, b].
				i--;
			}
		}
		EventCaller ec = new EventCaller();
		// Init methods start at index 0 with the current activity, the cleaned cells and the
		// fragment's present view, which may still be null if onCreateView has not run.
		ec.callInitMethods(0, (WorkflowActivity)getActivity(), cells, getView());
		
        refreshDisplayedCells();
        // pluginAdapter exists only after onCreateView built a folder, email or listbox selector.
        if (pluginAdapter != null) {
        	pluginAdapter.notifyDataSetChanged();
        }
       
	}
				
    /**
     * For each property element, reads its value children, ignoring option children, as
     * destination expressions. Braces are stripped and the text is split at the first '#', else at
     * the first '.': "{Field1#(cc)}" gives objID "Field1" and type "(cc)". With no separator
     * posDest is 0, objID is empty, and only a cell with an empty ID can match. Parse errors are
     * printed and leave the cells as mapped so far.
     */
    static void determineAdditionalIdMappings(String xml, ArrayList<UIObjectItem> cells){
    	//we have to use DOM to pull out manual email mappings (aka destinations)
    	
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); //Set up factory to parse XML file
        // verifyXMLRoot is applied before parsing, as in determineIdMappings.
        InputSource is = new InputSource( new StringReader( EventCaller.verifyXMLRoot(xml) ) );
        DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			
			 NodeList properties = doc.getElementsByTagName("property");
	         for (int i = 0; i <  properties.getLength(); i++) {  
	            org.w3c.dom.Node n = properties.item(i);
	            if (n != null && n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
	               Element e = (Element) n;
	               String IDmapping = e.getAttribute("id"); // we need our main mappingID
	               String required = e.getAttribute("required");
	               // getAttribute returns an empty string, not null, for a missing attribute, so
	               // properties without required are scanned too.
	               if (required != null) {
		               NodeList children = n.getChildNodes();
		               for (int k = 0; k < children.getLength();k++){
		            	   org.w3c.dom.Node nc = children.item(k); // grab root
		            	   if (nc != null && nc.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				               Element ec = (Element) nc;
				               if (!ec.getNodeName().equalsIgnoreCase("option")) // don't want option redundant info
				               {
				            	   if (ec.getNodeName().equalsIgnoreCase("value")) {
				            		   //we are interested in this element as this provides additional mapping of elements (destinations)
				            		   String dest = ec.getTextContent().replace("{", "").replace("}", "");
				            		   int posDest = dest.indexOf("#");
				            		   if (posDest == -1) {
				            			   posDest = dest.indexOf("."); // sometimes its just . instead of #
				            			   if (posDest == -1) {
				            				   posDest = 0; // we have a static email value here
				            			   }
				            		   }
				            		   String objID = dest.substring(0, posDest); //get the objID which is the field mapped to the destination
				            		   String type = dest.substring(posDest + 1, dest.length()); //get the destination value type aka cc or bcc
				            		   UIObjectItem object = findTarget(cells, objID);
				            		   if (object != null) {
				            			   // The first property that names a cell with an empty
				            			   // mappingID becomes its main mapping; a later different
				            			   // property is filed as cc, bcc or replyTo by the suffix
				            			   // in the destination.
				            			   if (object.mappingID.isEmpty()) { //this is probably a previously configured textfield hence its empty
				            				   object.mappingID = IDmapping;
				            			   }
				            			   else if (!object.mappingID.equalsIgnoreCase(IDmapping))
				            			   {
					            			   // "(bcc)" does not contain "(cc)", so testing cc
					            			   // first does not catch bcc destinations; a type with
					            			   // none of the three suffixes changes nothing.
					            			   if (type.contains("(cc)")) {
					            				   object.emailCcMappingID = IDmapping;
				            				   }
					            			   else if (type.contains("(bcc)")) {
					            				   object.emailBccMappingID = IDmapping;
				            				   }
					            			   else if (type.contains("(replyTo)")) {
					            				   object.emailReplyToMappingID = IDmapping;
				            				   }
				            			   }
				            			   
				            			   
				            		   }
				            	   }

				               }
		            	   }
		               }
	               } //end if required
	            }
	         }
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

    	
		
	}

    /**
     * Returns the first cell whose ID matches case-insensitively, or null; a cell with a null ID
     * never matches because equalsIgnoreCase(null) is false.
     */
    private static UIObjectItem findTarget (ArrayList<UIObjectItem> cells, String ID){
       	for (UIObjectItem cell : cells){
    		if (ID.equalsIgnoreCase(cell.ID) ) {
    			return cell;
    		}
    	}
    	
    	return null;
    }

	/**
	 * Clears the map first so mappings from an earlier screen never persist, even when this parse
	 * fails. Every idMapping element stores id to propertyId; a repeated id keeps the last
	 * propertyId. Missing attributes come back as empty strings, so such elements are stored with
	 * an empty key or value.
	 */
	static void determineIdMappings (String result, HashMap<String, String> mappings){
		mappings.clear();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); //Set up factory to parse XML file
        InputSource is = new InputSource( new StringReader( EventCaller.verifyXMLRoot(result) ) );
        DocumentBuilder builder;
        
        try {
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			XPathFactory.newInstance();
			NodeList idMappings = doc.getElementsByTagName("idMapping"); 
	         for (int i = 0; i <  idMappings.getLength(); i++) {  
	            org.w3c.dom.Node n = idMappings.item(i);
	            if (n != null && n.getNodeType() == n.ELEMENT_NODE) {
	               Element e = (Element) n;
	               String id = e.getAttribute("id");
	               String pluginPartId = e.getAttribute("pluginPartId");
	               String propertyId = e.getAttribute("propertyId");
	               if (id != null && pluginPartId != null && propertyId != null) {
	            	   mappings.put(id,  propertyId);
	               }
	            }
	         }
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
			
	        
        

	}
    /**
     * Keeps the instance across configuration changes and picks one of three ways to get cells:
     * one-touch confirmation text, cells cached on the Service, or the full server request chain.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRetainInstance(true); // ensure state is persisted across screen orientation change
    	serviceID = getArguments().getString("selectedServiceID");
    	Service service = (Service) SLNX.getGlobalServices().get(SLNX.getGlobalServiceTagID());
    	// In one-touch mode only the confirmation label is shown; no plugin screen is requested
    	// and cached cells are ignored.
    	if (SLNX.getGlobalIsOneTouchScan()){
    		GetConfirmText(service);
    	}
    	else {
	    	// Cells were stored on the Service by an earlier confirm, so the server round trips
	    	// are skipped.
	    	if (service.cells != null && service.cells.size() > 0) {
	    		
	    		//we already did this step so use from global variables instead to pass along directly
	    		cells = service.cells;  
	    		refreshDisplayedCells();
	    		
	    	}
	    	else{
	    		// Starts the chain getPluginXML, getParameters, then getPluginUI or
	    		// launchServiceFragment.
	    		getPluginXML(serviceID);
	    	}	
	    	
	    	// Restores extra cells saved by the confirm button so the parameter check can find
	    	// mappings held there.
	    	if (service.additionalCells != null) {
	    		aCaller.additionalCells = service.additionalCells;
	    	}
    	}

    }

    /**
     * Writes the confirm request XML and the credential ID to Request.xml and Request.CredentialID
     * in the temp dir, attaches both to a multipart body and submits it. On success it reads
     * SLNXZip/Response.xml, takes the confirmation text from it and shows it as a label cell with
     * ID oneTouch.
     */
    private void GetConfirmText(Service service){
    	String xmlRequest = EventCaller.getConfirmRequest(service);		
		// Browser-compatible multipart with a fixed boundary and the platform default charset.
		MultipartEntity httpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
				"14737809831466499882746641449", Charset.defaultCharset());
		try {
			String path = SLNX.getTempDir();
   		 	File f=new File(path + File.separator + "Request.xml");
            // Creates the temp directory if needed so the FileOutputStream can open the file.
            f.getParentFile().mkdirs();
   		 	FileOutputStream os = new FileOutputStream(f);
            // getBytes uses the platform default charset.
            os.write(xmlRequest.getBytes());
            os.flush();
            os.close();
            httpEntity.addPart("Request.xml", new FileBody(f));
            
            String credentialID = SLNX.getInstance().getCredentials(); 
            File credentials=new File(path + File.separator + "Request.CredentialID");
            credentials.getParentFile().mkdirs();
   		 	FileOutputStream os2 = new FileOutputStream(credentials);
            os2.write(credentialID.getBytes());
            os2.flush();
            os2.close();
            httpEntity.addPart("Request.CredentialID", new FileBody(credentials));
		} catch (IOException e) {
			// If a write fails the entity is still submitted, carrying only the parts added before
			// the failure.
			e.printStackTrace();
		}
        
    	RestServices.callSsaMethodJobSubmit(getActivity(), httpEntity, new RequestListener<File[]>() {
    		@Override
			public void onRequestFailure(SpiceException matchLocationFailure) {
    			// On failure no label is added, so the screen stays empty apart from the footer.
    			new AlertUtility(getActivity(), R.string.error_title, R.string.error_connecting, null, null, null, null, null);
    			return;

            }
			@Override
			public void onRequestSuccess(File[] arg0) {
				try {
					String root = SLNX.getTempDir();
					String responseFileLocation = root + "/SLNXZip/Response.xml" ;
					String xml = getStringFromFile(responseFileLocation) ;
					String confirmText = EventCaller.parseConfirmResponse(xml);
					Log.v("callSsaMethodJobSubmit",  confirmText );
			//show the confirmation text as a label
						UIObjectItem ui = new UIObjectItem();
						ui.ID = "oneTouch";
						ui.type = "UILabel";
						ui.label = confirmText;
						ui.isEnabled = "true";
						ui.isVisible = "true";
						// The label is added to cells first, so if the view below cannot be built
						// now, a later onCreateView still shows it.
						cells.add(ui);
						
				        // buildView gets no cell list or parent layout here, unlike the call in
				        // onCreateView.
				        View aView = aCaller.buildView(ui, null, null);
						// If the fragment has no view yet, getView() is null and the resulting
						// exception is caught below, leaving the label in cells for onCreateView
						// to build.
						LinearLayout layout = (LinearLayout) getView().findViewById(R.id.flowLayout);
						if (layout != null) {
							layout.addView(aView);
						}
							
						
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
	        });
    }
    
	 /**
	  * Replaces all content with a label and a button that both copy currentObjectItem's size,
	  * position, label, object ID and visibility, with empty mapping IDs. Both lists are cleared
	  * first so no parsed cell survives.
	  */
	 public void addErrorScreen(){
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
			  int px_dense = metrics.densityDpi;
			  
			cells.clear();
			displayedCells.clear();
			
		    UIObjectItem uil = new UIObjectItem();
			uil.height = currentObjectItem.height;
			uil.width = currentObjectItem.width;
			uil.type = "UILabel";
			uil.label = currentObjectItem.label;
			uil.set = currentSet;
			uil.x = currentObjectItem.x;
			uil.y = currentObjectItem.y;
			uil.objectID = currentObjectItem.objectID;
			uil.mappingID = "";
			uil.isVisible = currentObjectItem.isVisible;
			cells.add(uil);
			displayedCells.add(uil);
			
			UIObjectItem uib = new UIObjectItem();
			uib.height = currentObjectItem.height;
			uib.width = currentObjectItem.width;
			uib.type = "UIButton";
			uib.label = currentObjectItem.label;
			uib.set = currentSet;
			uib.x = currentObjectItem.x;
			uib.y = currentObjectItem.y;
			uib.objectID = currentObjectItem.objectID;
			uib.mappingID = "";
			uib.isVisible = currentObjectItem.isVisible;
			cells.add(uib);
			displayedCells.add(uib);
	}
	  
	 /**
	  * Rebuilds displayedCells as a copy of cells in the same order; being a separate list,
	  * sorting it in onCreateView leaves cells untouched.
	  */
	 public void refreshDisplayedCells(){
		 displayedCells.clear();
	   	 for (int i = 0; i < cells.size();i++){
		   	UIObjectItem aItem = cells.get(i);
	   	   	displayedCells.add(aItem);
	   	 }
	  }
		 
	 /**
	  * Marks the items only; onCreateView turns "false" into View.GONE the next time views are
	  * built, while views already on screen are not changed here.
	  */
	 public void makeCellsInvisible(){
	   	 for (int i = 0; i < cells.size();i++){
		   	UIObjectItem aItem = cells.get(i);
		   	aItem.isVisible = "false";
	   	 }
		  
	  }
	  
	 
	@Override
	public void pluginPropertiesChanged(ModAttributesArgs args) {
		// Delegates to aCaller with the current cells and item-to-view map so it can update both
		// models and views.
		aCaller.pluginPropertiesChanged(args, cells, itemMapping);
	}
	 
	 
	/**
	 * Only runs while parameters is null. On success it reads SLNXZip/Response.xml, fills
	 * parameters from the non-blank children of the first requiredParameter element, and fills the
	 * Service's ecryptedParameters with the id attributes of the encrypted-parameter entries.
	 * Success, parse error and request failure all continue to getPluginUI or
	 * launchServiceFragment.
	 */
	private void getParameters()
	{	
		//first we hit getParameters to get the required and encrypted parameters
		if (parameters == null) {
			final Service currentService = (Service) SLNX.getGlobalServices().get(SLNX.getGlobalServiceTagID());
			String xmlSOAP = 
					"<?xml version='1.0' encoding='UTF-8' ?>" +
					"<methodRequest name=\"getParameters\"><currentProjectId type=\"string\" encrypt=\"false\">"+ SLNX.getGlobalProjectID() + "</currentProjectId>" +
					"<pluginId type=\"string\" encrypt=\"false\">" + SLNX.getGlobalPluginID()  + "</pluginId>" + 
					"<pluginType type=\"string\" encrypt=\"false\">output</pluginType>"+
					"  <pluginIndex type=\"string\" encrypt=\"false\">" + SLNX.getGlobalPluginIndex()  + "</pluginIndex>" +
					EventCaller.getTargetParameters(null, "", currentService.adminPresets, null) +
					EventCaller.getSystemParameters() +
					"<uiParts type=\"map\" />"+
					"  <language type=\"string\" encrypt=\"false\">" +
					SLNX.getLanguage() +
					"</language><isSubjectRequired type=\"boolean\">false</isSubjectRequired></methodRequest>";
			
				RestServices.callSsaMethod(getActivity(), xmlSOAP, new RequestListener<File[]>() {
				
					@Override
					public void onRequestFailure(SpiceException matchLocationFailure) {
		            // Handle Failure
						new AlertUtility(getActivity(), R.string.error_title, R.string.error_connecting, null, null, null, null, null);
					    // The chain continues after a failure; parameters stays null, so the
					    // confirm button skips the required-parameter check.
					    if (uiMode != null && uiMode.equalsIgnoreCase("1")){
							getPluginUI();
						}
						else {
							launchServiceFragment();
						}
		            }
		        @Override
				public void onRequestSuccess(File[] result) {
	        
					String root = SLNX.getTempDir();					
						try {
							String responseFileLocation = root + "/SLNXZip/Response.xml" ;
							String xml = getStringFromFile(responseFileLocation) ;
						                           
						Log.v("getParameters",  xml );
							
						Document doc =  RestServices.createDocument(xml);
						Element docele = doc.getDocumentElement();
						docele.normalize();
						
						NodeList requiredParams = docele.getElementsByTagName("SimpleResult_parameterData_requiredParameter");
						if (requiredParams != null && requiredParams.getLength() > 0) {
							org.w3c.dom.Node node = requiredParams.item(0);
							NodeList nl = node.getChildNodes();
							if (nl != null && nl.getLength() > 0) {
								// parameters is only assigned when the element has children;
								// otherwise it stays null and the check at confirm is skipped.
								parameters = new ArrayList<String>();
								for (int j = 0; j < nl.getLength(); j++){
									org.w3c.dom.Node item = nl.item(j);
									String val = item.getTextContent();
									if (val != null && val.trim().length() > 0){
										parameters.add(val);
									}
								}								
							}
						}
						
						requiredParams = docele.getElementsByTagName("SimpleResult_parameterData_parameter_with_encryption");
						if (requiredParams != null && requiredParams.getLength() > 0) {
							org.w3c.dom.Node node = requiredParams.item(0);
							// With encrypt="true" each element child holds encrypted XML;
							// otherwise the outer elements themselves supply the id attributes
							// below.
							String edits = ((Element)node).getAttribute("encrypt");
							NodeList nl = node.getChildNodes();
							if (edits != null && edits.equalsIgnoreCase("true")){
								if (nl != null && nl.getLength() > 0) {									
									for (int j = 0; j < nl.getLength(); j++){
										org.w3c.dom.Node n = nl.item(j);
										if (n.getNodeType() == n.ELEMENT_NODE) {
											//we found the encrypted text
											String bbtext = "";
											String encrypt = n.getTextContent();
											// The child's text is decrypted with
											// EncryptUtil.decryptBlowfish and the result is parsed
											// as a separate XML document.
											bbtext = EncryptUtil.decryptBlowfish(encrypt);
											
											//reassign requiredParams with the decrypted content, later on we will grab encrypted entries from it
											Document doc2 =  RestServices.createDocument(bbtext);
											Element docele2 = doc2.getDocumentElement();
											docele2.normalize();
											NodeList encryptedParams = docele2.getChildNodes();
											if (encryptedParams != null && encryptedParams.getLength() > 0) {
												// When several encrypted children exist, the
												// children of the last one that parses are the ones
												// collected.
												requiredParams = encryptedParams;
											}
										}
									}
								}
							}
							
							// The list is emptied before filling so IDs from an earlier response
							// are not kept.
							if (currentService.ecryptedParameters == null) {
								currentService.ecryptedParameters = new ArrayList<String>();
							}
							currentService.ecryptedParameters.clear();
							
							for (int j = 0; j < requiredParams.getLength(); j++){
								// Every item must be an Element for this cast; any other node
								// throws, which ends collection there, though the finally block
								// still continues the chain.
								String val = ((Element)requiredParams.item(j)).getAttribute("id"); // grab attribute
								if (val != null && val.trim().length() > 0){
									currentService.ecryptedParameters.add(val);
								}
							}								
						}
							
						}
						catch (Exception e) {
							// the next step is started in finally
						}
						finally {
				            //now we have also pased encrypted parameters
							//we need to get UI if we were told
							if (uiMode != null && uiMode.equalsIgnoreCase("1")){
								// The finally block makes this step run whether parsing succeeded
								// or threw.
								getPluginUI();
							}
							else {
								launchServiceFragment();
							}
					

						}
	            
				}		        
			        });
		}
	}
		
	/**
	 * Sets the action bar title and icon, inflates the layout, computes the maximum control width,
	 * wires the confirm and cancel buttons, then builds a view for each displayed cell, top to
	 * bottom and left to right, and registers it in itemMapping.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		// 20 dp converted to pixels for the title font: at density 2.0 this gives 40.
		int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		// Static field, so the activity of whichever fragment created its view last is the one
		// EventCaller uses.
		EventCaller.callingActivity = getActivity();
		aCaller.inDialog = false;
		
		SpannableString s = new SpannableString(getArguments().getString("title"));
		s.setSpan(new TypefaceSpan("Title", fontSize), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		
		ActionBar ab  = getActivity().getActionBar();
		ab.setDisplayShowCustomEnabled(false);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(s);
		ab.setIcon(R.drawable.ic_home);

				
		View workflowView = inflater.inflate(R.layout.fragment_gather_meta_data, container, false);	
		
  	    LinearLayout flowLayout = (LinearLayout)workflowView.findViewById(R.id.flowLayout);
  	    FrameLayout.LayoutParams flowLayoutParams = new FrameLayout.LayoutParams(new ViewGroup.LayoutParams(
        	    ViewGroup.LayoutParams.MATCH_PARENT,
        	    ViewGroup.LayoutParams.WRAP_CONTENT
        	));
  	  // setMargins takes raw pixels, so these margins do not scale with screen density.
  	  flowLayoutParams.setMargins(20, 20, 20, 20); 
  	  flowLayout.setLayoutParams(flowLayoutParams);
  	  flowLayout.setGravity(Gravity.BOTTOM);
  	  flowLayout.setFocusableInTouchMode(true);
 
		
	        Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// A 1080-pixel-wide display gives (1080 - 20) * 0.85 = 901 pixels.
			GatherCustomMetaDataFragment.MAX_WIDTH = (int) (((float)size.x - 20) * 0.85); // Max width is 85% of screen width - padding
			
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	        View footer = workflowView.findViewById(R.id.footer);
	        

	       ((ImageButton) footer.findViewById(R.id.checkButton)).setOnClickListener(new View.OnClickListener() {
	    	  
               @Override
               public void onClick(View v) {
            	  // Stamps the service's plugin screen ID on every mapped item before
            	  // verification, which receives the whole map with event "onEnter".
            	  Service serviceInfo = (Service)SLNX.getGlobalServices().get(SLNX.getGlobalServiceTagID());
            	  Iterator<UIObjectItem> iterator = itemMapping.keySet().iterator();  
            	  while (iterator.hasNext()) {
            		  UIObjectItem item = iterator.next();  
            		  
            		  item.screenID = serviceInfo.getServicePluginScreenID();
            	  } 
            	  
            	  aCaller.verifyControls(itemMapping, "onEnter", new EventCaller.VerificationCompleteCallback() {
            		  
            		  @Override
						public void onVerificationComplete(){
            			  
		            	   // Saving cells and additionalCells on the Service lets a later onCreate
		            	   // reuse them instead of requesting the screen again.
		            	   Service rs = (Service) SLNX.getGlobalServices().get(SLNX.getGlobalServiceTagID());
		         			rs.cells = cells;	         				
		         			rs.additionalCells = aCaller.additionalCells;
		         			// Each required parameter must match a non-empty mappingID in
		         			// rs.cells, rs.extraScreens or any additionalCells list, and
		         			// "testpass" always counts as found. The loop stops at the first miss:
		         			// with parameters [A, B] and only A mapped, B fails and the error
		         			// dialog is shown.
		         			if (parameters != null && parameters.size() > 0) {
		         				//we need ot check
		         				boolean foundItem = false;
		         				for (String parameter : parameters) {
		         					foundItem = false;
		         					for (UIObjectItem uio : rs.cells) {
		         						if ((uio.mappingID != null && uio.mappingID.length() > 0 && uio.mappingID.equals(parameter)) || parameter.equals("testpass")) {
		         							foundItem = true;
		         							break;
		         						}
		         					}
		         					for (UIObjectItem uio : rs.extraScreens) {
		         						if ((uio.mappingID != null && uio.mappingID.length() > 0 && uio.mappingID.equals(parameter)) || parameter.equals("testpass")) {
		         							foundItem = true;
		         							break;
		         						}
		         					}

		         					if (!foundItem) {
		         						//check for additional screens
		         						for (ArrayList<UIObjectItem> values : rs.additionalCells.values()) {
		         							for (UIObjectItem uio : values){
		         								if ((uio.mappingID != null && uio.mappingID.length() > 0 && uio.mappingID.equals(parameter)) || parameter.equals("testpass")) {
		         									foundItem = true;
		         									break;
		         								}
		         							}
		         						}
		         					}
		         					if (!foundItem) {
		         						break;
		         					}
		         				}
		         				
		         				// After all parameters are found this follows the same rules as
		         				// the path without parameters below.
		         				if (foundItem) {
			                		   // With more than one output service the activity is
			                		   // finished instead of sending directly.
			                		   if (SLNX.getNumberOfOutputServices() > 1) {
			       	    				((WorkflowActivity)v.getContext()).finish();
			       	                }
			       	                else {
			       	                	if (rs.validateServiceRequirements() || SLNX.getGlobalIsOneTouchScan()){
			       	                		aCaller.performWorkflowSend(v, cells);
			       	                	}
			       	                	else {
					      		        	new AlertDialog.Builder(v.getContext())
					      		             .setTitle(R.string.error_title)
					      		             .setMessage(R.string.error_required_fields)
					      		             .setPositiveButton(android.R.string.ok, 
					      		                new DialogInterface.OnClickListener(){
					      		                   public void onClick(DialogInterface dialog, int which) { 
					      		                        dialog.dismiss();
					      		                        return;
					      		                 }
					      		             }).setIcon(android.R.drawable.ic_dialog_alert).show();
			       	                		
			       	                	}
			       	                }
		       						
		         				}
		         				else {
								  		new AlertDialog.Builder(v.getContext())
								  		.setTitle(R.string.error_title)
								  		.setMessage(R.string.error_required_fields)
								  		.setPositiveButton(android.R.string.ok, 
								  				new DialogInterface.OnClickListener(){
										  			public void onClick(DialogInterface dialog, int which) { 
										  				dialog.dismiss();
	        			                               return;
	        			           					}
										  		}).setIcon(android.R.drawable.ic_dialog_alert).show();
         	                	
		         				}
		         				
		         				// Ends here so the parameter-free path below does not run a second
		         				// time.
		         				return;
		         				
		         			}

		                		   // With a single output service the workflow is sent only when
		                		   // the Service's requirements validate or one-touch mode is on.
		                		   if (SLNX.getNumberOfOutputServices() > 1) {
		       	    				((WorkflowActivity)v.getContext()).finish();
		       	                }
		       	                else {
		       	                	if (rs.validateServiceRequirements() || SLNX.getGlobalIsOneTouchScan()){
		       	                		aCaller.performWorkflowSend(v, cells);
		       	                	}
		       	                	else {
				      		        	new AlertDialog.Builder(v.getContext())
				      		             .setTitle(R.string.error_title)
				      		             .setMessage(R.string.error_required_fields)
				      		             .setPositiveButton(android.R.string.ok, 
				      		                new DialogInterface.OnClickListener(){
				      		                   public void onClick(DialogInterface dialog, int which) { 
				      		                        dialog.dismiss();
				      		                        return;
				      		                 }
				      		             }).setIcon(android.R.drawable.ic_dialog_alert).show();
		       	                		
		       	                	}
		       	                }
		            		  }
            	  		});
            	  }
       		   });
	       
	       ((ImageButton) footer.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Pops the current screen from the shared screen stack, clears the global
					// plugin screen ID and navigates back.
					if (!EventCaller.serviceScreenId.isEmpty()){
						EventCaller.serviceScreenId.pop();						
					}
            		SLNX.setGlobalPluginScreenID("");

            	    getActivity().onBackPressed();
					
				}
		});
	       

	       // Restores the global plugin screen ID from the top of the screen stack, so returning
	       // to this screen reselects it.
	       if (!EventCaller.serviceScreenId.isEmpty()){
				SLNX.setGlobalPluginScreenID(EventCaller.serviceScreenId.lastElement());						
			}
			
	        // displayedCells is rebuilt from cells here because cells may have been replaced after
	        // the previous view was built.
	        refreshDisplayedCells(); //cells are filled during service call
			//SORT VIA coordinates top left to bottom right
			Collections.sort(displayedCells, new CustomComparator());
	        //populate this layout
		    for (int i = 0; i < displayedCells.size();i++){
		    	UIObjectItem item = displayedCells.get(i);
		    	View aView;
		    	// UITableView items are built by customType; an unmatched type keeps the blank
		    	// View created first.
		    	if (item.type.equalsIgnoreCase("UITableView")) {
					aView = new View(workflowView.getContext());					
		    		switch (item.customType){
		    		case "FolderSelector":
		                aView = inflater.inflate(R.layout.folder_selector, container, false);
		                
		    	        ListView folderList = (ListView) aView.findViewById(R.id.listFolderSelector); //set up the listview for items in list
		    	        // A retained FolderSelectorAdapter is reused with the new list and
		    	        // context, keeping its state across view rebuilds; otherwise a new one
		    	        // gets a copy of the values and this fragment as its callback.
		    	        if (!(pluginAdapter instanceof FolderSelectorAdapter)){
		    	        	if (item.values == null) {
		    	        		pluginAdapter = new FolderSelectorAdapter(new ArrayList<>(), workflowView.getContext(), item);
		    	        	}
		    	        	else {
			    	        	pluginAdapter = new FolderSelectorAdapter(new ArrayList<>(item.values), workflowView.getContext(), item);
		    	        	}
		    	        	((FolderSelectorAdapter)pluginAdapter).setCallback(this);
		    	        }
		    	        else {
			    	        ((FolderSelectorAdapter)pluginAdapter).setList(item.values);
			    	        ((FolderSelectorAdapter)pluginAdapter).setContext(workflowView.getContext());
		    	        }
		    	        
		    	        folderList.setAdapter(pluginAdapter);
		    	        pluginAdapter.notifyDataSetChanged();
		    			break;
		    		case "ItemSelector":		    			
		    			ItemSelector aSelector = new ItemSelector(item, workflowView.getContext());
		    			aView = aSelector.getItemSelectorControl(inflater, container);
		    			// Every ItemSelector gets this fixed mapping ID, overriding any parsed
		    			// value.
		    			item.mappingID = "AddressSelectorTo"; // Default case for item selctor
		    			break;
		    		case "EmailSelector":
		    			aView = inflater.inflate(R.layout.email_selector, container, false);
		    	        Spinner spinEmailSelector = (Spinner) aView.findViewById(R.id.spinEmailSelctorChoices);
		    	        // A retained EmailSelectorAdapter is kept and only given the new context;
		    	        // otherwise a new adapter is built for this item.
		    	        if (!(pluginAdapter instanceof EmailSelectorAdapter)){
		    	        	pluginAdapter = new EmailSelectorAdapter(workflowView.getContext(), item);
		    	        }
		    	        else {
		    	        	((EmailSelectorAdapter)pluginAdapter).setContext(workflowView.getContext());
		    	        }
		    	        spinEmailSelector.setAdapter(pluginAdapter);
		    	        pluginAdapter.notifyDataSetChanged();
		    			break;
		    		}
		    		
		    		// The item is stored as the view's tag so it can be recovered from the view.
		    		aView.setTag(item);
		    			    		
		    	}
		    	else if (item.type.equalsIgnoreCase("UIListbox")){
	                aView = inflater.inflate(R.layout.listbox_selector, container, false);
	                
	    	        ListView folderList = (ListView) aView.findViewById(R.id.listboxSelector); //set up the listview for items in list
	    	        // A retained ListboxSelectorAdapter gets the new list and context; otherwise a
	    	        // new one is created, with an empty list when the item has no values.
	    	        if (!(pluginAdapter instanceof ListboxSelectorAdapter)){
	    	        	if (item.values == null) {
	    	        		pluginAdapter = new ListboxSelectorAdapter(new ArrayList<>(), workflowView.getContext(), item);
	    	        	}
	    	        	else {
		    	        	pluginAdapter = new ListboxSelectorAdapter(item.values, workflowView.getContext(), item);
	    	        	}
	    	      }
	    	        else {
		    	        ((ListboxSelectorAdapter)pluginAdapter).setList(item.values);
		    	        ((ListboxSelectorAdapter)pluginAdapter).setContext(workflowView.getContext());
	    	        }
	    	        
	    	        folderList.setAdapter(pluginAdapter);
	    	        pluginAdapter.notifyDataSetChanged();
	    	        
	    	        
	    	        aView.setTag(item);
	    	        		 	
		    }
	    	else {
	    		//default
	    		aView = aCaller.buildView(item, cells, flowLayout);
	    	}

	    	// Items without a view are skipped and so never enter itemMapping or verification.
	    	if (aView != null) {
	    		//Set visibility now we applied some attributes
		        aView.setVisibility(("false".equalsIgnoreCase(item.isVisible) ? View.GONE : View.VISIBLE));

		    	// add view to flowlayout
			    flowLayout.addView(aView);
			    
			    itemMapping.put(item, aView);
	    	}
	       
    	        		    		    		
		    }
		    // The map is handed over only when it has at least one entry.
		    if (itemMapping != null && itemMapping.size() > 0) {
			    aCaller.setViewMap(itemMapping);
		    }
	        return workflowView;
	}
	

	 /**
	  * Orders items by y, then by x on the same row: (x=10, y=5) comes before (x=0, y=8), and on
	  * row y=5, x=3 comes before x=7.
	  */
	 public class CustomComparator implements Comparator<UIObjectItem> {
		  @Override
		  public int compare(UIObjectItem o1, UIObjectItem o2) {
	            int y1 = o1.y;
	            int y2 = o2.y; 
	            int x1 = o1.x;
	            int x2 = o2.x;
	            
	            if (y1 == y2) //same line so lets compare left to right
	            {
	            	if (x1 < x2)
	            			return -1;
	            	else if (x1 > x2)
	            		return 1;
	            	else
	            		return 0;
	            }
	            else {
	            	if (y1 < y2)
	            		return -1;
	            	else
	            		return 1;
	            }
	            
	        };
	 
	 }
	 
	 /**
	  * The settings item replaces the workflow container with WorkflowSettingsFragment and adds it
	  * to the back stack, so Back returns to this screen; other items go to the superclass.
	  */
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	            case R.id.action_settings:
	            	WorkflowSettingsFragment dsf = new WorkflowSettingsFragment();
	            	FragmentManager fm = getFragmentManager();        	             
	                FragmentTransaction ft = fm.beginTransaction();
	                ft.replace(R.id.workflow_fragment_container, dsf);
	                ft.addToBackStack(null);
	                ft.commit();
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }	

}
