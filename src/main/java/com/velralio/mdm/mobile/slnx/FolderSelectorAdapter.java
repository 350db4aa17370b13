/*
 * Backs a list of Folder rows that forms a tree picker. The user checks folders into a shared
 * selection list, opens a folder to load its children, moves up a level or back to the top, and
 * searches. Navigation state lives in three fields: list holds the rows on screen, parentNode is
 * the folder whose children they are, and selectedDestinations is the same list object as
 * item.selectedValues. Opening a folder and searching run EventCaller on an AsyncTask and apply
 * the results on the UI thread. Each check or uncheck goes through executeActionOnSelect, which
 * submits an "onSelect" request and passes the parsed reply to pluginPropertiesCallback.
 */
package com.velralio.mdm.mobile.slnx;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class FolderSelectorAdapter extends BaseAdapter implements
		ListAdapter {
	private Context context;
	/**
	 * Replaced in the constructor by item.selectedValues, so adding or removing here also changes
	 * the item's selection.
	 */
	ArrayList<Folder> selectedDestinations = new ArrayList<Folder>();
	/**
	 * Sentinel id for the synthetic top node. The up and root buttons do nothing while parentNode
	 * carries this id, compared without regard to case.
	 */
	public static final String FAKE_ROOT_NODE = "@fakeRootNode";
	PluginPropertiesCallback pluginPropertiesCallback;
	
	private ProgressDialog progress;

	/**
	 * The constructor and setList keep the caller's list object and change its contents in place
	 * rather than copying it.
	 */
	private ArrayList<Folder> list = new ArrayList<Folder>();
	
	/**
	 * The folder whose children are currently listed. Its label is shown in the header, and up
	 * navigation follows its parent links.
	 */
	private Folder parentNode = null;
	
	UIObjectItem item;

	/**
	 * Makes getView replay the "onSelect" action for already-selected destinations only once, on
	 * the first row it binds.
	 */
	boolean isInitialized = false;

	/**
	 * Resumes at item.parentNode when one is saved. Otherwise it builds a synthetic root over the
	 * given rows and points each row's parent at that root, so that going up from a first-level
	 * folder lands back at the top.
	 */
	public FolderSelectorAdapter(ArrayList<Folder> list,
			Context context, UIObjectItem item) {
		this.list = list;
		this.context = context;
		this.item = item;
		if (item.selectedValues == null) {
			item.selectedValues = new ArrayList<Folder>();
		}
		this.selectedDestinations = item.selectedValues;
		
		if (item.parentNode != null) {
			parentNode = (Folder) item.parentNode;
		} else {

			// need a fake root node to build the tree and back out to the top
			Folder fakeRootNode = new Folder();
			// A copy, so that later clearing or refilling list does not empty the root's children.
			fakeRootNode.children = new ArrayList<Folder>(list);
			fakeRootNode.id = FAKE_ROOT_NODE;
			fakeRootNode.label = "Root";
			parentNode = fakeRootNode;

			for (Folder child : list) {
				child.parent = fakeRootNode;
			}
		}
	}
	
	/**
	 * A null argument is ignored. Otherwise the rows are replaced in the same list object and the
	 * view is redrawn.
	 */
	public void setList(ArrayList<Folder> v) {
		if (v != null) {
			list.clear();
			
			list.addAll(v);
			
			notifyDataSetChanged();
		}
	}
	
	public void setCallback(PluginPropertiesCallback newCallback) {
		this.pluginPropertiesCallback = newCallback;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Binds one row and, on every call, also rebinds the toolbar controls that sit beside the
	 * list. Each listener captures this row's position and folder, so the controls act on
	 * whichever row was bound last.
	 */
	@SuppressLint({ "InflateParams", "DefaultLocale" })
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		//Check what is sent to determine if it is a selected value or a normal list of folders.
		final Folder currentFolderSelected;
			// The instanceof check fails only for a null element in list. In that case the row
			// falls back to the first selected value, or to null when nothing is selected.
			if(getItem(position) instanceof Folder){
				currentFolderSelected = (Folder) getItem(position);
			}
			else{
				if(item.selectedValues != null && item.selectedValues.size() > 0){
					currentFolderSelected = (Folder) item.selectedValues.get(0);
				}
				else{
					currentFolderSelected = null;
				}
				
			}
		//Attaches a folder without a parent to the fake root node.
		if(parentNode != null && parentNode.id.equals(FAKE_ROOT_NODE) && currentFolderSelected.parent == null){
			currentFolderSelected.parent = parentNode;
			parentNode.children.add(currentFolderSelected);
		}

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.folder_selector_item, null);
		}
		
		// The toolbar widgets are looked up in the list view's parent, so the layout must hold
		// them as siblings of the list.
		final ViewGroup par = (ViewGroup) parent.getParent();
		final Button btnTotal = (Button) par.findViewById(R.id.btnFolderSelectedDestinations);
		// Shows the label followed by the count, for example "label: 3" when three destinations
		// are selected.
		btnTotal.setText(context.getResources().getString(R.string.sel_dest_label) + ": " + selectedDestinations.size());

		btnTotal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
				dialog.setContentView(R.layout.dialog_selected_destinations);
				dialog.setTitle(context.getResources().getString(R.string.sel_dest_label));
				ListView mainList = (ListView) dialog.findViewById(R.id.selected_destinations_list);

				final FolderSelectorDialogAdapter folderSelectorAdapter;
				// The dialog gets the live list and a separate copy. On dismiss, the dialog
				// adapter's selectedDestinations list is treated as the kept set.
				folderSelectorAdapter = new FolderSelectorDialogAdapter(selectedDestinations,  new ArrayList<Folder>(selectedDestinations),
						context);
				mainList.setAdapter(folderSelectorAdapter);

				dialog.setOnDismissListener(new OnDismissListener() {
					public void onDismiss(DialogInterface arg0) {
						// Whatever remains after this removeAll was dropped in the dialog. For
						// example, if ours held A, B and C and the dialog kept A and C, only B
						// remains and gets the reverse action.
						selectedDestinations.removeAll(folderSelectorAdapter.selectedDestinations);
						
						for (Folder f : selectedDestinations) {
							// reverse the select action for each removed destination
							executeActionOnSelect(f, true);
						}
						
						// set our current selectedDestinations to the modified version
						selectedDestinations.clear();
						// The list is refilled in place rather than reassigned, so
						// item.selectedValues stays the same object.
						selectedDestinations.addAll(folderSelectorAdapter.selectedDestinations);
						
						notifyDataSetChanged();
					}

				});

				((Button) dialog.findViewById(R.id.btnDialogSelectedDestinationsOK)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}

		});

		// Up shows the siblings of parentNode, meaning its parent's children, and then moves
		// parentNode to that parent. For example, with A open under Root and then B open under A,
		// pressing up shows A's children and sets parentNode to A. When the parent has no recorded
		// children, parentNode is shown alone instead.
		final ImageButton btnUpFolder = (ImageButton) par.findViewById(R.id.btnFolderSelectorUpFolder);
		btnUpFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parentNode != null && !parentNode.id.equalsIgnoreCase(FAKE_ROOT_NODE)) {
					list.clear();
					// item.values mirrors list so that the item keeps the level currently on
					// screen.
					item.values.clear();
					
					if(parentNode.parent != null && parentNode.parent.children.size() > 0) {
						list.addAll(parentNode.parent.children);
						item.values.addAll(parentNode.parent.children);
					} else {
						list.add(parentNode);
						item.values.add(parentNode);
					}

					parentNode = parentNode.parent;
					notifyDataSetChanged();
				}
			}
		});
		
		// Follows parent links to the topmost node, which is the synthetic root when the
		// constructor built one, and lists its children.
		final ImageButton btnRootFolder = (ImageButton) par.findViewById(R.id.btnFolderSelectorRoot);
		btnRootFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parentNode != null && !parentNode.id.equalsIgnoreCase(FAKE_ROOT_NODE)) {
					while (parentNode.parent != null) {
						parentNode = parentNode.parent;
					}
					
					list.clear();
					list.addAll(parentNode.children);
					
					item.values.clear();
					item.values.addAll(parentNode.children);

					notifyDataSetChanged();
				}
			}
		});

		final CheckBox selectedFolder = (CheckBox) convertView.findViewById(R.id.checkSelectFolder);
		
		// Starts from the folder's own flag, then forces a check when any selected destination has
		// the same value, ignoring case. Search results are separate Folder objects, so they can
		// only be matched to tree rows by value.
		selectedFolder.setChecked(currentFolderSelected.isSelected);
		
		for (Folder folder : selectedDestinations) {
			if (folder.value.equalsIgnoreCase(currentFolderSelected.value)) {
				selectedFolder.setChecked(true);
			}
		}
		
		// Run the select action for items that were previously selected if we need to
		if(!isInitialized) {
			isInitialized = true;

			for (Folder selectedNode : selectedDestinations) {
				// Entries with a null or empty value are skipped when the selection is replayed.
				if (selectedNode != null && selectedNode.value != null && selectedNode.value.length() > 0) {
					executeActionOnSelect(selectedNode, false);
				}
			}
		}

		selectedFolder.setEnabled(Boolean.valueOf(item.isEnabled));
		
		
		selectedFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedFolder.isChecked()) {
					// this to remove the previous selection
					if(!item.allowMultipleSelection) {
						for (Folder selectedItem : selectedDestinations) {
							selectedItem.isSelected = false;
							
							View viewV = getViewByFolder(selectedItem, parent);
							if(viewV != null) {
								CheckBox checkBox = ((CheckBox) viewV.findViewById(R.id.checkSelectFolder));
								checkBox.setChecked(false);
							}
						}

						selectedDestinations.clear();
					}
						
					selectedDestinations.add(currentFolderSelected);
					
					((Folder) getItem(position)).isSelected = true;

					// false: not a reverse action
					executeActionOnSelect(currentFolderSelected, false);
				} else {
					// Removes every entry whose value matches this folder's value, ignoring case.
					// The iterator allows removal while looping.
					Iterator<Folder> i = selectedDestinations.iterator();
					while(i.hasNext()) {
						Folder s = i.next();
						if(s.value.equalsIgnoreCase(currentFolderSelected.value)) {
							s.isSelected = false;
							i.remove();
						}
					}
					
					// reverse the select action for this folder
					executeActionOnSelect((Folder) getItem(position), true);
				}
				
				// The count label is refreshed here because the click changes the selection size
				// outside getView.
				Button total = (Button) par.findViewById(R.id.btnFolderSelectedDestinations);
				total.setText(context.getResources().getString(R.string.sel_dest_label) 
							  + ": " + selectedDestinations.size());

				notifyDataSetChanged();
			}
		});

		// The header shows the open folder's label, or the root string when parentNode is null.
		final TextView txtUpFolder = (TextView) par.findViewById(R.id.txtUpFolder);
		if(parentNode != null) {
			txtUpFolder.setText(parentNode.label);
		} else {
			txtUpFolder.setText(context.getResources().getString(R.string.root_label));
		}

		final ImageButton search = (ImageButton) par.findViewById(R.id.btnFolderSearch);
		
		// The search button is dimmed and disabled unless item.searchEnabled reads as true. When
		// disabled, no click listener is attached.
		if (!Boolean.valueOf(item.searchEnabled)) {
			search.setEnabled(false);
			search.setAlpha(.5f);
		} else {
			search.setEnabled(true);
			search.setAlpha(1f);
			
			search.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(context);

					dialog.setContentView(R.layout.dialog_search);
					dialog.setTitle(context.getResources().getString(R.string.search_label));

					final ListView mainList = (ListView) dialog.findViewById(R.id.listDialogSearch);
					final ArrayList<Folder> searchList = new ArrayList<Folder>();
					
					final FolderSelectorDialogAdapter folderSelectorAdapter; 
					// The search dialog shares the live selection list, so checks made in the
					// dialog change the selection directly. Dismissing the dialog only redraws.
					folderSelectorAdapter = new FolderSelectorDialogAdapter(searchList, selectedDestinations, context);
					mainList.setAdapter(folderSelectorAdapter);
					
					
					dialog.setOnDismissListener(new OnDismissListener() {  
			            @Override  
			            public void onDismiss(DialogInterface arg0) {  
			            	notifyDataSetChanged();
			            }  
					});
					
					((ImageButton) dialog.findViewById(R.id.btnDialogSearch)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
						
						// Builds a one-off request item. The typed text goes in label, the clicked
						// row's folder id goes in value, and only events whose action id is
						// "onSearch" (ignoring case) are attached.
						UIObjectItem uiObj = new UIObjectItem();
						uiObj.customCategory = "FolderSelectorSearchButton";
						uiObj.customType = "FolderSelector";
						uiObj.mappingID = item.mappingID;
						uiObj.ID = item.ID;
						uiObj.partID = item.partID;
						uiObj.label = ((EditText) dialog.findViewById(R.id.txtDialogSearch)).getText().toString();
						uiObj.value = ((Folder) getItem(position)).id; 
						uiObj.events = new ArrayList<UIEvent>();
						
						for (UIEvent evt : item.events) {
							if(evt.getActionID().equalsIgnoreCase("onSearch")) {
								uiObj.events.add(evt);
							}
						}

						// A button that is never shown carries the search item as its tag for the event call.
						final Button buttonSearch = new Button(context);
						buttonSearch.setTag(uiObj);
						final ArrayList<Folder> results = new ArrayList<Folder>();
						
						// doInBackground runs the event call off the UI thread and fills results.
						// onPostExecute copies results into searchList on the UI thread, because
						// the dialog adapter reads searchList.
						class LongOperation extends AsyncTask<String, Void, String> {

							   @Override
							   protected String doInBackground(String... params) {
								   EventCaller eventCaller = new EventCaller();
								   eventCaller.buttonClicked(buttonSearch, pluginPropertiesCallback.getDisplayedCells(), null);
								   	
								   // results is copied into the dialog adapter's backing list
								   // and redrawn in onPostExecute.
								   results.clear();
								   
								   //Ensures atleast 1 item exist to grab.
									if(eventCaller.targetItem.values != null && eventCaller.targetItem.values.size() > 0){
							   			for(Object newList : eventCaller.targetItem.values){
							   					// Each returned value is wrapped in a new Folder, so
							   					// results are distinct objects from the tree's own
							   					// nodes.
							   					Folder f = new Folder((Node) newList);
							   					
							   					results.add(f);
							   			}
									}
									
								   // The exception text from EventCaller becomes the task result
								   // and drives which message onPostExecute shows.
								   return eventCaller.exception;
							   }

							   @Override
							   protected void onPostExecute(String result) {
								   	searchList.clear();
								   	searchList.addAll(results);
								   	folderSelectorAdapter.notifyDataSetChanged();
								   	TextView txtException = (TextView) dialog.findViewById(R.id.txtSearchException);
								   	// A non-empty result shows the error text. Otherwise the
								   	// no-matches label appears only when the search returned
								   	// nothing.
								   	if(!result.isEmpty()){
								   		txtException.setEnabled(true);
								   		txtException.setVisibility(View.VISIBLE);
								   		txtException.setText(result);
								   	}
								   	else{
								   		txtException.setEnabled(false);
								   		txtException.setVisibility(View.GONE);
								   		TextView txtZeroData = (TextView)dialog.findViewById(R.id.txtSearchNoMatches);
								   		if(searchList.isEmpty()){
								   			txtZeroData.setEnabled(true);
								   			txtZeroData.setVisibility(View.VISIBLE);
								   		}
								   		else{
								   			txtZeroData.setEnabled(false);
								   			txtZeroData.setVisibility(View.GONE);
								   		}
								   		
								   	}
							   }

							   @Override
							   protected void onPreExecute() { }

							   @Override
							   protected void onProgressUpdate(Void... values) { }
						}
						LongOperation eventCallerLongOpp = new LongOperation();
						eventCallerLongOpp.execute();	
						}
					});
	
					((Button) dialog.findViewById(R.id.btnDialogSearchOK)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
	
					dialog.show();
				}
			});
		}
		
		((TextView) convertView.findViewById(R.id.txtPath)).setText(currentFolderSelected.label);
		  	
		// One listener serves both the row's nav button and its label text.
		OnClickListener onNavClickListener = new OnClickListener() {
			@Override
			public void onClick(final View view) {
				
				// Builds the open request from the row's folder value and only the "onNodeOpen"
				// events. It shares the item's additionalDictionary object, which is what the
				// reference check below compares against.
				final UIObjectItem uiObj = new UIObjectItem();
				uiObj.customCategory = "FolderSelectorNodeOpen";
				uiObj.customType = "FolderSelector";
				uiObj.mappingID = item.mappingID;
				uiObj.ID = item.ID;
				uiObj.partID = item.partID;
				uiObj.value = ((Folder) getItem(position)).value;
				uiObj.additionalDictionary = item.additionalDictionary;
				uiObj.events = new ArrayList<UIEvent>();
				
				for (UIEvent evt : item.events) {
					if(evt.getActionID().equalsIgnoreCase("onNodeOpen")) {
						uiObj.events.add(evt);
					}
				}

				final Button buttonNav = new Button(context);
				buttonNav.setTag(uiObj);
				
				class LongOperation extends AsyncTask<String, Void, String> {

					   @Override
					   protected String doInBackground(String... params) {
						   EventCaller eventCaller = new EventCaller();
						   // After this call, onPostExecute reads any returned children from
						   // uiObj.values, the same object set as the button's tag.
						   eventCaller.buttonClicked(buttonNav, pluginPropertiesCallback.getDisplayedCells(), null);
						   return "Executed";
					   }

					   private ProgressDialog progress;

					   @Override
					   protected void onPostExecute(String result) {
					   	
					   	// The view descends only when values came back. With an empty reply the
					   	// list and parentNode stay as they were, and the view is still redrawn.
					   	if(uiObj.values != null && uiObj.values.size() > 0){
					   		item.values = uiObj.values;
					   		
					   		parentNode = (Folder) getItem(position);
				   			
							item.parentNode = parentNode;
							
					   		// Children are loaded into a folder only once. When a folder already
					   		// has children, those are reused and the newly returned values are not
					   		// merged into them.
					   		if(parentNode.children.size() == 0) {
					   			parentNode.children.addAll(item.values);
					   			
				   				for (Folder child : parentNode.children) {
									child.parent = parentNode;
								}
					   		}
				   			
				   			// now place them in the list
				   			list.clear();
				   			list.addAll(parentNode.children);
				   			
				   			// A reference comparison, true when the call replaced the map. The new
				   			// entries are then copied into the item's own map so the item keeps
				   			// the same map object.
				   			if (uiObj.additionalDictionary != item.additionalDictionary) {
				   				item.additionalDictionary.clear();
				   				item.additionalDictionary.putAll(uiObj.additionalDictionary);
				   			}
					   	}
						   	notifyDataSetChanged();
						   	view.invalidate();
						   	// Dismisses the spinner created in onPreExecute on every path, whether
						   	// or not values came back.
						   	progress.dismiss();
					   }

					   @Override
					   protected void onPreExecute() {
							// A non-cancelable spinner blocks input until onPostExecute dismisses
							// it. It is stored in this task's progress field.
							progress = new ProgressDialog(context);
							progress.setMessage(context.getResources().getString(R.string.getting_config));
							progress.setCancelable(false);
							progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progress.show();
					   }

					   @Override
					   protected void onProgressUpdate(Void... values) { }
				}
				LongOperation eventCallerLongOpp = new LongOperation();
				eventCallerLongOpp.execute();
				
			}
		};

		((ImageButton) convertView.findViewById(R.id.btnFolderNav)).setOnClickListener(onNavClickListener);
		((TextView) convertView.findViewById(R.id.txtPath)).setOnClickListener(onNavClickListener);

		return convertView;
	}
	
	// returned view will be null if the folder is not in the list
	private View getViewByFolder(Folder f, ViewGroup parent) {
		if(list.contains(f))
			return getView(list.indexOf(f), null, parent);
		else
			return null;
	}
	
	/**
	 * For each event whose action id is exactly "onSelect", this shows a spinner, writes the
	 * request XML and the credentials to temp files, and submits them as multipart parts. On
	 * success it parses the response into attributes and parameter data and passes them, with the
	 * node and the isReverse flag, to pluginPropertiesCallback. When several such events exist,
	 * each one gets its own spinner and request.
	 */
	private void executeActionOnSelect(Node n, boolean isReverse) {
		for (UIEvent evt : item.events) {
			if(evt.getActionID().contentEquals("onSelect")) {

				final ProgressDialog progress = new ProgressDialog(context);
				progress.setMessage(context.getResources().getString(R.string.getting_config));
				progress.setCancelable(false);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.show();

				
				final UIEvent uiEvent = evt;
				final Node node = n;
				final boolean isReverseExecution = isReverse;
				
				String requestStr = EventCaller.GetDoActionUIEventXMLRequest(item, evt, n.value);

				MultipartEntity request = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, "14737809831466499882746641449", Charset.defaultCharset());
				FileOutputStream fos;
				try {
					String tempDir = SLNX.getTempDir();
					// Both files use fixed names in the temp directory, and those names are also
					// used as the part names.
					File requestFile = new File(tempDir + File.separator + "Request.xml");
					requestFile.getParentFile().mkdirs();
					fos = new FileOutputStream(requestFile);
					fos.write(requestStr.getBytes());
					fos.flush();
					fos.close();
					
					FileBody file = new FileBody(requestFile);
					request.addPart("Request.xml", file);
					
					String credentials = SLNX.getInstance().getCredentials();
					File credentialsFile = new File(tempDir + File.separator + "Request.CredentialID");
					credentialsFile.getParentFile().mkdirs();
					fos = new FileOutputStream(credentialsFile);
					fos.write(credentials.getBytes());
					fos.flush();
					fos.close();
					
					FileBody credentialsFileBody = new FileBody(credentialsFile);
					request.addPart("Request.CredentialID", credentialsFileBody);
				} catch (IOException e) {
					e.printStackTrace();
				}
				RestServices.callSsaMethodJobSubmit(context, request, new RequestListener<File[]>() {

					@Override
					public void onRequestFailure(SpiceException spiceException) {
						progress.dismiss();
						new AlertUtility(context, R.string.error_title, R.string.error_connecting, null, null, null, null, null);
					}

					@Override
					public void onRequestSuccess(File[] result) {
						String tempDir = SLNX.getTempDir();
						try {
							ModAttributesArgs args = new ModAttributesArgs();
							// Both parsers read the same Response.xml from the SLNXZip folder
							// under the temp directory.
							ArrayList<Property> attributesResult = EventCaller.parseSimpleResultsModAttributes(GatherMetaDataFragment.getStringFromFile(tempDir + "/SLNXZip/Response.xml"));
							HashMap<String, Property> additionalPluginProperties = EventCaller.parseSimpleResultParameterData(GatherMetaDataFragment.getStringFromFile(tempDir + "/SLNXZip/Response.xml"));
							args.attributes = attributesResult;
							args.additionalPluginProperties = additionalPluginProperties;
							args.node = node;
							args.uiEvent = uiEvent;
							args.isReverse = isReverseExecution;
							args.item = item;
							pluginPropertiesCallback.pluginPropertiesChanged(args);						
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The spinner closes even when parsing or the callback throws.
							progress.dismiss();
						}
					}
				});

			}
		}
	}

}
