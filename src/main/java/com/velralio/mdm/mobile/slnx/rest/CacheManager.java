package com.velralio.mdm.mobile.slnx.rest;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.velralio.mdm.mobile.slnx.ImageCaptureHelper;
import com.velralio.mdm.mobile.slnx.Project;
import com.velralio.mdm.mobile.slnx.SLNX;
import com.velralio.mdm.mobile.slnx.UIObjectItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * This class responsible for handling all the cache details either to create a
 * directory, or write certain files or delete the files.
 * 
 */
public class CacheManager {
	/**
	 * These static fields only mirror the last read or write; every getter reloads its value from
	 * the file. Synchronized static methods all lock on the class.
	 */
	private static HashMap<String, String> groupLabels = new HashMap<String, String>();
	private static HashMap<String, ArrayList<Project>> groupProjects = new HashMap<String, ArrayList<Project>>();
	private static ArrayList<String> groupIDs = new ArrayList<String>();
	private static String profileID;
	private static String profileVersion;
	private static ArrayList<String> pendingWorkflows;

	/**
	 * Lines are joined with "\n" and no trailing newline is added, so "a\r\nb\n" comes back as
	 * "a\nb". Bytes are decoded with the platform default charset.
	 */
	private static String readStreamToString(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		Boolean firstLine = true;
		while ((line = reader.readLine()) != null) {
			if (firstLine) {
				sb.append(line);
				firstLine = false;
			} else {
				sb.append("\n").append(line);
			}
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Any failure, including a missing file, is only logged and gives "", so callers cannot tell a
	 * missing file from an empty one.
	 */
	private static String getStringFromFile(String filePath) {
		String result = "";
		try {
			File fl = new File(filePath);
			FileInputStream fin = new FileInputStream(fl);
			String ret = readStreamToString(fin);
			fin.close();
			result = ret;
		} catch (Exception e) {
			Log.e("Exception", "Reading string fom file " + filePath + " failed: "
					+ e.toString());
		}
		return result;
	}

	/**
	 * Gives null when the file is missing, unreadable or not a valid serialized object; every
	 * getter below has to handle that.
	 */
	private static Object getObjectFromFile(String filePath) {
		Object result = null;
		try {
			FileInputStream fin = new FileInputStream(filePath);
			ObjectInputStream ois = new ObjectInputStream(fin);
			result = ois.readObject();
			ois.close();
			fin.close();
		} catch (Exception e) {
			Log.e("Exception", "Reading object fom file " + filePath + " failed: "
					+ e.toString());
		}
		return result;
	}

	/**
	 * getBytes() uses the platform default charset, matching readStreamToString. A write failure
	 * is only logged, and the file may be left partly written.
	 */
	private static void writeStringToFile(String string, String dir,
			String fileName) {
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(new File(dir, fileName));
			outputStream.write(string.getBytes());
			outputStream.close();
		} catch (IOException e) {
			Log.e("Exception", "File write string failed: " + e.toString());
		}
	}

	private static void writeObjectToFile(Serializable object, String dir,
			String fileName) {
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(new File(dir, fileName));
			ObjectOutputStream objectOStream = new ObjectOutputStream(outputStream);
			objectOStream.writeObject(object);
			objectOStream.close();
			outputStream.close();
		} catch (IOException e) {
			Log.e("Exception", "File write object failed: " + e.toString());
		}
	}

	/**
	 * Get the profile ID from the cache
	 * 
	 * @return profileID
	 */
	public synchronized static String getProfileID() {
		// Read from file so the value survives process restarts.
		profileID = getStringFromFile(SLNX.getCacheManagerDir() + "/PROFILEID");
		return profileID;
	}

	/**
	 * Set the profileID and write it to cache
	 * 
	 * @param profileID
	 */
	public synchronized static void setProfileID(String profileID) {
		CacheManager.profileID = profileID;
		writeStringToFile(profileID, SLNX.getCacheManagerDir(), "PROFILEID");
	}

	/**
	 * Get the profile version from cache
	 * 
	 * @return profile version
	 */
	public synchronized static String getProfileVersion() {
		// Read from file so the value survives process restarts.
		profileVersion = getStringFromFile(SLNX.getCacheManagerDir()
				+ "/PROFILEVER");
		return profileVersion;
	}

