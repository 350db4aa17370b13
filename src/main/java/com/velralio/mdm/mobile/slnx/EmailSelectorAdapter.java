/*
 * Lists the enabled recipient kinds (To, Cc, Bcc, Reply-To) of an email selector item and binds
 * the buttons in the surrounding layout: show the selected destinations, manual entry and
 * directory search. Chosen addresses are stored as Email objects in a list shared with
 * item.selectedValues, so every dialog writes straight into the item. Manual entries are checked
 * against the item's regex and admin presets and completed with the default domain. A search
 * builds a throwaway item that carries the query and the onSearch events, runs it through
 * EventCaller on a background thread, drops addresses that are already selected for the current
 * recipient kind and shows the rest in the dialog list.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class is the main adapter for the EmailSelector UI
 * element.
 */
public class EmailSelectorAdapter extends BaseAdapter {

	/**
	 * Row order is fixed by the constructor: To, Cc, Bcc, Reply-To, each present only if its show
	 * flag is set.
	 */
	private ArrayList<Recipients> choices = new ArrayList<Recipients>();
	private Context context;
	UIObjectItem item;
	/**
	 * After construction this is the same list object as item.selectedValues, so additions and
	 * removals are visible through the item.
	 */
	private ArrayList<Email> selectedEmails = new ArrayList<Email>();

	/**
	 * Constructor used to initialize the adapter for the EmailSelector UI
	 * element.
	 * 
	 * @param context
	 *            The context in which the adapter is used in.
	 * @param item
	 *            The UIObjectItem that represents the view this adapter will
	 *            be used for.
	 */
	public EmailSelectorAdapter(Context context, UIObjectItem item) {
		if (item.showTo) {
			Recipients recipient = Recipients.To;
			// setLabel is applied to the shared Recipients constant, so the label also shows
			// wherever else that constant is displayed.
			recipient.setLabel(item.toLabel);
			choices.add(Recipients.To);
		}
		if (item.showCc) {
			Recipients recipient = Recipients.Cc;
			recipient.setLabel(item.ccLabel);
			choices.add(Recipients.Cc);
		}
		if (item.showBcc) {
			Recipients recipient = Recipients.Bcc;
			recipient.setLabel(item.bccLabel);
			choices.add(Recipients.Bcc);
		}
		if (item.showReplyTo) {
			Recipients recipient = Recipients.ReplyTo;
			recipient.setLabel(item.replyToLabel);
			choices.add(Recipients.ReplyTo);
		}
		selectedEmails = new ArrayList<Email>();
		this.context = context;
		this.item = item;
		// A null list is replaced by an empty one so that the adapter and the item can share a
		// single instance.
		if (item.selectedValues == null) {
			item.selectedValues = new ArrayList<>();
		}

		this.selectedEmails = item.selectedValues;
	}

