/*
 * Shows the print jobs held on one printer, lets the user pick some, and then releases or deletes
 * the picked jobs one request at a time. The printer comes from the fragment arguments.
 * refreshPrintList fetches an XML job list through RestServices, turns each printJobs element into
 * a RISPrintJob and hands the list to a new PrintListAdapter. updateFooter recounts the selected
 * jobs and pages from the adapter after every change. Release and delete copy the selected jobs
 * into selectedPrintJobs and walk it by currentlyProcessingJob, sending each next request only
 * after the previous one succeeds.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.model.Printer;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Fragment containing a list of print Jobs.
 */
public class PrintListFragment extends ListFragment {

	/** Tag for logging and error reporting */
	private static final String TAG = "SLNX:PrintList";

	/**
	 * Replaced with a new instance on each successful refresh; the click handlers and updateFooter
	 * read and change selection state through it.
	 */
	private PrintListAdapter adapter;

	/**
	 * Holds the select-all, release and delete buttons and the two selection-count texts; assigned
	 * in onCreateView.
	 */
	private View footer;

	/**
	 * Recreated empty at the start of each refresh and filled by the parser before it is passed to
	 * the adapter.
	 */
	ArrayList<RISPrintJob> printJobs;

	/**
	 * Shared by the release and delete chains; created when the user confirms and hidden on
	 * failure or after the last job.
	 */
	protected ProgressDialog progress;

	/**
	 * Sum of pages times copies over the selected jobs, e.g. a 3-page job with 2 copies plus a
	 * 5-page job with 1 copy gives 11.
	 */
	int selectedPages;

	/**
	 * Number of selected jobs; during a refresh it briefly holds the server's totalCount until
	 * updateFooter recounts. The release and delete buttons do nothing while it is below 1.
	 */
	int selectedJobs;

	/**
	 * Snapshot of the selected jobs in adapter order, taken when the user confirms release or
	 * delete, and indexed by currentlyProcessingJob.
	 */
	ArrayList<RISPrintJob> selectedPrintJobs;

	/**
	 * Index into selectedPrintJobs of the job whose request is in flight; reset to 0 on each
	 * confirmation and advanced only after a successful response.
	 */
	int currentlyProcessingJob = 0;

	/**
	 * Set in onAttach and cleared in onDetach, so the asynchronous callbacks that test it for null
	 * skip their UI work once the fragment is detached.
	 */
	private Context mContext;

	/**
	 * Filled from the fragment arguments in onCreateView and passed to every REST call.
	 */
	Printer printer = null;

	/**
	 * Select-all toggle state: true means the next tap deselects everything. It starts true
	 * because a refresh marks every job selected; updateFooter sets it only when all or none are
	 * selected.
	 */
	private Boolean checked = true;

	/**
	 * Constructor with no parameters
	 */
	public PrintListFragment() {
		// Created here so onCreateView can fill it from the arguments before the first refresh.
		printer = new Printer();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Kept for the request callbacks, which may run after the view is built.
		mContext = activity;
	}

	@Override
	public void onDetach() {
		// Cleared before the parent call so later callbacks see null and skip their UI updates.
		mContext = null;
		super.onDetach();

	}

	/** Show the tv for no print jobs remaining */
	private void showNoPrintJobs(boolean visible) {
		if (mContext != null) {
			// Looked up in the hosting activity rather than in this fragment's view; nothing
			// happens when the context or the view is absent.
			TextView tvNoJobs = (TextView) ((Activity)mContext).findViewById(R.id.zero_text);
			if (tvNoJobs != null)
				tvNoJobs.setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
		}
	}