	/**
	 * Set the profile version of file and writes it to the cache
	 * 
	 * @param profileVersion
	 */
	public synchronized static void setProfileVersion(String profileVersion) {
		CacheManager.profileVersion = profileVersion;
		writeStringToFile(profileVersion, SLNX.getCacheManagerDir(),
				"PROFILEVER");
	}

	/**
	 * Get the group labels from the cache
	 * 
	 * @return - groupLabels
	 */
	public synchronized static HashMap<String, String> getGroupLabels() {
		// This is an unchecked cast. A missing file sets the field to null and returns null.
		groupLabels = (HashMap<String, String>) getObjectFromFile(SLNX.getCacheManagerDir()
				+ "/GROUPLABELS");
		return groupLabels;
	}

	/**
	 * Set the group labels and write to cache dir
	 * 
	 * @param allowedIDs
	 */
	public synchronized static void setGroupLabels(
			HashMap<String, String> allowedIDs) {
		CacheManager.groupLabels = allowedIDs;
		writeObjectToFile(allowedIDs, SLNX.getCacheManagerDir(),
				"GROUPLABELS");
	}

	/**
	 * Get Group projects from the cache
	 * 
	 * @return - hashmap groupProjects
	 */
	public synchronized static HashMap<String, ArrayList<Project>> getGroupProjects() {
		groupProjects = (HashMap<String, ArrayList<Project>>) getObjectFromFile(SLNX.getCacheManagerDir()
				+ "/GROUPPROJECTS");
		return groupProjects;
	}

	/**
	 * Set the group projects and write them into cache
	 * 
	 * @param allowedIDs
	 */
	public synchronized static void setGroupProjects(
			HashMap<String, ArrayList<Project>> allowedIDs) {
		CacheManager.groupProjects = allowedIDs;
		writeObjectToFile(allowedIDs, SLNX.getCacheManagerDir(),
				"GROUPPROJECTS");
	}

	/**
	 * Set the workflow permission print that is allowed
	 */
	public synchronized static void setPrintPermission() {
		writeObjectToFile(SLNX.getInstance().isWfPrintPermissionAllowed(),
				SLNX.getCacheManagerDir(), "PRINTPERMISSIONS");
	}

	/**
	 * Get the printpermissions that is allowed per workflow
	 *
	 * @return - true or false
	 */
	public synchronized static Boolean getPrintPermission() {
		// A missing or unreadable file reads as false.
		Boolean result = (Boolean) getObjectFromFile(SLNX.getCacheManagerDir()
				+ "/PRINTPERMISSIONS");
		if (result == null) {
			return false;
		} else {
			return result;
		}
	}

	/**
	 * Set the workflow ID permission in the application.
	 */
	public synchronized static void setWFPermission() {
		writeObjectToFile(SLNX.getInstance().isWfPermissionsAllowAll(),
				SLNX.getCacheManagerDir(), "WFPERMISSIONALLOWALL");
	}

	/**
	 * Get the workflow ID permission in the application.
	 * 
	 * @return - true or false
	 */
	public synchronized static Boolean getWFPermission() {
		Boolean result = (Boolean) getObjectFromFile(SLNX.getCacheManagerDir()
				+ "/WFPERMISSIONALLOWALL");
		if (result == null) {
			return false;
		} else {
			return result;
		}
	}

	/**
	 * Write the allowed workflow ID's to the cache dir
	 */
	public synchronized static void setAllowedWFIDS() {
		// The cast gives writeObjectToFile a Serializable type; a value of any other runtime type
		// throws ClassCastException here.
		writeObjectToFile((ArrayList<Integer>) (SLNX.getInstance()
				.getWfWorkFlowIds()), SLNX.getCacheManagerDir(), "WFALLOWEDIDS");
	}

	/**
	 * Get the allowed work flow ID's from the cache
	 * 
	 * @return - allowed workflow ids
	 */
	public synchronized static ArrayList<Integer> getAllowedWFIDS() {
		// Unlike the other getters, this returns an empty list instead of null when nothing is
		// cached.
		ArrayList<Integer> result = (ArrayList<Integer>) getObjectFromFile(SLNX
				.getCacheManagerDir() + "/WFALLOWEDIDS");
		if (result == null) {
			return new ArrayList<Integer>();
		} else {
			return result;
		}
	}