	/**
	 * Sets a new context for this adapter.
	 * 
	 * @param context
	 *            The new context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return choices.size();
	}

	@Override
	public Object getItem(int position) {
		return choices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Inflating the layouts for each "Recipient" item in the list of
		// recipients
		// and performing basic configuration.

		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(android.R.layout.simple_list_item_1, null);
		}

		TextView textView = (TextView) view.findViewById(android.R.id.text1);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(view
				.getContext(), R.layout.spinner_layout,
				new ArrayList<String>());
		adapter.setDropDownViewResource(R.layout.spinner_layout);
		
		// Recycled row views may carry a selection or background from earlier use, so both are
		// reset each time.
		view.setSelected(false);
		view.setBackgroundColor(Color.WHITE);
		

		textView.setText(choices.get(position).toString());

		// The three buttons live in the layout around the list, not in a row. Their listeners are
		// rebound on every getView call, and manual entry and search use the selected recipient.
		if (parent.getParent() != null) {
			final Button selected = (Button) ((ViewGroup) parent.getParent())
					.findViewById(R.id.btnEmailSelectorSelectedDestinations);
			if (selected != null) {
				// The button text reads as "label: N", where N is the number of selected
				// addresses, and it is refreshed each time getView runs.
				selected.setText(context.getResources().getString(
						R.string.sel_dest_label)
						+ ": " + selectedEmails.size());
				
				// Handle actions for when the "Show selected destinations"
				// button is pressed.
				selected.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(context);
						dialog.setContentView(R.layout.dialog_selected_destinations);
						dialog.setTitle(context.getResources().getString(
								R.string.sel_dest_label));
						ListView list = (ListView) dialog
								.findViewById(R.id.selected_destinations_list);
						// The selected list is passed as both the displayed list and the
						// selection, with no recipient tag, so clicks take the tag-less branch of
						// EmailSelectorDialogAdapter.addEvent, which removes the clicked entry.
						list.setAdapter(new EmailSelectorDialogAdapter(
								selectedEmails, selectedEmails, context, false));
						dialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface arg0) {
								// Redrawing the rows runs getView again, which rewrites the
								// selected count after removals made in the dialog.
								notifyDataSetChanged();
							}
						});

						Button ok = (Button) dialog
								.findViewById(R.id.btnDialogSelectedDestinationsOK);
						ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
			}
			Button manualEntry = (Button) ((ViewGroup) parent.getParent())
					.findViewById(R.id.btnEmailSelectorManualEntry);
			if (manualEntry != null) {
				// Any value other than "true" (in any case) disables the button; this code never
				// enables it again.
				if (!item.manualEntryEnabled.equalsIgnoreCase("true")) {
					manualEntry.setEnabled(false);
				}
				manualEntry.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						final Dialog dialog = new Dialog(context);
						dialog.setContentView(R.layout.dialog_entry);
						dialog.setTitle(context.getResources().getString(
								R.string.manual_entry_label));
						Button ok = (Button) dialog
								.findViewById(R.id.btnEntryDialogOk);
						ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								String entry = ((TextView) dialog
										.findViewById(R.id.txtEntry))
										.getText().toString();
								
								// Handle validating the email address entered
								// into the manual destination address dialog.
								HashMap<String, Property> presets = ((Service) SLNX.getGlobalServices().get(SLNX.getGlobalServiceTagID())).adminPresets;
								boolean validationEnabled = true;
								if (presets.containsKey("enableValidation")) {
									Property elem = presets.get("enableValidation");
									// The preset is honoured only when its type is "1"; validation
									// is then on only when its value is "1". A missing or
									// differently typed preset leaves validation on.
									if (elem.propertyType.equalsIgnoreCase("1")) {
										validationEnabled = elem.propertyValue
												.equalsIgnoreCase("1");
									}
								}
								// The rule is stored XML-escaped, so entities such as "&amp;" are
								// turned back into characters before the text is used as a regular
								// expression.
								String validationRule = StringEscapeUtils
										.unescapeXml(item.validationRule);
								// The emptiness test uses the raw rule, and String.matches needs
								// the whole entry to fit the pattern. Any non-empty entry is
								// accepted when there is no rule or validation is turned off.
								if (!entry.isEmpty() && 
										(item.validationRule.isEmpty()
												|| entry.matches(validationRule)
												|| !validationEnabled)) {
									

									if (!item.defaultDomain.isEmpty()
											&& entry.endsWith("@")) {
										entry += item.defaultDomain;
									}
									else if (!item.defaultDomain.isEmpty()
											&& !entry.contains("@")) {
										entry += "@" + item.defaultDomain;
									}
									// The recipient kind is whichever row is currently selected in
									// the parent AdapterView.
									Recipients recipient = (Recipients) ((AdapterView<?>) parent).getSelectedItem();
									selectedEmails.add(new Email(recipient, entry));
								} else {
									new AlertDialog.Builder(context)
											.setTitle(
													context.getResources()
															.getString(
																	R.string.error_title))
											.setMessage(
													context.getResources()
															.getString(
																	R.string.invalid_email_address))
											.setPositiveButton(
													android.R.string.yes,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.cancel();
														}
													})
											.setIcon(
													android.R.drawable.ic_dialog_alert)
											.show();
								}
								// Runs after both acceptance and rejection; the entry dialog
								// closes either way, and the error alert, when raised, appears as
								// a separate dialog.
								selected.setText(context.getResources()
										.getString(R.string.sel_dest_label)
										+ ": " + selectedEmails.size());
								dialog.dismiss();
							}
						});
						Button cancel = (Button) dialog
								.findViewById(R.id.btnEntryDialogCancel);
						cancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
			}

			Button search = (Button) ((ViewGroup) parent.getParent())
					.findViewById(R.id.btnEmailSelectorSearch);
			if (search != null) {
				if (!item.searchEnabled.equalsIgnoreCase("true")) {
					search.setEnabled(false);
				}
				search.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						final Dialog dialog = new Dialog(context);
						dialog.setContentView(R.layout.dialog_search);
						dialog.setTitle(context.getResources().getString(
								R.string.search_label));

						ListView resultsList = (ListView) dialog
								.findViewById(R.id.listDialogSearch);
						final ArrayList<Email> searchList = new ArrayList<Email>();
						// Passing the recipient tag puts the dialog adapter into add mode, so a
						// tapped result is added with that tag.
						final EmailSelectorDialogAdapter emailSelectorAdapter = new EmailSelectorDialogAdapter(
								searchList, selectedEmails, context, true,
								(Recipients) ((AdapterView<?>) parent).getSelectedItem());
						resultsList.setAdapter(emailSelectorAdapter);
						dialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface arg0) {
								notifyDataSetChanged();
							}
						});
						ImageButton searchButton = (ImageButton) dialog
								.findViewById(R.id.btnDialogSearch);
						searchButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								
								// Handle a "Search pressed" event from this
								// dialog.
								UIObjectItem item = new UIObjectItem();
								item.customCategory = "EmailSelectorSearchButton";
								item.customType = "EmailSelector";
								item.mappingID = EmailSelectorAdapter.this.item.mappingID;
								item.partID = EmailSelectorAdapter.this.item.partID;
								item.ID = EmailSelectorAdapter.this.item.ID;
								item.label = ((EditText) dialog
										.findViewById(R.id.txtDialogSearch))
										.getText().toString();
								item.value = "";
								item.events = new ArrayList<UIEvent>();
								for (UIEvent event : EmailSelectorAdapter.this.item.events) {
									if (event.getActionID().equalsIgnoreCase(
											"onSearch")) {
										item.events.add(event);
									}
								}
								// The button never appears on screen; it only carries the item as
								// its tag into EventCaller.buttonClicked.
								final Button buttonSearch = new Button(context);
								buttonSearch.setTag(item);
								class LongOperation extends
										AsyncTask<String, Void, String> {

									private final ArrayList<Email> results = new ArrayList<Email>();

									@SuppressWarnings("unchecked")
									@Override
									protected String doInBackground(
											String... params) {
										EventCaller caller = new EventCaller();
										caller.buttonClicked(buttonSearch,
												new ArrayList<>(), null);
										// Collected on the background thread. The dialog list is
										// replaced and refreshed only in onPostExecute, on the UI thread.
										if (caller.targetItem.values != null
												&& caller.targetItem.values
														.size() > 0) {
											for (Object elem : caller.targetItem.values) {
												Email newEmail = new Email(
														(Node) elem);
												// Results already selected for the current recipient
												// kind are left out, so the list offers only new
												// choices.
												if (!listContainsItemWithValue(
														selectedEmails,
														newEmail.value,
														(Recipients) ((AdapterView<?>) parent).getSelectedItem())) {
													results.add(newEmail);
												}
											}
										}
										return "Executed";
									}

									@Override
									protected void onPostExecute(String result) {
										// The list is filled in place because the dialog adapter
										// holds this same list object.
										searchList.clear();
										searchList.addAll(results);
										emailSelectorAdapter
												.notifyDataSetChanged();
										TextView noMatches = (TextView) dialog
												.findViewById(R.id.txtSearchNoMatches);
										// The no-matches text is shown only when the filtered
										// result list is empty.
										if (searchList.isEmpty()) {
											noMatches.setEnabled(true);
											noMatches.setVisibility(View.VISIBLE);
										} else {
											noMatches.setEnabled(false);
											noMatches.setVisibility(View.GONE);
										}
									}

									@Override
									protected void onPreExecute() {
									}

									@Override
									protected void onProgressUpdate(
											Void... values) {
									}
								}

								new LongOperation().execute();
							}
						});
						Button ok = (Button) dialog
								.findViewById(R.id.btnDialogSearchOK);

						ok.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
			}
		}
		return view;
	}

	private boolean listContainsItemWithValue(ArrayList<Email> list,
			String value, Recipients recipients) {
		for (Email item : list) {
			if (item.value.equalsIgnoreCase(value) && item.tag == recipients) {
				return true;
			}
		}
		return false;
	}
}
