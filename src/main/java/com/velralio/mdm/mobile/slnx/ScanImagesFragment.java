/*
 * Builds a list of image URIs from the gallery or camera, shows it in a list, and sends the user
 * on to the next step. The list object is shared with SLNX through setGlobalImages and is also
 * held by the adapter, so any change must be followed by notifyDataSetChanged to update the view
 * and the Next button. The Next button calls metadataCheck. In offline mode it stores the photos
 * under a pending submission; online it asks the server for the Metadata file. parseMetaData then
 * counts the metadata fields and opens the metadata form, goes home, or calls serviceCheck, which
 * parses ServiceHome and opens either a service list or WorkflowActivity. Each parse method sets a
 * counter field that is read right after the parse returns, so the parse must run before the count
 * is checked.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.rest.CacheManager;
import com.velralio.mdm.mobile.slnx.rest.RestServices;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScanImagesFragment extends ListFragment {

    /**
     * Request code for the gallery chooser; onActivityResult uses it and
     * CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE to tell the two results apart.
     */
    protected static final int GALLERY_PICTURE = 1;
    /**
     * Subdirectory of the app's files directory where camera captures are written.
     */
    private static final String PHOTOS = "photos";
    private static final String AUTHORITY = "com.velralio.mdm.mobile.slnx.provider";
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private ImageButton addPhoto = null;
    private ImageButton nextButton = null;
    private String projectTitle;
    /**
     * Wraps the same list object as images, so the adapter sees additions without being rebuilt,
     * but only redraws after notifyDataSetChanged.
     */
    ImageListAdapter adapter = null;
    /**
     * Content URI handed to the camera. onActivityResult adds it to the list because the capture
     * result carries no data, and it survives recreation through onSaveInstanceState.
     */
    Uri uriSavedImage;
    protected ProgressDialog progress;
    /**
     * Set by parseMetadataXMLAndStoreIt and read by parseMetaData right after parsing.
     */
    int metadataItemCount = 0;
    /**
     * Set by parseServiceXMLAndStoreIt and read by serviceCheck right after parsing.
     */
    int serviceItemCount = 0;
    ArrayList<Uri> images;
    private XmlPullParserFactory xmlFactoryObject;
    /**
     * Tag IDs of the valid service buttons, rebuilt on each service parse and then published
     * through SLNX.
     */
    ArrayList serviceTagIDs;
    /**
     * Target file and file name of the latest camera capture, set each time the camera option is
     * chosen.
     */
    private File output = null;
    private String FILENAME;
    /**
     * Stays null until it comes from the arguments or is created by offline metadataCheck. When it
     * is non-empty, onCreateView loads the cached photos for it.
     */
    String submissionId = null;

    private NavigationDrawerFragment navigationDrawerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the list is created and published at once, so later calls to
        // SLNX.getGlobalImages return this same object.
        if (savedInstanceState == null) {
            images = new ArrayList<Uri>();
            SLNX.setGlobalImages(images);
        } else {
            String imageUriStr = null;
            // Restores the camera target URI, because the activity can be recreated while the
            // camera app is in front and onActivityResult still needs the URI.
            if (savedInstanceState.containsKey("cameraImageUri")) {
                imageUriStr = savedInstanceState.getString("cameraImageUri");
                uriSavedImage = Uri.parse(imageUriStr);
            }
        }

        // The cast means offline mode needs the host activity to be a BaseActivity; any other host
        // makes it throw ClassCastException.
        if(RestServices.offlineMode) {
            BaseActivity baseActivity = (BaseActivity)getActivity();
            baseActivity.setSettingsAlpha(125);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are optional. The title is later passed on to the service screen and to the
        // pending workflow, and submissionID picks the cached photos to show.
        Bundle args = getArguments();
        if (args != null && args.containsKey("title")) {
            projectTitle = args.getString("title");
        }

        if (args != null && args.containsKey("submissionID")) {
            submissionId = args.getString("submissionID");
        }

        View rootView = inflater.inflate(R.layout.fragment_scan_images_list,
                container, false);

        // Converts 20 dp to pixels for the current screen density, truncated to an int; at density
        // 2.0 this gives 40 px.
        int ptSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        SpannableString sTitle = new SpannableString(getResources().getString(R.string.select_images));
        sTitle.setSpan(new TypefaceSpan("Title", ptSize), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled (true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(sTitle);

        // Reuses the globally held list so images picked earlier are still shown when the view is
        // rebuilt; if there is none, it falls back to an empty list.
        images = SLNX.getGlobalImages();
        if (images == null) {
            images = new ArrayList<Uri>();
        }
        // When resuming a cached submission, the list is refilled in place with clear and addAll,
        // so the same object stays shared with SLNX and the adapter.
        if (submissionId != null && submissionId.length() > 0) {
            images.clear();
            images.addAll(CacheManager.getSavedPhotos(submissionId));
        }
        SLNX.setGlobalImages(images);

        adapter = new ImageListAdapter(getActivity(), images);
        // Keeps the Next button in step with the list whenever the adapter is notified of a
        // change.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setNextButtonEnabledWithImages(images.size());
            }
        });
        setListAdapter(adapter);
        View v = rootView.findViewById(R.id.footer);
        ImageButton cancelButton = (ImageButton) v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns at once to the fragment that was below this one on the back stack.
                getFragmentManager().popBackStackImmediate();
            }
        });
        addPhoto = (ImageButton) v.findViewById(R.id.cameraButton);
        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDialog();
            }
        });
        nextButton = (ImageButton) v.findViewById(R.id.checkButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                metadataCheck();
            }
        });
        // Sets the starting button state, because the observer fires only on later changes.
        setNextButtonEnabledWithImages(images.size());
        return rootView;
    }

    /**
     * With 0 images the button is disabled and drawn at 20% opacity; with 1 or more it is enabled
     * at full opacity.
     */
    private void setNextButtonEnabledWithImages(int size) {
        if (size < 1) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.2f);
        } else {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);
        }
    }

    /**
     * Shows a two-button dialog: the positive button picks from the gallery and the negative
     * button takes a photo. Both start an activity whose result comes back to onActivityResult
     * under its own request code.
     */
    private void startDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
                getActivity());
        myAlertDialog.setTitle(getResources().getString(R.string.app_name));
        myAlertDialog.setMessage(getResources().getString(R.string.select_source));
        myAlertDialog.setPositiveButton(getResources().getString(R.string.select_image), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent pickIntent = null;
                Intent newIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
                newIntent.addCategory(Intent.CATEGORY_APP_GALLERY);
                newIntent.setType("image/*");
                pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                Intent chooserIntent = Intent.createChooser(newIntent, getResources().getString(R.string.select_source));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(chooserIntent, GALLERY_PICTURE);
            }
        });

        myAlertDialog.setNegativeButton(getResources().getString(R.string.take_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The file name is "QR_" plus a timestamp to the second, so two captures in the
                // same second get the same name; the existing file is deleted first.
                SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date now = new Date();
                String timestamp = timeFormatter.format(now);
                FILENAME =  "QR_" + timestamp + ".jpg";
                // FileProvider.getUriForFile throws IllegalArgumentException unless this
                // files/photos path is one the provider for that authority is set up to serve.
                output = new File(new File(getActivity().getFilesDir(), PHOTOS), FILENAME);
                // Deletes any old file of the same name so the camera writes a fresh one;
                // otherwise it creates the photos directory the first time it is used.
                if (output.exists()) {
                    output.delete();
                } else {
                    output.getParentFile().mkdirs();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri outputUri = FileProvider.getUriForFile(getActivity(),
                        "com.velralio.mdm.mobile.slnx.provider",
                        output);
                // Stored before the launch so that onActivityResult and onSaveInstanceState can
                // read it.
                uriSavedImage = outputUri;
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                // On Lollipop and later, the platform copies EXTRA_OUTPUT into the intent's
                // ClipData for image capture, so the flag alone grants access. On Jelly Bean
                // through KitKat, the ClipData is set by hand so the flags apply. Before that,
                // each matching camera app gets an explicit grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setClipData(ClipData.newUri(getActivity().getContentResolver(), "A photo", outputUri));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo info : resInfoList) {
                        String packageName = info.activityInfo.packageName;
                        getActivity().grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                // Read access is granted as well as write access on the output URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });
        myAlertDialog.show();
    }

    /**
     * Only RESULT_OK results add an image; cancelled picks and captures leave the list as it was.
     * A camera result adds the stored uriSavedImage. A gallery result needs a non-null intent and
     * adds its data URI. The notify call also fires the observer that enables Next.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == Activity.RESULT_OK && requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            images.add(uriSavedImage);
            adapter.notifyDataSetChanged();
        } else if (resultCode == Activity.RESULT_OK && requestCode == GALLERY_PICTURE && imageReturnedIntent != null) {
            Uri uri = imageReturnedIntent.getData();
            images.add(uri);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so that onCreate can restore the pending camera target after recreation.
        if (uriSavedImage != null) {
            savedInstanceState.putString("cameraImageUri", uriSavedImage.toString());
        }
    }


    /**
     * Shows a spinner that cannot be cancelled and requests the ServiceHome file for the current
     * project. On success it parses the services and routes on how many there are: more than one
     * opens HomeScreenFragmentForServices, otherwise WorkflowActivity starts for the single
     * service.
     */
    public void serviceCheck() {
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.getting_config));
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // The project ID and language are put straight into the request XML, and the fileid
        // element names the file asked for, here ServiceHome.
        final String myBody = "<?xml version='1.0' encoding='UTF-8' ?>" +
                "<methodRequest name=\"changeScreen\">" +
                "  <category type=\"string\" encrypt=\"false\">dist-setting</category>" +
                "  <targetid type=\"map\">" +
                "    <key id=\"screenId\" type=\"string\" encrypt=\"false\">" + SLNX.getGlobalProjectID() + "</key> " +
                "</targetid>" +
                "  <targetparam type=\"map\">" +
                "    <key id=\"loadScreenMode\" type=\"string\" encrypt=\"false\">loadScreenModeById</key>" +
                "  </targetparam>" +
                "  <fileid type=\"list\">" +
                "    <element index=\"0\" type=\"string\" encrypt=\"false\">ServiceHome</element>" +
                "  </fileid>" +
                "  <language type=\"string\" encrypt=\"false\">" + SLNX.getLanguage() + "</language>" +
                "  <isSubjectRequired type=\"boolean\">false</isSubjectRequired>" +
                "</methodRequest>";

        RestServices.callSsaMethod(getActivity(), myBody, new RequestListener<File[]>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Dismissed before the error alert so the spinner, which cannot be cancelled, does
                // not stay on screen.
                progress.dismiss();
                new AlertUtility(getActivity(), R.string.error_title, R.string.error_connecting, null, null, null, null, null);
            }

            @Override
            public void onRequestSuccess(File[] files) {
                progress.dismiss();
                // We have the Service xml file

                // Parse the Services
                String xmlPath = SLNX.getTempDir();
                try {
                    InputStream in = null;
                    in = new FileInputStream(xmlPath + "/SLNXZip/ServiceHome");
                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setFeature(
                            XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser work out the encoding from the document
                    // itself.
                    myparser.setInput(in, null);
                    parseServiceXMLAndStoreIt(myparser);
                    in.close();

                    // More than one valid service button leads to the selection screen, which gets
                    // the project ID and title.
                    if (serviceItemCount > 1) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        HomeScreenFragmentForServices frag2 = null;
                        Bundle projectIndexBundle = new Bundle(1);
                        frag2 = new HomeScreenFragmentForServices();
                        projectIndexBundle.putString("selectedProjectID", SLNX.getGlobalProjectID());
                        projectIndexBundle.putString("title", projectTitle);
                        frag2.setArguments(projectIndexBundle);
                        // Begin the transaction
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.replace(R.id.container, frag2, "ServiceFragment");
                        ft.addToBackStack(null);
                        // Commit the transaction
                        ft.commit();
                    } else {
                        // With one service or fewer, it looks up the service by the last tag ID
                        // the parse stored and copies its plugin ID, plugin index and service ID
                        // into the globals before WorkflowActivity starts.
                        String tagID = SLNX.getGlobalServiceTagID();
                        Service oneService = (Service) SLNX.getGlobalServices().get(tagID);
                        SLNX.setGlobalPluginID(oneService.servicePluginID);
                        SLNX.setGlobalPluginIndex(oneService.servicePluginIndex);
                        SLNX.setGlobalServiceID(oneService.serviceID);

                        Bundle selectionWorkflowBundle = new Bundle(1);
                        selectionWorkflowBundle.putString("selectedServiceID", oneService.getServiceID());
                        selectionWorkflowBundle.putString("title", oneService.getServiceLabel());

                        Intent intent = new Intent(getActivity(), WorkflowActivity.class);

                        intent.putExtras(selectionWorkflowBundle);

                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any failure in parsing or routing is only printed, so the user stays on this
                    // screen with the spinner already gone.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads metadata XML, counts its fields, and routes on the count. More than zero opens
     * GatherCustomMetaDataFragment with the project and submission IDs. Zero in offline mode shows
     * the pending notice and goes home; zero online goes on to serviceCheck.
     */
    public void parseMetaData(String submissionId) {

        String xmlPath = SLNX.getTempDir();
        try {
            InputStream in = null;
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();
            myparser.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // Offline, the metadata comes from the cached string for the project, encoded as UTF-8
            // bytes; online, it comes from the Metadata file that was downloaded.
            if (RestServices.offlineMode) {
                String metaDataXML = CacheManager.getMetaDataXML(SLNX.getGlobalProjectID());
                in = new ByteArrayInputStream(metaDataXML.getBytes(StandardCharsets.UTF_8));
            } else {
                in = new FileInputStream(xmlPath + "/SLNXZip/Metadata");
            }
            myparser.setInput(in, null);
            parseMetadataXMLAndStoreIt(myparser);
            in.close();

            if (metadataItemCount > 0) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                GatherCustomMetaDataFragment frag2 = null;
                Bundle projectIndexBundle = new Bundle(1);
                frag2 = new GatherCustomMetaDataFragment();
                projectIndexBundle.putString("selectedProjectID", SLNX.getGlobalProjectID());
                projectIndexBundle.putString("submissionID", submissionId);
                frag2.setArguments(projectIndexBundle);
                // Begin the transaction
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.container, frag2, "MetadataFragment");
                ft.addToBackStack(null);
                // Commit the transaction
                ft.commit();
            } else {
                if (RestServices.offlineMode) {
                    new AlertUtility(getActivity(), R.string.pending_workflows_title, R.string.pending_workflow_added, android.R.drawable.ic_dialog_info, null, null, null, null);
                    Intent intent = new Intent(getActivity(), HomeScreenActivity.class);
                    // NEW_TASK together with CLEAR_TASK replaces the whole task with the home
                    // screen, so Back cannot return to this flow.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    serviceCheck();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline, it saves the image list under a pending submission and then parses any cached
     * metadata, or goes home if there is none. Online, it requests the project's Metadata file and
     * parses it when the request succeeds.
     */
    public void metadataCheck() {
        if (RestServices.offlineMode) {
            if (RestServices.offlineMode) {
                progress = new ProgressDialog(getActivity());
                progress.setCancelable(false);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.show();
                // A new pending workflow is created only when there is no submission ID yet, so
                // resuming a cached submission stores its photos under the same ID.
                if (submissionId == null || submissionId.length() == 0) {
                    submissionId = CacheManager.addPendingWorkflow(SLNX.getGlobalGroupID(),
                            SLNX.getGlobalProjectID(), projectTitle);
                }
                CacheManager.setPhotos(submissionId, images);
                progress.dismiss();
            }
            // parseMetaData's offline branch calls getBytes on the cached string, so this check
            // keeps a null string from reaching it on this path.
            if (CacheManager.getMetaDataXML(SLNX.getGlobalProjectID()) != null) {
                parseMetaData(submissionId);
            } else {
                new AlertUtility(getActivity(), R.string.pending_workflows_title, R.string.pending_workflow_added, android.R.drawable.ic_dialog_info, null, null, null, null);
                Intent intent = new Intent(getActivity(), HomeScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getString(R.string.getting_config));
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();

            // Same request shape as in serviceCheck, except that the fileid element asks for the
            // Metadata file.
            final String myBody = "<?xml version='1.0' encoding='UTF-8' ?>" +
                    "<methodRequest name=\"changeScreen\">" +
                    "  <category type=\"string\" encrypt=\"false\">dist-setting</category>" +
                    "  <targetid type=\"map\">" +
                    "    <key id=\"screenId\" type=\"string\" encrypt=\"false\">" + SLNX.getGlobalProjectID() + "</key>" +
                    "</targetid>" +
                    "  <targetparam type=\"map\">" +
                    "    <key id=\"loadScreenMode\" type=\"string\" encrypt=\"false\">loadScreenModeById</key>" +
                    "  </targetparam>" +
                    "  <fileid type=\"list\">" +
                    "    <element index=\"0\" type=\"string\" encrypt=\"false\">Metadata</element>" +
                    "  </fileid>" +
                    "  <language type=\"string\" encrypt=\"false\">" + SLNX.getLanguage() + "</language>" +
                    "  <isSubjectRequired type=\"boolean\">false</isSubjectRequired>" +
                    "</methodRequest>";


            RestServices.callSsaMethod(getActivity(), myBody, new RequestListener<File[]>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    progress.dismiss();
                    new AlertUtility(getActivity(), R.string.error_title, R.string.error_connecting, null, null, null, null, null);
                }

                @Override
                public void onRequestSuccess(File[] files) {
                    progress.dismiss();
                    // In the online flow the submission ID is whatever the arguments supplied,
                    // which may be null.
                    parseMetaData(submissionId);
                }
            });
        }
    }

    /**
     * Counts the fields inside the window whose id is MetadataWindow, compared case-insensitively.
     * The flag is set at that window's start tag and cleared at the next window end tag. Inside
     * it, each part counts once and each group of type ComboBox counts once. For example, two
     * parts plus one ComboBox group give 3, and a group of any other type adds nothing. Parse
     * errors are caught, leaving the count reached so far.
     */
    public void parseMetadataXMLAndStoreIt(XmlPullParser myParser) {
        // Reset on every call, so a second parse does not add to the earlier total.
        metadataItemCount = 0;
        try {
            int event = myParser.getEventType();
            String name;
            boolean inMetadataWindow = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but it is only compared inside the tag cases.
                name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("window")) {
                            String wName = myParser.getAttributeValue(null, "id");
                            if (wName.equalsIgnoreCase("MetadataWindow")) {
                                inMetadataWindow = true;
                            }
                        } else if (name.equals("part")) {
                            if (inMetadataWindow) {
                                ++metadataItemCount;
                            }
                        } else if (name.equals("group")) {
                            if (inMetadataWindow) {
                                String group_type = myParser.getAttributeValue(null, "type");
                                if (group_type.equalsIgnoreCase("ComboBox")) {
                                    ++metadataItemCount;
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Any window end tag clears the flag, including the end of a window nested
                        // inside MetadataWindow.
                        if (name.equals("window")) {
                            inMetadataWindow = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String tx = myParser.getText();
                        break;
                    default:
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts part elements that are ImageButtons, are not labelled "Scan Settings" and have a UUID
     * id, and starts a new Service for each one. The invokeMethod tags after it fill in that
     * service: a 'Service' call gives the service ID, and an 'isAvailable' call gives the plugin
     * ID and index. The global services with that plugin ID and index are then filled with the
     * parsed ID and label and re-keyed under the current tag ID. tagID ends as the id of the last
     * valid part, or "" if there was none.
     */
    public void parseServiceXMLAndStoreIt(XmlPullParser myParser) {
        String tagID = "";
        serviceTagIDs = new ArrayList();
        serviceItemCount = 0;
        try {
            int event = myParser.getEventType();
            String name;
            Service currentService= null;
            while (event != XmlPullParser.END_DOCUMENT) {
                name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("part")) {
                            String serviceType = myParser.getAttributeValue(null, "type");
                            // Both the type and the label are compared case-insensitively; a part
                            // without these attributes makes the parse stop inside the try block.
                            if (serviceType.equalsIgnoreCase("ImageButton")) {
                                if (!myParser.getAttributeValue(null, "label").equalsIgnoreCase("Scan Settings")) {
                                    if (validUUID(myParser.getAttributeValue(null, "id"))) {
                                        ++serviceItemCount;
                                        tagID = myParser.getAttributeValue(null, "id");
                                        currentService = new Service();
                                        currentService.setServiceTagID(tagID);
                                        String serviceLabel = myParser.getAttributeValue(null, "label");
                                        currentService.setServiceLabel(myParser.getAttributeValue(null, "label"));
                                        serviceTagIDs.add(tagID);
                                    }
                                }
                            }
                        } else if (name.equals("invokeMethod")) {
                            String methodParms = myParser.getAttributeValue(null, "parameters");
                            if (methodParms.contains("'Service'")) {
                                String[] methodParmArray = methodParms.split(",");
                                // The service ID is the quoted text in the fourth comma-separated
                                // field: with parameters "p0,p1,p2,'svc1'", element 3 is "'svc1'",
                                // splitting it on the quote gives ["", "svc1"], and index 1 is
                                // svc1.
                                String serviceId = methodParmArray[3].split("'")[1];
                                currentService.setServiceID(serviceId);
                            } else if (methodParms.contains("'isAvailable'")) {
                                String[] methodParmArray = methodParms.split(",");
                                // The plugin index comes from the fifth field and the plugin ID
                                // from the fourth, each taken from between quotes in the same way
                                // as the service ID.
                                String servicePluginIndex = methodParmArray[4].split("'")[1];
                                String servicePluginID = methodParmArray[3].split("'")[1];

                                currentService.setServicePluginIndex(servicePluginIndex);
                                currentService.setServicePluginID(servicePluginID);
                                HashMap<String, Service> servicesFromGlobalNow = SLNX.getGlobalServices();
                                // The keys are copied once before the loop because the map is
                                // changed inside the loop.
                                Object[] serviceKeys = servicesFromGlobalNow.keySet().toArray();
                                for (int i = 0; i < serviceKeys.length; i++) {
                                    String serviceKey = (String) serviceKeys[i];
                                    Service aService = servicesFromGlobalNow.get(serviceKey);
                                    // Both fields are compared case-insensitively. A match is
                                    // moved from its old key to the current tag ID, which lets
                                    // serviceCheck find it later with getGlobalServiceTagID. If
                                    // the old key already equals tagID, the remove is undone by
                                    // the put.
                                    if ((aService.servicePluginID.equalsIgnoreCase(currentService.servicePluginID)) &&
                                            (aService.servicePluginIndex.equalsIgnoreCase(currentService.servicePluginIndex))) {
                                        aService.serviceID = currentService.serviceID;
                                        aService.serviceTagID = currentService.serviceTagID;
                                        aService.serviceLabel = currentService.serviceLabel;
                                        servicesFromGlobalNow.remove(serviceKey);
                                        servicesFromGlobalNow.put(tagID,aService);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        String tx = myParser.getText();
                        break;
                    default:
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These run outside the try block, so they publish whatever was parsed even if an
        // exception stopped the loop early.
        SLNX.setGlobalServiceTagID(tagID);
        SLNX.setGlobalServiceTagIDs(serviceTagIDs);
    }
    /**
     * UUID.fromString accepts the hyphenated hex form; any string it rejects throws
     * IllegalArgumentException and gives false.
     */
    private boolean validUUID(String id) {
        try {
            UUID u = UUID.fromString(id);
            return true;
        } catch (IllegalArgumentException e){
            return false;
        }
    }

    /**
     * Opens the detail fragment for the tapped row, passing its position as an index into the
     * shared image list. It uses add rather than replace, so this list stays underneath, and Back
     * removes the detail.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        ScanImageDetailFragment scanImageDetailFragment = new ScanImageDetailFragment();
        Bundle projectIndexBundle = new Bundle(1);
        projectIndexBundle.putInt("position", position);
        scanImageDetailFragment.setArguments(projectIndexBundle);
        fragmentManager.beginTransaction()
                .add(R.id.container, scanImageDetailFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Settings open only when online. The click is reported as handled in both cases, so offline
     * it does nothing and goes no further.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            if(!RestServices.offlineMode) {
                WorkflowSettingsFragment newFragment = new WorkflowSettingsFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                // Replace whatever is in the container view with this fragment,
                // and add the transaction to the back stack
                transaction.replace(R.id.container, newFragment);
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looks up the navigation drawer in the same fragment manager and locks it while this
        // fragment is attached; a missing drawer is skipped.
        this.navigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawerFragment != null) {
            this.navigationDrawerFragment.lock();
        }
    }
}