	/**
	 * Get all the group ID's from cache
	 * 
	 * @return - groups from cache
	 */
	public synchronized static ArrayList<String> getGroupIDs() {
		// Gives null when the file is missing.
		groupIDs = (ArrayList<String>) getObjectFromFile(SLNX.getCacheManagerDir()
				+ "/GROUPIDS");
		return groupIDs;
	}

	/**
	 * Set the group ID's and write it to the cache directory
	 * 
	 * @param groupIDS
	 */
	public synchronized static void setGroupIDs(ArrayList<String> groupIDS) {
		CacheManager.groupIDs = groupIDS;
		writeObjectToFile(groupIDS, SLNX.getCacheManagerDir(),
				"GROUPIDS");
	}

	/**
	 * Get the metadata XML from the cache Directory
	 * 
	 * @param appID
	 * @return - cached metadata XML, or an empty string
	 */
	public synchronized static String getMetaDataXML(String appID) {
		String xml = getStringFromFile(SLNX.getCacheManagerDir() + "/METADATA-"
				+ appID);
		return xml;
	}

	/**
	 * Set the metadata XML of file into the cache Dir
	 * 
	 * @param appID
	 * @param data
	 */
	public synchronized static void setMetaDataXML(String appID, String data) {
		writeStringToFile(data, SLNX.getCacheManagerDir(), "METADATA-" + appID);
	}

	/**
	 * This method will get the metadata values from the cache Directory to
	 * again get back to the UI.
	 * 
	 * @param submissionID
	 * @return - metadata values for an UI (for example: Custom Select,DateFile
	 *         values)
	 */
	public synchronized static ArrayList<UIObjectItem> getMetaDataValues(String submissionID) {
		ArrayList<UIObjectItem> result = (ArrayList<UIObjectItem>) getObjectFromFile(SLNX.getCacheManagerDir()
				+ "/" + submissionID + "/METADATAVALUES");
		return result;
	}

	/**
	 * This method will set the metadata values from UI into the cache Directory
	 * for storing the values which user chooses.
	 * 
	 * @param submissionID
	 * @param data
	 */
	public synchronized static void setMetaDataValues(String submissionID, ArrayList<UIObjectItem> data) {
		// FileOutputStream does not create parent directories, so the submission directory is made
		// first.
		String cacheManagerDir = SLNX.getCacheManagerDir();
		File dir = new File(cacheManagerDir + "/" + submissionID);
		dir.mkdirs();
		writeObjectToFile(data, cacheManagerDir + "/" + submissionID,
				"METADATAVALUES");
	}

	/**
	 * This method will retrive the photos from the particular project, it will
	 * create a new array and put the values into it
	 * 
	 * @param submissionID
	 * @return - photos which is saved in a particular project
	 */
	public synchronized static ArrayList<Uri> getSavedPhotos(String submissionID) {
		String cacheManagerDir = SLNX.getCacheManagerDir();
		ArrayList<Uri> photos = new ArrayList<Uri>(10);
		File dir = new File(cacheManagerDir + "/" + submissionID + "/PHOTOS/");
		// listFiles() returns null when the directory does not exist, so a submission without
		// photos gives an empty list.
		if (dir.listFiles() != null) {
			for (File f : dir.listFiles()) {
				Uri imageUri = Uri.fromFile(f);

				if (new File(imageUri.getPath()).exists()) {
					photos.add(imageUri);
				}
			}
		}
		return photos;
	}

