/*
 * An abstract helper that attaches dialogs to input views for a UIObjectItem. setManualEntry and
 * setSearch disable the view unless the item's flag equals "true" in any case; otherwise a click
 * opens a dialog. Subclasses supply the manual entry OK handler and the dismiss listeners for the
 * search and selected-destinations dialogs. A search builds a synthetic UIObjectItem tagged
 * CUSTOM_SEARCH_BUTTON with the typed text and the item's onSearch events, and runs it through
 * EventCaller on an AsyncTask. The resulting values are then copied into adapterList.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class CustomControl {
	public static final String CUSTOM_SEARCH_BUTTON = "CustomSearchButton";

	public void setManualEntry(final View txtBox,final Context context, final UIObjectItem item){
		// "TRUE" enables manual entry, while any other value, such as "yes", disables the view.
		if(!item.manualEntryEnabled.equalsIgnoreCase("true")){
			txtBox.setEnabled(false);
			return;
		}
		txtBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
		    	dialog.setContentView(R.layout.dialog_entry);		    	
		    	dialog.setTitle(context.getResources().getString(R.string.manual_entry_label));
		    	Button btnOk = (Button)dialog.findViewById(R.id.btnEntryDialogOk);
		    	// Called each time the dialog opens, so the subclass's listener receives that
		    	// particular dialog.
		    	btnOk.setOnClickListener(manualEntryClickEvent(dialog));
		    	Button btnCancel = (Button)dialog.findViewById(R.id.btnEntryDialogCancel);
		    	btnCancel.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
		    		
		    	});
		    	dialog.show();
			}
		});
	}
	public abstract View.OnClickListener manualEntryClickEvent(final Dialog dialog);
	public void setSearch( final View txtBox,
			final Context context, final UIObjectItem item , final BaseAdapter searchAdapter, final ArrayList<Node> adapterList){
		
		if(!item.searchEnabled.equalsIgnoreCase("true")){
			txtBox.setEnabled(false);
			return;
		}
		txtBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
		    	dialog.setContentView(R.layout.dialog_search);
		    	dialog.setTitle(context.getResources().getString(R.string.search_label));
		    	ListView searchList = (ListView)dialog.findViewById(R.id.listDialogSearch);
		    	searchList.setAdapter(searchAdapter);
		    	dialog.setOnDismissListener(searchDismissEvent(dialog));
		    	
		    	ImageButton btnOk = (ImageButton)dialog.findViewById(R.id.btnDialogSearch);
		    	btnOk.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The synthetic item copies the original item's ids and uses the typed
						// search text as its label with an empty value.
						UIObjectItem item1 = new UIObjectItem();
						item1.customCategory = CUSTOM_SEARCH_BUTTON;
						item1.customType = item.customType;
						item1.mappingID = item.mappingID;
						item1.ID = item.ID;
						item1.partID = item.partID;
						item1.label = ((EditText)dialog.findViewById(R.id.txtDialogSearch)).getText().toString();
						item1.value = "";
						item1.events = new ArrayList<UIEvent>();
						for(UIEvent ue: item.events){
							// Only onSearch events are copied, so the call below runs the search
							// action and nothing else.
							if(ue.getActionID().equalsIgnoreCase("onSearch")){
								item1.events.add(ue);
							}
						}

						// This Button is never placed in a layout; it only carries item1 as its
						// tag into buttonClicked.
						final Button buttonSearch = new Button(context);
						buttonSearch.setTag(item1);


						class LongOperation extends AsyncTask<String, Void, String> {
							private EventCaller caller;

							@Override
							protected String doInBackground(String... params) {
								// This runs on a worker thread, and caller is kept in a field so
								// that onPostExecute, which runs afterwards on the UI thread, can
								// read its targetItem.
								caller = new EventCaller();
								caller.buttonClicked(buttonSearch, new ArrayList<Node>(), null);
								return "Executed";
							}

							@Override
							protected void onPostExecute(String result) {
								// The list is cleared before new results are added, so each search
								// replaces the previous results; null or empty values leave it
								// empty. adapterList is expected to be the list searchAdapter
								// reads.
								adapterList.clear();
								if(caller.targetItem.values != null && caller.targetItem.values.size() >0) {
									adapterList.addAll(caller.targetItem.values);
								}
								searchAdapter.notifyDataSetChanged();
							}

							@Override
							protected void onPreExecute() {
							}

							@Override
							protected void onProgressUpdate(Void... values) {
							}
						}
						// Every click starts a new task, so repeated searches can run side by
						// side.
						new LongOperation().execute();

					};
		    	});
		    	Button btnClose = (Button)dialog.findViewById(R.id.btnDialogSearchOK);
		    	btnClose.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
		    	});
		    	dialog.show();
			}
		});		
	}
	public abstract DialogInterface.OnDismissListener searchDismissEvent(final Dialog dialog);
	
	public void setSelectedDestinations( final View txtBox,
			final Context context, final BaseAdapter adapter){
		txtBox.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(context);
		    	dialog.setContentView(R.layout.dialog_selected_destinations);
		    	dialog.setTitle(context.getResources().getString(R.string.sel_dest_label));
		    	ListView selDestList = (ListView)dialog.findViewById(R.id.selected_destinations_list);
		    	selDestList.setAdapter(adapter);
		    	dialog.setOnDismissListener(selectedDestinationsDismissEvent(dialog));
		    	Button btnOk = (Button)dialog.findViewById(R.id.btnDialogSelectedDestinationsOK);
		    	btnOk.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
		    	});
		    	dialog.show();
			}
		});
	}
	public abstract DialogInterface.OnDismissListener selectedDestinationsDismissEvent(final Dialog dialog);
}