	/** Query device for the list of jobs */
	private void refreshPrintList(final SwipeRefreshLayout refreshLayout,
			Printer printer) {

		// Counters are zeroed before the request; on success selectedJobs first takes totalCount
		// and updateFooter then recounts both.
		selectedJobs = 0;
		selectedPages = 0;
		// instance of the print job array list
		printJobs = new ArrayList<RISPrintJob>();

		// The result arrives in this listener; refreshLayout may be null, so every use of it is
		// guarded.
		RestServices.getPrintJobList(mContext,
				new RequestListener<String>() {
					@Override
					public void onRequestFailure(SpiceException spiceException) {
						if (refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
						// On a connection failure the spinner stops and an error alert is shown
						// whose button opens HomeScreenActivity.
						final Intent homeScreen = new Intent(getActivity(),
								HomeScreenActivity.class);
						new AlertUtility(getActivity(),
								R.string.error_title,
								R.string.error_connecting, null, null, null,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										startActivity(homeScreen);

									}

								}, null);

					}

					@Override
					public void onRequestSuccess(String response) {

						Document responseDoc = RestServices
								.createDocument(response);

						RestServices.ErrorCodes code = RestServices
								.checkForError(responseDoc);
						// On a server-reported error the alert shows that code's message, the
						// spinner stops and the previous adapter is left as it was.
						if (code != RestServices.ErrorCodes.SUCCESS) {
							new AlertUtility(mContext, R.string.error_title,
									code.getCode(), null, null, null, null,
									null);
							if (refreshLayout != null) {
								refreshLayout.setRefreshing(false);
							}
							return;
						}

						// totalCount sets both the loop bound and whether the empty text shows;
						// Integer.valueOf throws NumberFormatException if the text is not a
						// number.
						String xpression = "/getPrintJobListResponse/totalCount/text()";
						String totalJobs = RestServices.evaluateXMLString(
								xpression, responseDoc);
						selectedJobs = Integer.valueOf(totalJobs);

						NodeList nlPrintJobs = null;
						// The node list is fetched only for a positive count; when it stays null
						// the loop below runs zero times and the adapter gets an empty list.
						if (selectedJobs > 0) {
							xpression = "//printJobs";
							nlPrintJobs = RestServices.evaluateXMLList(
									xpression, responseDoc);
							showNoPrintJobs(false);
						} else {
							showNoPrintJobs(true);
						}

						// 12-hour clock with an AM/PM marker, e.g. 2:05:09 in the afternoon
						// formats as "02:05:09 PM".
						SimpleDateFormat sdfmt = new SimpleDateFormat(
								"hh:mm:ss a");

						// parsing the nodelist and adding the values to the print
						// job object
						for (int i = 0; nlPrintJobs != null && i < selectedJobs; i++) {

							// Each printJobs element becomes one RISPrintJob; its children are
							// matched by node name.
							NodeList nlPrintJob = nlPrintJobs.item(i)
									.getChildNodes();

							RISPrintJob pj = new RISPrintJob();

							// Defaults to the current time, which is kept when the job has no
							// creationTime child.
							Date time = new Date();

							// Children whose names match no branch below, such as whitespace text
							// nodes, are skipped.
							for (int j = 0; j < nlPrintJob.getLength(); j++) {

								String name = nlPrintJob.item(j).getNodeName();

								if (name.equals("id")) {
									pj.setJobId(nlPrintJob.item(j)
											.getTextContent());
								} else if (name.equals("owner")) {
									pj.setOwner(nlPrintJob.item(j)
											.getTextContent());
								} else if (name.equals("spoolInfo")) {

									// spoolInfo contributes the driver name, port type and vendor.
									NodeList nlSpoolInfo = nlPrintJob.item(j)
											.getChildNodes();

									for (int k = 0; k < nlSpoolInfo.getLength(); k++) {

										String nameSpool = nlSpoolInfo.item(k)
												.getNodeName();

										if (nameSpool.equals("driverName")) {
											pj.setDriverName(nlSpoolInfo
													.item(k).getTextContent());

										} else if (nameSpool
												.equals("portType")) {
											pj.setPortType(nlSpoolInfo.item(k)
													.getTextContent());
										} else if (nameSpool.equals("vendor")) {
											pj.setVendor(nlSpoolInfo.item(k)
													.getTextContent());
										}
									}

								} else if (name.equals("printJobAttribute")) {

									// pageCount and copies are parsed as integers and throw
									// NumberFormatException on non-numeric text; every other
									// attribute is stored as text.
									NodeList nlJobAttributes = nlPrintJob.item(
											j).getChildNodes();

									for (int k = 0; k < nlJobAttributes
											.getLength(); k++) {

										String nameAttri = nlJobAttributes
												.item(k).getNodeName();

										if (nameAttri.equals("name")) {
											pj.setTitle(nlJobAttributes.item(k)
													.getTextContent());

										} else if (nameAttri
												.equals("pageCount")) {
											pj.setPages(Integer.valueOf(nlJobAttributes
													.item(k).getTextContent()));
										} else if (nameAttri.equals("color")) {
											pj.setColor(nlJobAttributes.item(k)
													.getTextContent());
										} else if (nameAttri
												.equals("colorDetail")) {
											pj.setColorDetails(nlJobAttributes
													.item(k).getTextContent());
										} else if (nameAttri
												.equals("copies")) {
											pj.setCopies(Integer
													.parseInt(nlJobAttributes
															.item(k)
															.getTextContent()));
										} else if (nameAttri
												.equals("copiesType")) {
											pj.setCopyTypes(nlJobAttributes
													.item(k).getTextContent());
										} else if (nameAttri
												.equals("dataSize")) {
											pj.setDataSize(nlJobAttributes
													.item(k).getTextContent());
										} else if (nameAttri
												.equals("duplex")) {
											pj.setDuplex(nlJobAttributes
													.item(k).getTextContent());
										} else if (nameAttri
												.equals("layout")) {
											pj.setLayout(nlJobAttributes
													.item(k).getTextContent());
										} else if (nameAttri
												.equals("paperSize")) {
											pj.setPaperSize(nlJobAttributes
													.item(k).getTextContent());
										} else if (nameAttri.equals("pdl")) {
											pj.setPdl(nlJobAttributes.item(k)
													.getTextContent());
										} else if (nameAttri.equals("xscJobId")) {
											pj.setXscJobID(nlJobAttributes
													.item(k).getTextContent());
										} else if (nameAttri.equals("processName")) {
											pj.setProcessName(nlJobAttributes
													.item(k).getTextContent());
										}
									}
								} else if (name.equals("storageInfo")) {
									// storageInfo holds the ports and host type, plus a nested
									// hostInfo element carrying the host name and addresses.
									NodeList nlSpoolInfo = nlPrintJob.item(j)
											.getChildNodes();
									for (int k = 0; k < nlSpoolInfo.getLength(); k++) {
										String nameStore = nlSpoolInfo.item(k)
												.getNodeName();
										if (nameStore.equals("httpPort")) {
											pj.setHttpPort(nlSpoolInfo.item(k)
													.getTextContent());
										} else if (nameStore.equals("httpsPort")) {
											pj.setHttpsPort(nlSpoolInfo
													.item(k).getTextContent());
										} else if (nameStore.equals("type")) {
											pj.setHostType(nlSpoolInfo.item(k)
													.getTextContent());
										} else if (nameStore.equals("hostInfo")) {

											// Get the hostInfo child nodes
											NodeList nlNetworkInfo = nlSpoolInfo
													.item(k).getChildNodes();

											for (int l = 0; l < nlNetworkInfo
													.getLength(); l++) {

												String nameHost = nlNetworkInfo
														.item(l).getNodeName();

												if (nameHost
														.equals("hostName")) {
													pj.setHostName(nlNetworkInfo
															.item(l).getTextContent());

												} else if (nameHost
														.equals("v4Address")) {
													pj.setV4Address(nlNetworkInfo
															.item(l).getTextContent());

												} else if (nameHost
														.equals("v6Address")) {
													pj.setV6Address(nlNetworkInfo
															.item(l).getTextContent());
												}
											}
										}
									}
								} else if (name.equals("creationTime")) {
									// creationTime is read as milliseconds since the epoch, which
									// is what Date(long) expects.
									String strTime = nlPrintJob.item(j)
											.getTextContent();

									long time1 = Long.valueOf(strTime);

									time = new Date(time1);
								} else if (name.equals("printCount")) {
									// Unlike pageCount and copies, a non-numeric printCount falls
									// back to 0.
									try {
										pj.setPrintCount(Integer
												.parseInt(nlPrintJob.item(j)
														.getTextContent()));
									} catch (NumberFormatException ne) {
										pj.setPrintCount(0);
									}
								} else if (name.equals("status")) {
									pj.setStatus(nlPrintJob.item(j)
											.getTextContent());
								}

							}

							String subTitle;

							// Abbreviated month with year from DateUtils, then the sdfmt time,
							// joined by ", ".
							String eDateTime = String.format("%s, %s",
									DateUtils.formatDateTime(getActivity(),
											time.getTime(),
											DateUtils.FORMAT_ABBREV_MONTH
													| DateUtils.FORMAT_SHOW_YEAR),
									sdfmt.format(time.getTime()));
							// Adds pages times copies, e.g. 4 pages with 3 copies adds 12.
							selectedPages += (pj.getPages() * pj.getCopies());
							if (mContext != null) {
									// Zero pages shows only the time; a product above 1 uses the
									// description string with that count (2 pages times 1 copy
									// gives 2); a product of exactly 1 uses the single-page
									// subtitle.
									if (pj.getPages() == 0 || pj.getPages() == null) { 
										subTitle = eDateTime;
									} else if ( pj.getPages()*pj.getCopies() > 1) {
										subTitle = getString(
												R.string.print_job_description,
												eDateTime, pj.getPages()*pj.getCopies());
									} else {
										subTitle = getString(
												R.string.printjob_subtitle_single,
												eDateTime);
									}
								pj.setSubTitle(subTitle);
								pj.setImageId(R.drawable.ic_document);
							}
							// Every fetched job starts selected, so the first footer counts all of
							// them.
							pj.setSelected(true);
							printJobs.add(pj);
						}

						// Without a context the parsed list is dropped and the adapter is left
						// unchanged.
						if (mContext != null) {
							adapter = new PrintListAdapter(
									(Activity) mContext, printJobs);

							setListAdapter(adapter);

							// Recounts from the adapter, replacing the totalCount value left in
							// selectedJobs.
							updateFooter();

							if (refreshLayout != null
									&& refreshLayout.isRefreshing()) {
								refreshLayout.setRefreshing(false);
							}
						}
					}

				}, printer);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (mContext == null)
			mContext = getActivity();
		final View fragmentView = inflater.inflate(R.layout.fragment_print_list, container, false);