	/**
	 * This method will save the given photos to the cache Dir on a background
	 * thread
	 * 
	 * @param submissionID
	 * @param photos
	 */
	public synchronized static void setPhotos(final String submissionID,
			final ArrayList<Uri> photos) {
		// The work runs on a new thread, so the class lock only covers starting it. The file
		// writes happen after this method returns and outside the lock.
		new Thread() {

			@Override
			public void run() {
				String cacheManagerDir;
				try {
					cacheManagerDir = SLNX.getCacheManagerDir();
					// Cached photos missing from the new list are deleted first, so photos the
					// user removed do not stay on disk.
					clearPhotosForSubmissionID(submissionID, photos);
					for (Uri photo : photos) {
						FileOutputStream fileOutputStream = null;
						try {
							File file = new File(cacheManagerDir + "/"
									+ submissionID + "/PHOTOS");
							file.mkdirs();

							// Do not save photo which is already there.
							if (!photo.toString().contains(
									cacheManagerDir + "/" + submissionID
											+ "/PHOTOS/")) {
								String photoFile = cacheManagerDir + "/"
										+ submissionID + "/PHOTOS/"
										+ UUID.randomUUID().toString() + ".jpg";
								fileOutputStream = new FileOutputStream(photoFile);

								// The bitmap is re-encoded as JPEG at quality 100, which writes no
								// EXIF tags, so the tags are copied from the source afterwards.
								Bitmap bitmap = MediaStore.Images.Media.getBitmap(
										SLNX.getInstance().getContentResolver(), photo);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
										fileOutputStream);

								// Copy the EXIF tags of the original photo to the new file.
								String photoPath = ImageCaptureHelper.getPhotoPath(
										SLNX.getInstance(), photo);
								ExifInterface exOld = new ExifInterface(photoPath);
								String[] attributes = new String[] {
										"ApertureValue", "DateTime", "DateTimeDigitized",
										"ExposureTime", "Flash", "FocalLength",
										"GPSAltitude", "GPSAltitudeRef", "GPSDateStamp",
										"GPSLatitude", "GPSLatitudeRef", "GPSLongitude",
										"GPSLongitudeRef", "GPSProcessingMethod",
										"GPSTimeStamp", "ImageLength", "ImageWidth",
										"ISOSpeedRatings", "Make", "Model",
										"Orientation", "SubSecTime",
										"SubSecTimeDigitized", "SubSecTimeOriginal",
										"WhiteBalance" };
								ExifInterface exNew = new ExifInterface(photoFile);
								for (int i = 0; i < attributes.length; ++i) {
									String value = exOld.getAttribute(attributes[i]);

									// Tags the source does not have are skipped, not written as
									// empty.
									if (value != null) {
										exNew.setAttribute(attributes[i], value);
									}
								}
								exNew.saveAttributes();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fileOutputStream != null) {
								try {
									fileOutputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Update details file with number of photos.
					HashMap<String, String> details = getPendingWorkflowDetails(submissionID);
					if (details != null) {
						// The count is the size of the list given, not the number of files copied,
						// so a photo that failed to copy is still counted.
						details.put("photos", String.valueOf(photos.size()));
						writeObjectToFile(details, cacheManagerDir + "/" + submissionID, "DETAILS");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	// This will delete cached photos of the submission that are not in the given list
	private static void clearPhotosForSubmissionID(String submissionID,
			ArrayList<Uri> photos) {
		File dir = new File(SLNX.getCacheManagerDir() + "/"
				+ submissionID + "/PHOTOS/");

		if (dir.listFiles() != null) {
			for (File f : dir.listFiles()) {
				boolean delete = true;
				for (Uri photo : photos) {
					// This is a substring match on the file name, so a cached file is kept if any
					// Uri string contains its name.
					if (photo.toString().contains(f.getName())) {
						delete = false;
					}
				}
				if (delete)
					f.delete();
			}
		}
	}

	/**
	 * This method will add the workflow which are in pending state based on
	 * submission ID and other data
	 * 
	 * @param project
	 * @param workFlowID
	 * @param workFlowLabel
	 * @return - submission ID
	 */
	public synchronized static String addPendingWorkflow(String project,
			String workFlowID, String workFlowLabel) {
		// The submission ID is a random UUID. Pending lists are kept per user in
		// "<userName>-PENDINGWORKFLOWS" under the cache directory.
		SLNX application = SLNX.getInstance();
		String cacheManagerDir = SLNX.getCacheManagerDir();
		String submissionID = UUID.randomUUID().toString();
		pendingWorkflows = (ArrayList<String>) getObjectFromFile(cacheManagerDir
				+ "/" + application.getUserName() + "-PENDINGWORKFLOWS");
		// A missing or unreadable list starts empty, so the first pending workflow creates the
		// file.
		if (pendingWorkflows == null) {
			pendingWorkflows = new ArrayList<String>();
		}
		pendingWorkflows.add(submissionID);

		File dir = new File(cacheManagerDir + "/" + submissionID);
		dir.mkdirs();

		writeObjectToFile(pendingWorkflows, cacheManagerDir, application.getUserName()
				+ "-PENDINGWORKFLOWS");
		HashMap<String, String> details = new HashMap<String, String>(5);
		// The date is stored as text formatted for the device locale, not as a timestamp.
		details.put("date",
				DateFormat.getDateTimeInstance().format(new Date()));
		details.put("workflow", workFlowLabel);
		details.put("workflowID", workFlowID);
		details.put("groupID", project);
		writeObjectToFile(details, cacheManagerDir + "/" + submissionID, "DETAILS");
		return submissionID;
	}

	/**
	 * Children are deleted before their directory because File.delete() fails on a directory that
	 * is not empty.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	/**
	 * This method will remove the pending workflow and its files from the
	 * cache
	 * 
	 * @param submissionID
	 * @return - true if successful
	 */
	public synchronized static Boolean removePendingWorkflow(String submissionID) {
		SLNX application = SLNX.getInstance();
		String cacheManagerDir = SLNX.getCacheManagerDir();
		pendingWorkflows = (ArrayList<String>) getObjectFromFile(cacheManagerDir
				+ "/" + application.getUserName() + "-PENDINGWORKFLOWS");
		if (pendingWorkflows == null) {
			pendingWorkflows = new ArrayList<String>();
		}
		// An unknown ID returns false and leaves the list and all files untouched.
		if (pendingWorkflows.contains(submissionID)) {
			pendingWorkflows.remove(submissionID);
			writeObjectToFile(pendingWorkflows, cacheManagerDir, application.getUserName()
					+ "-PENDINGWORKFLOWS");
			File dir = new File(cacheManagerDir + "/" + submissionID);
			deleteRecursive(dir);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method will return details of workflows which are pending
	 * 
	 * @param submissionID
	 * @return - details of workflows pending
	 */
	public synchronized static HashMap<String, String> getPendingWorkflowDetails(String submissionID) {
		// Gives null when the submission has no DETAILS file.
		HashMap<String, String> details = (HashMap<String, String>) getObjectFromFile(SLNX.getCacheManagerDir()
				+ "/" + submissionID + "/DETAILS");
		return details;
	}

	/**
	 * This method will return workflows which are pending, it returns in the
	 * form of list
	 * 
	 * @return - workflows which are pending
	 */
	public synchronized static ArrayList<String> getPendingWorkflows() {
		SLNX application = SLNX.getInstance();
		// Gives null when this user has no pending list yet.
		pendingWorkflows = (ArrayList<String>) getObjectFromFile(SLNX.getCacheManagerDir()
				+ "/" + application.getUserName() + "-PENDINGWORKFLOWS");
		return pendingWorkflows;
	}

	/**
	 * This method will return pending workflows for the corresponding group ID
	 * 
	 * @param groupID
	 * @return - submission IDs of the group's pending workflows
	 */
	public synchronized static ArrayList<String> getPendingWorkflowsForGroup(String groupID) {
		ArrayList<String> pendingWorkflowsForSubmission = new ArrayList<String>();
		SLNX.getCacheManagerDir();
		// This reads the pending list once, then one DETAILS file for each submission.
		pendingWorkflows = getPendingWorkflows();
		if (pendingWorkflows != null) {
			for (String submissionID : pendingWorkflows) {
				HashMap<String, String> details = getPendingWorkflowDetails(submissionID);
				// Submissions without details or without a groupID are skipped. The group is
				// compared ignoring case.
				if (details != null && details.containsKey("groupID")
						&& details.get("groupID").equalsIgnoreCase(groupID)) {
					pendingWorkflowsForSubmission.add(submissionID);
				}
			}
		}
		return pendingWorkflowsForSubmission;
	}

	/**
	 * This method will clear all the cache, and will delete files
	 */
	public static void clearCache() {
		String cacheManagerDir = SLNX.getCacheManagerDir();
		File dir = new File(cacheManagerDir);
		deleteRecursive(dir);
	}
}
