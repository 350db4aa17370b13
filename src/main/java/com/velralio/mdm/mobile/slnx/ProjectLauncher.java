/*
 * Asks the server, through RestServices.callSsaMethod, for the Configuration file of screen
 * projectID, with a progress dialog that cannot be cancelled while it waits. On success it reads
 * that file into SLNX's global services, sets the global one-touch flag from the project's type
 * and clears the global metadata items. It then pushes a ScanImagesFragment onto the back stack
 * before passing the result on. On either outcome the dialog is dismissed before the listener is
 * told.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opens a project online: loads its Configuration screen, fills the global services from the
 * plugin options in it, then shows ScanImagesFragment. The listener gets the request's result.
 */
public class ProjectLauncher {

	/**
	 * May be null at construction; projectLogin then creates one and reuses it on later calls.
	 */
	private ProgressDialog progress;
	/**
	 * Must be a FragmentActivity, since the success path casts it to reach the support fragment
	 * manager.
	 */
	private Activity activity;
	private RequestListener<File[]> listener;

	public ProjectLauncher(ProgressDialog progress, Activity activity, RequestListener<File[]> listener) {
		this.progress = progress;
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * A non-null submissionID reopens that pending workflow with its saved images.
	 */
	public void projectLogin(final String projectID, LayoutInflater inflater, ViewGroup container,
			View rootView, final String submissionID) {
		if (progress == null) {
			progress = new ProgressDialog(activity);
		}
		progress.setMessage(activity.getString(R.string.getting_config));
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();

		String req =
				"<?xml version='1.0' encoding='UTF-8' ?>" +
						"<methodRequest name=\"changeScreen\">" +
						"  <category type=\"string\" encrypt=\"false\">dist-setting</category>" +
						"  <targetid type=\"map\">" +
						"    <key id=\"screenId\" type=\"string\" encrypt=\"false\">" + projectID + "</key>" +
						"</targetid>" +
						"  <targetparam type=\"map\">" +
						"    <key id=\"loadScreenMode\" type=\"string\" encrypt=\"false\">loadScreenModeById</key>" +
						"  </targetparam>" +
						"  <fileid type=\"list\">" +
						"    <element index=\"0\" type=\"string\" encrypt=\"false\">Configuration</element>" +
						"  </fileid>" +
						"  <language type=\"string\" encrypt=\"false\">" + SLNX.getLanguage() + "</language>" +
						"  <isSubjectRequired type=\"boolean\">false</isSubjectRequired>" +
						"</methodRequest>";

		RestServices.callSsaMethod(activity, req, new RequestListener<File[]>() {
			@Override
			public void onRequestFailure(SpiceException e) {
				progress.dismiss();
				listener.onRequestFailure(e);
			}

			@Override
			public void onRequestSuccess(File[] result) {
				progress.dismiss();
				// Parses the Configuration file from the SLNXZip folder under the temp dir, where
				// the response was unpacked. The previous global services are replaced even when
				// parsing yields an empty map.
				SLNX.setGlobalServices(parseServices(SLNX.getTempDir() + "/SLNXZip/Configuration"));

				Project project = findProject(projectID);
				// False when no group lists the project or its type is anything but oneAction. The
				// constant comes first, so a null type gives false.
				SLNX.setGlobalIsOneTouchScan(project != null && "oneAction".equals(project.getType()));
				// Clears metadata left from a previously opened project.
				SLNX.setGlobalMetadataItems(null);
				Fragment frag = new ScanImagesFragment();
				Bundle args = new Bundle(3);
				args.putString("selectedProjectID", projectID);
				args.putString("title", project != null ? project.getProjectLabel() : null);
				args.putString("submissionID", submissionID);
				frag.setArguments(args);
				((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, frag, "ScanImagesFragment")
						.addToBackStack(null)
						.commit();
				// Runs only after the fragment transaction has been committed.
				listener.onRequestSuccess(result);
			}
		});
	}

	/**
	 * One Service per plugin option (pluginId, pluginIndex, pluginScreenId, pluginType), keyed by
	 * plugin id plus index as WorkflowSettingsFragment does. ScanImagesFragment later re-keys
	 * them by the ServiceHome tag ids. A missing file gives an empty map.
	 */
	private static HashMap<String, Service> parseServices(String configurationFile) {
		HashMap<String, Service> services = new HashMap<String, Service>();
		// The catch sits outside the loop, so any failure, including a missing file, returns the
		// services built before it.
		try {
			Document doc = RestServices.createDocument(EventCaller.verifyXMLRoot(
					GatherMetaDataFragment.getStringFromFile(configurationFile)));
			NodeList options = doc.getElementsByTagName("option");
			for (int i = 0; i < options.getLength(); i++) {
				Element option = (Element) options.item(i);
				String pluginId = option.getAttribute("pluginId");
				// getAttribute gives an empty string for a missing attribute, so options without a
				// pluginId are skipped, as is the scan setting plugin in any letter case.
				if (pluginId.length() == 0 || pluginId.equalsIgnoreCase("@ScanSettingPlugin")) {
					continue;
				}
				Service service = new Service();
				service.servicePluginID = pluginId;
				service.servicePluginIndex = option.getAttribute("pluginIndex");
				service.servicePluginScreenID = option.getAttribute("pluginScreenId");
				service.type = option.getAttribute("pluginType");
				service.adminPresets = new HashMap<String, Property>();
				// Key example: pluginId @Mail with pluginIndex 2 gives @Mail2. A later option with
				// the same key replaces the earlier one.
				services.put(pluginId + service.servicePluginIndex, service);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return services;
	}

	private static Project findProject(String projectID) {
		// Linear search over every group's projects. The first match wins, and null means no group
		// lists the id.
		for (ArrayList<Project> projects : SLNX.getGroupProjects().values()) {
			for (Project project : projects) {
				if (projectID.equals(project.getProjectID())) {
					return project;
				}
			}
		}
		return null;
	}
}