		// The printer fields come from arguments keyed "printerDevAddress", "pinterModel",
		// "printerIpv4" and "printerIpv6"; if no arguments were set, getArguments returns null and
		// these calls throw.
		getArguments();

		printer.setDevAddress(getArguments().getString("printerDevAddress"));

		printer.setName(getArguments().getString(
				"pinterModel"));

		printer.setIpv4Address(getArguments().getString("printerIpv4"));

		printer.setIpv6Address(getArguments().getString("printerIpv6"));

		// 20 dp converted to pixels for this screen, e.g. 40 px at a density of 2.0, used as the
		// title span size.
		int projectTitleSpanSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, getResources()
						.getDisplayMetrics());

		SpannableString ssb = new SpannableString(
				SLNX.getGlobalProjectTitle());
		TypefaceSpan tfs = new TypefaceSpan("Title", projectTitleSpanSize);
		// The span covers the whole project title.
		ssb.setSpan(tfs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		final ActionBar actionBar = getActivity().getActionBar();

		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(ssb);
		actionBar.setIcon(R.drawable.ic_home);

		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) fragmentView
				.findViewById(R.id.refresh_layout);

		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						refreshPrintList(refreshLayout, printer);
					}

				});
		// The spinner is shown at once because the first load runs the same path as a swipe
		// refresh, and that path turns it off.
		refreshLayout.setRefreshing(true);

		// populate the printjob list
		refreshPrintList(refreshLayout, printer);

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView header = (TextView) fragmentView.findViewById(R.id.title);
		// The header names the printer together with its IP.
		header.setText(getString(R.string.release_question,
				printer.getPrinterNameWithIP()));
		footer = fragmentView.findViewById(R.id.footer);
		ImageButton checkboxButton = (ImageButton) footer
				.findViewById(R.id.checkAllButton);

		// When checked is true a tap clears every selection; otherwise it selects every job and
		// sums their pages. Rows that have no child view get only the model change.
		checkboxButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (checked) {
					for (int i = 0; i < getListView().getCount(); i++) {
						RISPrintJob model = adapter.getItem(i);
						View row = getListView().getChildAt(i);
						if (row != null) {
							ImageView checkBox = (ImageView) row
									.findViewById(R.id.checkAllButton);
							checkBox.setVisibility(View.INVISIBLE);
						}
						model.setSelected(false);
					}
					selectedJobs = 0;
					selectedPages = 0;
					checked = false;
				} else {
					selectedPages = 0;
					for (int i = 0; i < getListView().getCount(); i++) {
						RISPrintJob model = adapter.getItem(i);
						View row = getListView().getChildAt(i);
						if (row != null) {
							ImageView checkBox = (ImageView) row
									.findViewById(R.id.checkAllButton);
							checkBox.setVisibility(View.VISIBLE);
						}
						model.setSelected(true);
						selectedPages += (model.getPages() * model.getCopies());
					}
					selectedJobs = getListView().getCount();
					checked = true;
				}
				// Recounts from the adapter and rewrites the footer text.
				updateFooter();
			}
		});

		ImageButton cancelButton = (ImageButton) footer
				.findViewById(R.id.cancelButton);
		
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing when no job is selected.
				if (selectedJobs < 1) {
					return;
				}

				// The positive button builds the progress dialog, snapshots the selection and
				// sends the first release request.
				new AlertUtility(getActivity(),
						R.string.print_dialog_title,
						getString(R.string.confirm_print, selectedJobs,
								printer.getPrinterNameWithIP()),
						android.R.drawable.ic_dialog_info, null,
						android.R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Create the progress dialog
								progress = new ProgressDialog(getActivity());

								progress.setTitle(R.string.print_dialog_title);
								progress.setMessage(getString(
										R.string.release_progress, 1,
										selectedJobs,
										printer.getPrinterNameWithIP()));
								progress.setCancelable(false);
								progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								// The maximum equals the selection count so the releaseJobListener
								// progress reaches it on the last job.
								progress.setMax(selectedJobs);

								if (progress != null) {
									progress.show();
								}

								selectedPrintJobs = new ArrayList<RISPrintJob>();

								for (int i = 0; i < getListView().getCount(); i++) {
									RISPrintJob model = adapter.getItem(i);
									if (model.getSelected()) {
										selectedPrintJobs.add(model);
									}
								}
								currentlyProcessingJob = 0;

								// The first request is sent only when the printer has a non-empty
								// name; each listener applies the same test before the next
								// request.
								if (printer.getName() != null
										&& printer.getName().length() > 0) {
									RestServices.releasePrintJob(getActivity(),
											selectedPrintJobs
													.get(currentlyProcessingJob),
											printer, releaseJobListener());
								}
							}

						}, null);

			}

		});

		ImageButton deleteButton = (ImageButton) footer
				.findViewById(R.id.delete);

		// Same flow as release, but the progress dialog gets no maximum or horizontal style and
		// each request deletes rather than releases.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedJobs < 1) {
					return;
				}

				new AlertUtility(getActivity(),
						R.string.delete_dialog_title, getString(
								R.string.delete_confirm, selectedJobs), null,
						null, android.R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Create the progress dialog
								progress = new ProgressDialog(getActivity()); 
								progress.setTitle(R.string.delete_dialog_title); 
								progress.setCancelable(false);

								progress.setMessage(getString(
										R.string.delete_progress, 1,
										selectedJobs));
								progress.show(); 
								selectedPrintJobs = new ArrayList<RISPrintJob>();

								for (int i = 0; i < getListView().getCount(); i++) {
									RISPrintJob model = adapter
											.getItem(i);
									if (model.getSelected()) {
										selectedPrintJobs.add(model);
									}
								}
								currentlyProcessingJob = 0;

								if (printer.getName() != null
										&& printer.getName().length() > 0) {
									RestServices.deletePrintJob(getActivity(),
											selectedPrintJobs
													.get(currentlyProcessingJob),
											printer, deleteJobListener());
								}
							}

						}, null);

			}
		});

		return fragmentView;
	}

	// Listener for calls to delete a job
	@NonNull
	public RequestListener<String> deleteJobListener() {
			// A new listener is made for each request. A failure hides the progress and ends the
			// chain, leaving the remaining jobs listed and selected.
			return new RequestListener<String>() {
				@Override
				public void onRequestFailure(SpiceException spiceException) {
					new AlertUtility(getActivity(),
							R.string.error_title,
							R.string.error_connecting, null, null, null, null,
							null);
					progress.hide();
				}
	
				@Override
				public void onRequestSuccess(String response) {
					Document responseDoc = RestServices
							.createDocument(response);
	
					RestServices.ErrorCodes code = RestServices
							.checkForError(responseDoc);
					if (code != RestServices.ErrorCodes.SUCCESS) {
						new AlertUtility(getActivity(), R.string.error_title,
								code.getCode(), null, null, null, null,
								null);
						progress.hide();
						return;
					}
	
					// Deselected and then removed, so the next updateFooter no longer counts the
					// job.
					selectedPrintJobs.get(currentlyProcessingJob).setSelected(
							false);
	
					adapter.remove(selectedPrintJobs
							.get(currentlyProcessingJob));					
					// The count is 1-based: after the first of 3 deletions the message shows 1 of
					// 3.
					progress.setMessage(getString(R.string.delete_progress,
							currentlyProcessingJob + 1, selectedPrintJobs
									.size()));
	
					// The chain ends at the last index, e.g. index 2 when 3 jobs were selected.
					if (currentlyProcessingJob >= selectedPrintJobs.size() - 1) {
						progress.hide();
						// UI updates run through runOnUiThread. When the adapter is empty the home
						// screen opens with NEW_TASK and CLEAR_TASK, which clears the back stack.
						getActivity().runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								progress.setCancelable(true);
								adapter.notifyDataSetChanged();
								updateFooter();
								if (adapter.isEmpty()) {
									progress.dismiss();
									Intent i = new Intent(getActivity(),
											HomeScreenActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(i);
								}
							}
						});
					} else {
						// The index is advanced before the next request, and that request gets its
						// own fresh listener.
						currentlyProcessingJob++;
						if (printer.getName() != null
								&& printer.getName().length() > 0) {
							RestServices.deletePrintJob(
									getActivity(),
									selectedPrintJobs
											.get(currentlyProcessingJob),
									printer, deleteJobListener());
						}
					}
				}
			};
	}

	// Listener for calls to release a job
	@NonNull
	public RequestListener<String> releaseJobListener() {
			// Same chain as deleteJobListener, but it also advances the horizontal progress bar
			// and names the printer in the message.
			return new RequestListener<String>() {
				@Override
				public void onRequestFailure(SpiceException spiceException) {
					new AlertUtility(getActivity(),
							R.string.error_title,
							R.string.error_connecting, null, null, null, null,
							null);
					progress.hide();
				}
	
				@Override
				public void onRequestSuccess(String response) {
					Document responseDoc = RestServices
							.createDocument(response);
	
					RestServices.ErrorCodes code = RestServices
							.checkForError(responseDoc);
					if (code != RestServices.ErrorCodes.SUCCESS) {
						new AlertUtility(getActivity(), R.string.error_title,
								code.getCode(), null, null, null, null,
								null);
						progress.hide();
						return;
					}
	
					selectedPrintJobs.get(currentlyProcessingJob).setSelected(
							false);
	
					adapter.remove(selectedPrintJobs
							.get(currentlyProcessingJob));					
					progress.setMessage(getString(R.string.release_progress,
							currentlyProcessingJob + 1, selectedPrintJobs
									.size(), printer.getPrinterNameWithIP()));
					// With 3 selected jobs this sets progress to 1, then 2, then 3 as each release
					// succeeds.
					progress.setProgress(currentlyProcessingJob + 1);
	
					if (currentlyProcessingJob >= selectedPrintJobs.size() - 1) {
						progress.hide();
						getActivity().runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								progress.setCancelable(true);
								adapter.notifyDataSetChanged();
								updateFooter();
								// After updateFooter, selectedJobs counts only the rows still
								// selected, so the home screen opens when every remaining row is
								// selected, including when none remain (0 equals 0).
								if (getListView().getCount() == selectedJobs) {
									progress.dismiss();
									Intent i = new Intent(getActivity(),
											HomeScreenActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(i);
								}
							}
						});
					} else {
						currentlyProcessingJob++;
						if (printer.getName() != null
								&& printer.getName().length() > 0) {
							RestServices.releasePrintJob(
									getActivity(),
									selectedPrintJobs
											.get(currentlyProcessingJob),
									printer, releaseJobListener());
						}
					}
				}
			};
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// The checkbox image's visibility serves as the row's selection mark; the view and the
		// model are toggled together.
		ImageView checkBox = (ImageView) v.findViewById(R.id.checkAllButton);// selected
		if (checkBox.getVisibility() == View.VISIBLE) {
			checkBox.setVisibility(View.INVISIBLE);
			adapter.getItem(position).setSelected(false);
		} else {
			checkBox.setVisibility(View.VISIBLE); // selected
			adapter.getItem(position).setSelected(true);
		}
		updateFooter();
	}

	/**
	 * Counts are always rebuilt from the adapter rather than adjusted step by step, so every
	 * caller can change selections freely and then call this.
	 */
	private void updateFooter() {
		selectedPages = 0;
		selectedJobs = 0;

		for (int i = 0; i < adapter.getCount(); i++) {

			RISPrintJob job = adapter.getItem(i);
			if (job.getSelected()) {
				selectedJobs++;
				selectedPages += (job.getPages() * job.getCopies());
			}
		}

		// A partial selection, e.g. 3 of 5 rows, leaves checked as it was.
		if (selectedJobs == getListView().getCount()) {
			checked = true;
		} else if (selectedJobs == 0) {
			checked = false;
		}
		
		TextView title = (TextView) footer.findViewById(R.id.txt);
		TextView subTitle = (TextView) footer.findViewById(R.id.subTxt);

		// One job uses the singular string and more use the plural; with none selected both texts
		// are cleared.
		if (selectedJobs > 0) {
			if (selectedJobs == 1) {
				title.setText(getString(R.string.singular_item_selected,
						selectedJobs));
				subTitle.setText(getString(R.string.pages_selected,selectedPages ));
			} else {
				title.setText(getString(R.string.plural_jobs_selected,selectedJobs ));
				subTitle.setText(getString(R.string.pages_selected,selectedPages ));
			}
			
		} else {
			title.setText("");
			subTitle.setText("");
		}

	}
}
