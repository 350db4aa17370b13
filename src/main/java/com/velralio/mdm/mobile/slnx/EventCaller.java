/*
 * Turns server-sent screen XML into UIObjectItem lists, builds Android views for them, and runs
 * their declared actions: changeAttribute locally, sendEvent as a dialog holding another window of
 * the screen, and anything else as a doAction multipart request. Actions run as a chain of
 * CompletedEventCallbacks: each request's completion starts the next action, and the next item
 * follows once all of an item's actions are done. Each doAction response is read from
 * SLNXZip/Response.xml under the temp directory and applied to the items, then to their views
 * through viewMap, but only on the UI thread. Static fields hold the screen-id stack and the
 * windows parsed for sendEvent, so they are shared by all instances. At the end,
 * performWorkflowSend and sendJob build the submitJob request from global metadata, services and
 * images, or store the job as a pending workflow when offline.
 */
package com.velralio.mdm.mobile.slnx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.velralio.mdm.mobile.slnx.rest.CacheManager;
import com.velralio.mdm.mobile.slnx.rest.EncryptUtil;
import com.velralio.mdm.mobile.slnx.rest.RestServices;
import com.velralio.mdm.mobile.slnx.rest.SsaMethodJobSubmitRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Form engine of the workflow screens: parses screen XML into UIObjectItems, builds their views,
 * runs their actions against the server and submits the job.
 */
public class EventCaller {

	/**
	 * Continuation used by runEvents, runItems and callInitMethods. Every step in this class calls
	 * it exactly once, whether the step succeeded or failed, so a failed request never stalls the
	 * chain.
	 */
	public interface CompletedEventCallback {
		void onCompleted();
	}

	/**
	 * Called by verifyControls only after the required-field check has passed and all the
	 * requested actions have run; a failed check never reaches it.
	 */
	public interface VerificationCompleteCallback {
		void onVerificationComplete();
	}

	/**
	 * The same fixed multipart boundary is used for every doAction and job request built here.
	 */
	private static final String BOUNDARY = "14737809831466499882746641449";
	/**
	 * Static fallback returned by host() when an instance was created without an activity and has
	 * not picked one up from a click.
	 */
	public static Activity callingActivity;
	/**
	 * Stack of screen ids. parsePluginXMLMain pushes for a normal screen and replaces the top for
	 * a getUI screen.
	 */
	public static Stack<String> serviceScreenId = new Stack<String>();
	// Windows after the first one of a plugin screen, opened by a sendEvent action.
	private static HashMap<String, ArrayList<UIObjectItem>> windowCells = new HashMap<String, ArrayList<UIObjectItem>>();
	/**
	 * Window titles keyed by window id, filled together with windowCells and used as the sendEvent
	 * dialog title. Both maps are static, so a later screen with the same window id overwrites the
	 * earlier entries.
	 */
	private static HashMap<String, String> windowTitles = new HashMap<String, String>();

	/**
	 * Set when a sendEvent dialog opens. It is cleared only when that dialog's OK button passes
	 * the required-field check.
	 */
	public boolean inDialog = false;
	/**
	 * Items of each sendEvent window, keyed by the item that opened it. Reopening the window
	 * reuses the same list, so entered values are kept, and performWorkflowSend copies this map
	 * into the Service so the values are submitted with the job.
	 */
	public HashMap<UIObjectItem, ArrayList<UIObjectItem>> additionalCells = new HashMap<UIObjectItem, ArrayList<UIObjectItem>>();
	/**
	 * The item of the last buttonClicked call. Callers that ran the click off the UI thread read
	 * its updated fields from here.
	 */
	public UIObjectItem targetItem;
	/**
	 * Message of the last action that failed or returned an exception; buttonClicked resets it to
	 * empty.
	 */
	public String exception = "";
	private Activity activity;
	/**
	 * Maps each item to its shown view, so refreshView and changeAttribute can find them. Set
	 * through setViewMap or pluginPropertiesChanged; while it is null no view is refreshed.
	 */
	private HashMap<UIObjectItem, View> viewMap;
	/**
	 * Views produced by buildView. refreshView rebuilds only these in place; any other mapped view
	 * only has its visibility updated.
	 */
	private HashSet<View> ownViews = new HashSet<View>();

	public EventCaller() {
	}

	public EventCaller(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The instance activity wins over the static fallback; either may be null, and callers that
	 * show dialogs check for that.
	 */
	private Activity host() {
		return activity != null ? activity : callingActivity;
	}

	/**
	 * True when the calling thread's looper is the main looper. This decides whether views may be
	 * touched and whether clicks run asynchronously.
	 */
	private static boolean onUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	// ---------------------------------------------------------------- parsing

	/**
	 * Strips a byte order mark and the XML declaration, and wraps the text in a root element when
	 * it does not parse as one document.
	 */
	public static String verifyXMLRoot(String xml) {
		// Null input becomes an empty root element, so parse still returns a document instead of
		// failing.
		if (xml == null) {
			return "<root/>";
		}
		String body = xml.trim();
		if (body.startsWith("\uFEFF")) {
			// A leading byte order mark is dropped before the declaration check, which would
			// otherwise fail to see "<?xml".
			body = body.substring(1).trim();
		}
		if (body.startsWith("<?xml")) {
			// The declaration is cut off at its first "?>" because a declaration may not appear
			// inside the root element added below.
			body = body.substring(body.indexOf("?>") + 2).trim();
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// With DefaultHandler, warnings and recoverable errors are ignored and fatal errors
			// are rethrown, so a malformed body shows up only as the exception caught below.
			builder.setErrorHandler(new DefaultHandler());
			builder.parse(new InputSource(new StringReader(body)));
			// A body that already parses as one document is returned without the declaration but
			// otherwise unchanged.
			return body;
		} catch (Exception e) {
			// Text that does not parse is wrapped. For example "<a/><b/>" has two roots and
			// becomes "<root><a/><b/></root>", and plain "abc" becomes "<root>abc</root>".
			return "<root>" + body + "</root>";
		}
	}

	/**
	 * Returns null on any parse failure after printing the stack trace. Every caller in this class
	 * treats null as an empty result.
	 */
	private static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(verifyXMLRoot(xml))));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first window of the screen fills cells (a control already there is replaced); later
	 * windows are kept for sendEvent. A getUI
	 * screen replaces the screen id on top of serviceScreenId, any other screen is pushed.
	 */
	public static void parsePluginXMLMain(String xml, ArrayList<UIObjectItem> cells, HashMap<String, String> idMapping, StringBuilder uiMode, boolean getUI) {
		Document doc = parse(xml);
		if (doc == null) {
			return;
		}
		// With several screen elements the last id wins, while every uiMode is appended. Two
		// screens with uiMode "a" and "b" leave "ab" in the builder.
		String screenID = "";
		NodeList screens = doc.getElementsByTagName("screen");
		for (int i = 0; i < screens.getLength(); i++) {
			Element screen = (Element) screens.item(i);
			screenID = screen.getAttribute("id");
			uiMode.append(screen.getAttribute("uiMode"));
		}
		// An empty id leaves both the stack and the global screen id untouched.
		if (screenID.length() > 0) {
			// For getUI the top is popped and the new id pushed, so [s1, s2] with s3 becomes [s1,
			// s3]; otherwise it becomes [s1, s2, s3].
			if (getUI && !serviceScreenId.isEmpty()) {
				serviceScreenId.pop();
			}
			serviceScreenId.push(screenID);
			SLNX.setGlobalPluginScreenID(screenID);
		}
		// Windows are found at any depth, in document order; the first one found is the main
		// window.
		NodeList windows = doc.getElementsByTagName("window");
		for (int i = 0; i < windows.getLength(); i++) {
			Element window = (Element) windows.item(i);
			if (i == 0) {
				parseWindow(window, cells, idMapping, screenID, true);
			} else {
				// Each later window is parsed into its own sorted list and stored by window id for
				// showWindow. The same id from a later screen replaces the earlier list.
				ArrayList<UIObjectItem> list = new ArrayList<UIObjectItem>();
				parseWindow(window, list, idMapping, screenID, true);
				UIObjectItem.sort(list);
				windowCells.put(window.getAttribute("id"), list);
				windowTitles.put(window.getAttribute("id"), window.getAttribute("title"));
			}
		}
	}

	public static void determineMetadataIdMappings(String xml, HashMap<String, String> map) {
		GatherMetaDataFragment.determineIdMappings(xml, map);
	}

	/**
	 * Reads the controls of the window with id MetadataWindow, sorted top left to bottom right.
	 */
	public static void parseMetadataXML(String xml, ArrayList<UIObjectItem> items, HashMap<String, String> map) {
		// Controls are read without a screen id and without Node entries for list boxes. Every
		// window with this id (case-insensitive) is appended before the single sort.
		Document doc = parse(xml);
		if (doc == null) {
			return;
		}
		NodeList windows = doc.getElementsByTagName("window");
		for (int i = 0; i < windows.getLength(); i++) {
			Element window = (Element) windows.item(i);
			if (window.getAttribute("id").equalsIgnoreCase("MetadataWindow")) {
				parseWindow(window, items, map, "", false);
			}
		}
		UIObjectItem.sort(items);
	}

	private static void parseWindow(Element window, ArrayList<UIObjectItem> items, HashMap<String, String> idMapping, String screenID, boolean listNodes) {
		// Only the window's direct children are read, and only part, group and custom elements
		// become items; any other element is ignored.
		NodeList controls = window.getChildNodes();
		for (int i = 0; i < controls.getLength(); i++) {
			org.w3c.dom.Node node = controls.item(i);
			if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			if (name.equalsIgnoreCase("part") || name.equalsIgnoreCase("group") || name.equalsIgnoreCase("custom")) {
				UIObjectItem item = parseControl((Element) node, idMapping, screenID, listNodes);
				// findItem also searches nested children, but only a top-level match is replaced
				// in place, at its old index; a nested match or no match appends the new item.
				UIObjectItem known = item.ID.length() > 0 ? findItem(items, item.ID) : null;
				if (known != null && items.contains(known)) {
					items.set(items.indexOf(known), item);
				} else {
					items.add(item);
				}
			}
		}
	}

	/**
	 * Reads a control's option, value, action, item and values children, as
	 * WorkflowSettingsFragment does for the settings pages. With listNodes the entries of a list
	 * box are Nodes, as ListboxSelectorAdapter shows them.
	 */
	private static UIObjectItem parseControl(Element control, HashMap<String, String> idMapping, String screenID, boolean listNodes) {
		// NumberPicker is renamed so that buildView's UINumberPicker branch handles it.
		UIObjectItem item = new UIObjectItem(control);
		if (item.type.equalsIgnoreCase("NumberPicker")) {
			item.type = "UINumberPicker";
		}
		item.screenID = screenID;
		// The mapping table is keyed by control id; a control without an entry gets "", and
		// propertyName then falls back to partID.
		item.mappingID = idMapping != null && idMapping.get(item.ID) != null ? idMapping.get(item.ID) : "";
		// A fresh list always replaces whatever the constructor set, so events come only from the
		// action children below.
		item.events = new ArrayList<UIEvent>();
		if (control.hasAttribute("defaultDomain")) {
			item.defaultDomain = control.getAttribute("defaultDomain");
		}
		if ("EmailSelector".equals(item.customType)) {
			// Each email label has its own default and is used only when the attribute is absent;
			// an empty attribute value is kept as it is.
			item.toLabel = control.hasAttribute("toLabel") ? control.getAttribute("toLabel") : "To:";
			item.ccLabel = control.hasAttribute("ccLabel") ? control.getAttribute("ccLabel") : "Cc:";
			item.bccLabel = control.hasAttribute("bccLabel") ? control.getAttribute("bccLabel") : "Bcc:";
			item.replyToLabel = control.hasAttribute("replyToLabel") ? control.getAttribute("replyToLabel") : "ReplyTo:";
		} else if ("FolderSelector".equals(item.customType) && control.hasAttribute("allowMultipleSelection")) {
			// Boolean.valueOf yields true only for "true" in any case; any other text means single
			// selection.
			item.allowMultipleSelection = Boolean.valueOf(control.getAttribute("allowMultipleSelection"));
		}
		NodeList children = control.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) children.item(i);
			String name = child.getNodeName();
			if (name.equalsIgnoreCase("option")) {
				item.partID = child.getAttribute("pluginPartId");
			} else if (name.equalsIgnoreCase("value")) {
				item.value = child.getTextContent();
			} else if (name.equalsIgnoreCase("action")) {
				NodeList actions = child.getChildNodes();
				for (int j = 0; j < actions.getLength(); j++) {
					if (actions.item(j).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
						continue;
					}
					Element action = (Element) actions.item(j);
					UIEvent event = new UIEvent();
					// Every action element inside one action block gets that block's id (such as
					// onInit or onChange) as its actionID.
					event.actionID = child.getAttribute("id");
					event.target = action.getAttribute("target");
					if (action.getNodeName().equalsIgnoreCase("invokeMethod")) {
						event.methodName = action.getAttribute("methodName");
						event.parameters = action.getAttribute("parameters");
						// A label with an invokeMethod action is turned into a button, so
						// buildView gives it a click handler.
						if (item.type.equalsIgnoreCase("UILabel")) {
							item.type = "UIButton";
						}
					} else if (action.getNodeName().equalsIgnoreCase("sendEvent")) {
						event.methodName = "sendEvent";
					} else if (action.getNodeName().equalsIgnoreCase("changeAttribute")) {
						event.methodName = "changeAttribute";
						event.condition = action.getAttribute("if");
						event.conditionValue = action.getAttribute("value");
					} else {
						// Action elements other than the three known kinds are skipped and add no
						// event.
						continue;
					}
					item.events.add(event);
				}
			} else if (name.equalsIgnoreCase("item")) {
				NodeList valueList = child.getElementsByTagName("value");
				// An item's value comes from its first nested value element; without one, its
				// label serves as the value.
				String value = valueList.getLength() > 0 ? valueList.item(0).getTextContent() : child.getAttribute("label");
				Object entry = value;
				// With listNodes a list-box entry becomes a Node that keeps both value and label;
				// otherwise entries are plain strings.
				if (listNodes && item.type.equalsIgnoreCase("UIListBox")) {
					Node n = new Node();
					n.value = value;
					n.label = child.getAttribute("label");
					entry = n;
				}
				item.labels.add(child.getAttribute("label"));
				item.values.add(entry);
				// selectedIndex ends at the last selected entry. A list box collects every
				// selected entry, while other controls take the value of the last selected one.
				if (child.getAttribute("selected").equalsIgnoreCase("true")) {
					item.selectedIndex = item.values.size() - 1;
					if (item.type.equalsIgnoreCase("UIListBox")) {
						item.selectedValues.add(entry);
					} else {
						item.value = value;
					}
				}
			} else if (name.equalsIgnoreCase("values")) {
				NodeList valueList = child.getChildNodes();
				for (int j = 0; j < valueList.getLength(); j++) {
					if (valueList.item(j).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
						continue;
					}
					Element v = (Element) valueList.item(j);
					Node n;
					// The Node subtype follows the control's customType, so selectors get Folder
					// or Email objects they can cast to.
					if ("FolderSelector".equals(item.customType)) {
						n = new Folder();
					} else if ("EmailSelector".equals(item.customType)) {
						n = new Email();
						((Email) n).tag = Recipients.findRecipient(child.getAttribute("id"));
					} else {
						n = new Node();
					}
					n.id = v.getAttribute("id");
					n.label = v.getAttribute("label");
					// path is set to the label here. Only mod-attribute responses carry a separate
					// path.
					n.path = v.getAttribute("label");
					n.isLeaf = v.getAttribute("isLeaf");
					n.value = v.getTextContent();
					item.selectedValues.add(n);
				}
			}
		}
		return item;
	}

	// ---------------------------------------------------------------- requests

	private static String xmlString(String name, String value) {
		// A null value omits the element entirely, while an empty string still produces an empty
		// element.
		if (value == null) {
			return "";
		}
		// The value is XML-escaped, so for example ("a", "x<y") gives <a type="string"
		// encrypt="false">x&lt;y</a>.
		return "<" + name + " type=\"string\" encrypt=\"false\">" + StringEscapeUtils.escapeXml10(value) + "</" + name + ">";
	}

	private static String nodeValue(Object o) {
		// Nodes contribute their value field; anything else, including null, goes through
		// String.valueOf.
		return o instanceof Node ? ((Node) o).value : String.valueOf(o);
	}

	private static String nodeLabel(Object o) {
		// Falls back to the value when the object is not a Node or its label is null or empty.
		return o instanceof Node && ((Node) o).label != null && ((Node) o).label.length() > 0 ? ((Node) o).label : nodeValue(o);
	}

	private static Service currentService() {
		// The current service is looked up by the global tag id; a missing map, missing id or
		// non-Service entry gives null.
		if (SLNX.getGlobalServices() == null || SLNX.getGlobalServiceTagID() == null) {
			return null;
		}
		Object service = SLNX.getGlobalServices().get(SLNX.getGlobalServiceTagID());
		return service instanceof Service ? (Service) service : null;
	}

	/**
	 * A list property (type 2 or with list values) becomes a list key; an encrypted one carries
	 * its value encrypted by EncryptUtil.
	 */
	private static void appendProperty(StringBuilder sb, String id, Property p) {
		// Properties without an id are dropped silently.
		if (id == null || id.length() == 0) {
			return;
		}
		// List output wins whenever the property has list values, even when its type is "1"; the
		// single propertyValue is then not sent.
		if ("2".equals(p.propertyType) || p.propertyValueList.size() > 0) {
			sb.append("<key id=\"").append(StringEscapeUtils.escapeXml10(id)).append("\" type=\"list\">");
			for (int i = 0; i < p.propertyValueList.size(); i++) {
				// Each list element is sent with encrypt="false", whatever isPropertyEncrypted
				// says.
				sb.append("<element index=\"").append(i).append("\" type=\"string\" encrypt=\"false\">")
						.append(StringEscapeUtils.escapeXml10(nodeValue(p.propertyValueList.get(i)))).append("</element>");
			}
			sb.append("</key>");
			return;
		}
		// A null single value is sent as an empty key element.
		String value = p.propertyValue == null ? "" : p.propertyValue;
		String encrypt = "false";
		if ("true".equalsIgnoreCase(p.isPropertyEncrypted)) {
			// encrypt is set to "true" only after EncryptUtil.encrypt returns.
			try {
				value = EncryptUtil.encrypt(value);
				encrypt = "true";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sb.append("<key id=\"").append(StringEscapeUtils.escapeXml10(id)).append("\" type=\"string\" encrypt=\"").append(encrypt).append("\">")
				.append(StringEscapeUtils.escapeXml10(value)).append("</key>");
	}

	private static String propertyName(UIObjectItem item) {
		// mappingID is preferred, then partID, then "", which makes appendProperty skip the
		// property.
		if (item.mappingID != null && item.mappingID.length() > 0) {
			return item.mappingID;
		}
		return item.partID != null ? item.partID : "";
	}

	/**
	 * The properties a control sends: its value (lists for selectors and list boxes, one per
	 * recipient for an email selector) plus what the server left in its additionalDictionary.
	 */
	private static ArrayList<Property> itemProperties(UIObjectItem item) {
		ArrayList<Property> result = new ArrayList<Property>();
		String name = propertyName(item);
		if ("EmailSelector".equals(item.customType)) {
			// The To recipients use the control's mappingID, while Cc, Bcc and ReplyTo use their
			// own mapping ids; each non-empty id gets one list property of the emails with the
			// matching tag.
			String[] ids = { item.mappingID, item.emailCcMappingID, item.emailBccMappingID, item.emailReplyToMappingID };
			Recipients[] tags = { Recipients.To, Recipients.Cc, Recipients.Bcc, Recipients.ReplyTo };
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == null || ids[i].length() == 0) {
					continue;
				}
				Property p = new Property(ids[i], "2", item.encrypted, "");
				for (Object o : item.selectedValues) {
					if (o instanceof Email && ((Email) o).tag == tags[i]) {
						p.propertyValueList.add(((Email) o).value);
					}
				}
				result.add(p);
			}
		} else if (name.length() > 0 && item.type != null && !item.type.equalsIgnoreCase("UIButton")) {
			Property p;
			if ("FolderSelector".equals(item.customType)) {
				// Folder selectors are converted by UIObjectItem and then renamed, so the mapping
				// id or part id decides the key.
				p = UIObjectItem.itemToProperty(item);
				p.propertyID = name;
			} else {
				p = new Property(name, "1", item.encrypted, "");
				p.propertyValue = item.value;
				// Item selectors and list boxes become type "2" lists of the selected values.
				// appendProperty then writes the list, not propertyValue.
				if ("ItemSelector".equals(item.customType) || item.type.equalsIgnoreCase("UIListBox")) {
					p.propertyType = "2";
					for (Object o : item.selectedValues) {
						p.propertyValueList.add(nodeValue(o));
					}
				}
			}
			result.add(p);
		}
		if (item.additionalDictionary != null) {
			// Parameters returned by earlier doAction calls for this control are sent with it,
			// under their own ids.
			result.addAll(item.additionalDictionary.values());
		}
		return result;
	}

	/**
	 * The admin presets, the given control's value and the cells' values as one map.
	 */
	public static String getTargetParameters(UIObjectItem item, String value, HashMap presets, ArrayList<UIObjectItem> cells) {
		// Keys are written in this order: presets, then every cell's properties, then the given
		// item with the given value. The same id can therefore appear more than once.
		StringBuilder sb = new StringBuilder("<targetparam type=\"map\">");
		if (presets != null) {
			for (Object key : presets.keySet()) {
				Object p = presets.get(key);
				// The presets map is raw; entries that are not Property objects are skipped.
				if (p instanceof Property) {
					appendProperty(sb, String.valueOf(key), (Property) p);
				}
			}
		}
		if (cells != null) {
			for (UIObjectItem cell : cells) {
				for (Property p : itemProperties(cell)) {
					appendProperty(sb, p.propertyID, p);
				}
			}
		}
		if (item != null) {
			Property p = new Property(propertyName(item), "1", item.encrypted, "");
			p.propertyValue = value;
			appendProperty(sb, p.propertyID, p);
		}
		sb.append("</targetparam>");
		return sb.toString();
	}

	public static String getSystemParameters() {
		SLNX slnx = SLNX.getInstance();
		// An instance or user name that is missing is sent as an empty userName; the deviceType
		// key is always "android".
		return "<systemparam type=\"map\">" +
				"<key id=\"userName\" type=\"string\" encrypt=\"false\">" + StringEscapeUtils.escapeXml10(slnx != null && slnx.getUserName() != null ? slnx.getUserName() : "") + "</key>" +
				"<key id=\"deviceType\" type=\"string\" encrypt=\"false\">android</key>" +
				"<key id=\"projectId\" type=\"string\" encrypt=\"false\">" + StringEscapeUtils.escapeXml10(String.valueOf(SLNX.getGlobalProjectID())) + "</key>" +
				"</systemparam>";
	}

	public static String getConfirmRequest(Service service) {
		// The confirm request carries the service's presets and cells but no single control;
		// pluginType is always "output".
		return "<?xml version='1.0' encoding='UTF-8' ?>" +
				"<methodRequest name=\"getConfirmText\">" +
				xmlString("currentProjectId", SLNX.getGlobalProjectID()) +
				xmlString("pluginId", service.servicePluginID) +
				xmlString("pluginType", "output") +
				xmlString("pluginIndex", service.servicePluginIndex) +
				getTargetParameters(null, "", service.adminPresets, service.cells) +
				getSystemParameters() +
				xmlString("language", SLNX.getLanguage()) +
				"</methodRequest>";
	}

	private static String firstText(Document doc, String tag) {
		if (doc == null) {
			return "";
		}
		NodeList list = doc.getElementsByTagName(tag);
		// Returns the text of the first matching element anywhere in the document, or "" when the
		// document is null or has no such element.
		return list.getLength() > 0 ? list.item(0).getTextContent() : "";
	}

	public static String parseConfirmResponse(String xml) {
		return firstText(parse(xml), "SimpleResult_confirmText");
	}

	public static String GetDoActionUIEventXMLRequest(UIObjectItem item, UIEvent evt, String value) {
		Service service = currentService();
		// The item's own plugin id, index (when 0 or more) and screen id override the global ones,
		// so controls from another plugin still address the right one.
		String pluginId = item.filterServicePluginID != null && item.filterServicePluginID.length() > 0 ? item.filterServicePluginID : SLNX.getGlobalPluginID();
		String pluginIndex = item.pluginIndex >= 0 ? String.valueOf(item.pluginIndex) : SLNX.getGlobalPluginIndex();
		String screenId = item.screenID != null && item.screenID.length() > 0 ? item.screenID : SLNX.getGlobalPluginScreenID();
		return "<?xml version='1.0' encoding='UTF-8' ?>" +
				"<methodRequest name=\"doAction\">" +
				xmlString("currentProjectId", SLNX.getGlobalProjectID()) +
				xmlString("pluginId", pluginId) +
				xmlString("pluginType", "output") +
				xmlString("pluginIndex", pluginIndex) +
				xmlString("screenId", screenId) +
				xmlString("eventID", evt.actionID) +
				xmlString("methodName", evt.methodName) +
				xmlString("parameters", evt.parameters) +
				xmlString("target", evt.target) +
				xmlString("controlId", item.ID) +
				xmlString("partId", item.partID) +
				xmlString("category", item.customCategory) +
				xmlString("keyword", item.label) +
				xmlString("value", value) +
				getTargetParameters(item, value, service != null ? service.adminPresets : null, null) +
				getSystemParameters() +
				xmlString("language", SLNX.getLanguage()) +
				"</methodRequest>";
	}

	/**
	 * Each SimpleResult_modAttributes/attribute becomes a Property: id = target control, type =
	 * attribute name, value = text, value list = its element children as Nodes.
	 */
	public static ArrayList<Property> parseSimpleResultsModAttributes(String xml) {
		ArrayList<Property> result = new ArrayList<Property>();
		Document doc = parse(xml);
		if (doc == null) {
			return result;
		}
		NodeList groups = doc.getElementsByTagName("SimpleResult_modAttributes");
		for (int g = 0; g < groups.getLength(); g++) {
			NodeList attributes = ((Element) groups.item(g)).getElementsByTagName("attribute");
			for (int i = 0; i < attributes.getLength(); i++) {
				Element attribute = (Element) attributes.item(i);
				Property p = new Property(attribute.getAttribute("id"), attribute.getAttribute("name"), "false", "");
				NodeList elements = attribute.getElementsByTagName("element");
				for (int j = 0; j < elements.getLength(); j++) {
					Element e = (Element) elements.item(j);
					Node n = new Node();
					n.id = e.getAttribute("id");
					n.label = e.getAttribute("label");
					// path falls back to the label when the element has no path attribute.
					n.path = e.hasAttribute("path") ? e.getAttribute("path") : n.label;
					n.isLeaf = e.getAttribute("isLeaf");
					n.value = e.getTextContent();
					p.propertyValueList.add(n);
				}
				// Text content is taken only when there are no element children; otherwise
				// propertyValue stays "" and the list carries the values.
				if (elements.getLength() == 0) {
					p.propertyValue = attribute.getTextContent();
				}
				result.add(p);
			}
		}
		return result;
	}

	/**
	 * Each SimpleResult_parameterData/parameter becomes a Property keyed by its id.
	 */
	public static HashMap<String, Property> parseSimpleResultParameterData(String xml) {
		HashMap<String, Property> result = new HashMap<String, Property>();
		Document doc = parse(xml);
		if (doc == null) {
			return result;
		}
		NodeList groups = doc.getElementsByTagName("SimpleResult_parameterData");
		for (int g = 0; g < groups.getLength(); g++) {
			NodeList parameters = ((Element) groups.item(g)).getElementsByTagName("parameter");
			for (int i = 0; i < parameters.getLength(); i++) {
				Element parameter = (Element) parameters.item(i);
				// Missing type defaults to "1" and missing encrypt to "false". Element children
				// become a string list, and parameters with the same id overwrite earlier ones in
				// the map.
				String type = parameter.hasAttribute("type") ? parameter.getAttribute("type") : "1";
				Property p = new Property(parameter.getAttribute("id"), type, parameter.hasAttribute("encrypt") ? parameter.getAttribute("encrypt") : "false", "");
				p.required = parameter.getAttribute("required");
				NodeList elements = parameter.getElementsByTagName("element");
				for (int j = 0; j < elements.getLength(); j++) {
					p.propertyValueList.add(elements.item(j).getTextContent());
				}
				if (elements.getLength() == 0) {
					p.propertyValue = parameter.getTextContent();
				}
				result.put(p.propertyID, p);
			}
		}
		return result;
	}

	private static File writeTempFile(String name, String content) throws Exception {
		// Each call overwrites the file of that name in the temp directory, creating missing
		// parent directories first.
		File f = new File(SLNX.getTempDir() + File.separator + name);
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		os.write(content.getBytes());
		os.flush();
		os.close();
		return f;
	}

	private static MultipartEntity requestEntity(String xml) throws Exception {
		// The request always carries Request.xml and the credential part. sendJob adds the image
		// parts after this.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, BOUNDARY, Charset.defaultCharset());
		entity.addPart("Request.xml", new FileBody(writeTempFile("Request.xml", xml)));
		String credentials = SLNX.getInstance().getCredentials();
		// A missing credential is sent as an empty file, not left out.
		entity.addPart("Request.CredentialID", new FileBody(writeTempFile("Request.CredentialID", credentials != null ? credentials : "")));
		return entity;
	}

	// ---------------------------------------------------------------- running actions

	private static UIObjectItem findItem(ArrayList<?> cells, String id) {
		// A null list, id or empty id finds nothing.
		if (cells == null || id == null || id.length() == 0) {
			return null;
		}
		for (Object o : cells) {
			if (o instanceof UIObjectItem) {
				UIObjectItem cell = (UIObjectItem) o;
				// The search is depth first and case-insensitive: a cell is tested before its
				// children, and the first match is returned.
				if (id.equalsIgnoreCase(cell.ID)) {
					return cell;
				}
				if (cell.children != null) {
					UIObjectItem child = findItem(cell.children, id);
					if (child != null) {
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads SLNXZip/Response.xml of the last call: its mod attributes change the clicked item
	 * (empty id or the item's own id) or the cell they name, its parameter data joins the item's
	 * additionalDictionary, and SimpleResult_exception or a non-zero code sets exception.
	 */
	private void applyResponse(UIObjectItem item, ArrayList<?> cells) throws Exception {
		String xml = GatherMetaDataFragment.getStringFromFile(SLNX.getTempDir() + "/SLNXZip/Response.xml");
		Log.v("applyResponse", xml);
		Document doc = parse(xml);
		// An exception text from the server takes precedence. Otherwise a non-success result is
		// reported as "Error" followed by the errorCode text.
		exception = firstText(doc, "SimpleResult_exception");
		if (exception.length() == 0 && RestServices.checkForError(doc) != RestServices.ErrorCodes.SUCCESS) {
			exception = "Error " + RestServices.evaluateXMLString("/*/errorCode/text()", doc);
		}
		for (Property p : parseSimpleResultsModAttributes(xml)) {
			// An attribute with no id, or with the clicked item's own id, changes the clicked
			// item; any other id is looked up in the cells, and attributes for ids that are not
			// found are dropped.
			UIObjectItem target = p.propertyID.length() == 0 || p.propertyID.equalsIgnoreCase(item.ID) ? item : findItem(cells, p.propertyID);
			if (target != null) {
				applyAttribute(target, p, cells);
			}
		}
		HashMap<String, Property> parameters = parseSimpleResultParameterData(xml);
		// The dictionary is replaced by a merged copy: new parameters overwrite keys already
		// there, and other keys are kept.
		if (parameters.size() > 0) {
			HashMap<String, Property> dictionary = new HashMap<String, Property>();
			if (item.additionalDictionary != null) {
				dictionary.putAll(item.additionalDictionary);
			}
			dictionary.putAll(parameters);
			item.additionalDictionary = dictionary;
		}
	}

	private void applyAttribute(UIObjectItem target, Property p, ArrayList<?> cells) {
		// In a mod-attribute Property, propertyType holds the attribute name, not a value type.
		String name = p.propertyType;
		if (name.equalsIgnoreCase("value")) {
			target.value = p.propertyValue;
		} else if (name.equalsIgnoreCase("label")) {
			target.label = p.propertyValue;
		} else if (name.equalsIgnoreCase("visible")) {
			target.isVisible = p.propertyValue;
		} else if (name.equalsIgnoreCase("enabled")) {
			target.isEnabled = p.propertyValue;
		} else if (name.equalsIgnoreCase("required")) {
			target.isRequired = p.propertyValue;
		} else if (name.equalsIgnoreCase("values")) {
			ArrayList values = new ArrayList();
			ArrayList<String> labels = new ArrayList<String>();
			for (Object o : p.propertyValueList) {
				Node n = (Node) o;
				if ("FolderSelector".equals(target.customType)) {
					values.add(new Folder(n));
				} else if (target.type != null && (target.type.equalsIgnoreCase("UICombobox") || target.customType == null && target.type.equalsIgnoreCase("UIListBox") && target.values.size() > 0 && !(target.values.get(0) instanceof Node))) {
					values.add(n.value);
				} else {
					values.add(n);
				}
				labels.add(nodeLabel(n));
			}
			// Both lists are replaced, so selectedValues may still refer to entries from the old
			// list.
			target.values = values;
			target.labels = labels;
		}
		// Each attribute refreshes the view straight away; a response with several attributes for
		// one target rebuilds it several times.
		refreshView(target, cells);
	}

	private void submitAsync(final UIObjectItem item, UIEvent event, final ArrayList<?> cells, final CompletedEventCallback next) {
		final Activity context = host();
		MultipartEntity entity;
		try {
			// The item's current value is sent. If the entity cannot be built, the chain moves on
			// without a request.
			entity = requestEntity(GetDoActionUIEventXMLRequest(item, event, item.value));
		} catch (Exception e) {
			e.printStackTrace();
			next.onCompleted();
			return;
		}
		RestServices.callSsaMethodJobSubmit(context, entity, new RequestListener<File[]>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				// A failed request records its message and shows the connection error, yet the
				// remaining actions still run.
				exception = spiceException.getMessage() != null ? spiceException.getMessage() : "";
				if (context != null) {
					new AlertUtility(context, R.string.error_title, R.string.error_connecting, null, null, null, null, null);
				}
				next.onCompleted();
			}

			@Override
			public void onRequestSuccess(File[] result) {
				try {
					// A response that cannot be read or applied is only logged; the chain
					// continues either way.
					applyResponse(item, cells);
				} catch (Exception e) {
					e.printStackTrace();
				}
				next.onCompleted();
			}
		});
	}

	/**
	 * Runs the events one after the other: changeAttribute locally, sendEvent opens the window it
	 * names, anything else is a doAction call to the server.
	 */
	private void runEvents(final UIObjectItem item, final ArrayList<UIEvent> events, final int index, final ArrayList<?> cells, final CompletedEventCallback callback) {
		// A null list or an index past the end finishes at once; a null callback ends the chain
		// there.
		if (events == null || index >= events.size()) {
			if (callback != null) {
				callback.onCompleted();
			}
			return;
		}
		UIEvent event = events.get(index);
		// The next step is a new callback for index + 1, so each asynchronous request resumes the
		// chain where it left off.
		CompletedEventCallback next = new CompletedEventCallback() {
			@Override
			public void onCompleted() {
				runEvents(item, events, index + 1, cells, callback);
			}
		};
		if ("changeAttribute".equalsIgnoreCase(event.methodName)) {
			changeAttribute(event, stateOf(item), cells);
			next.onCompleted();
		} else if ("sendEvent".equalsIgnoreCase(event.methodName)) {
			// The dialog is only shown; the chain goes on at once and does not wait for its OK
			// button.
			showWindow(item, event.target);
			next.onCompleted();
		} else {
			submitAsync(item, event, cells, next);
		}
	}

	private static ArrayList<UIEvent> eventsFor(UIObjectItem item, String actionID) {
		ArrayList<UIEvent> result = new ArrayList<UIEvent>();
		if (item.events != null) {
			for (UIEvent event : item.events) {
				// Action ids are matched case-insensitively; a control with no events yields an
				// empty list, which completes at once.
				if (actionID.equalsIgnoreCase(event.actionID)) {
					result.add(event);
				}
			}
		}
		return result;
	}

	private static String stateOf(UIObjectItem item) {
		// A switch compares its boolean state as "true" or "false"; every other control compares
		// its value string.
		return item.type != null && item.type.equalsIgnoreCase("UISwitch") ? String.valueOf(item.booleanValue) : item.value;
	}

	/**
	 * changeAttribute target="id" if="state" value="visible|hidden|enabled|disabled|required|optional|text":
	 * the flags follow whether the source's state matches "if" (an empty "if" always matches); any
	 * other value is set as the target's value when it matches.
	 */
	private void changeAttribute(UIEvent event, String state, ArrayList<?> cells) {
		UIObjectItem target = findItem(cells, event.target);
		if (target == null && viewMap != null) {
			// A target that is not in the given cells is looked up among all shown items, so
			// actions can reach controls in another window or list.
			target = findItem(new ArrayList<UIObjectItem>(viewMap.keySet()), event.target);
		}
		if (target == null) {
			return;
		}
		// Example: an action with if="true" and value="hidden". When the state is "true", holds is
		// true and isVisible becomes "false"; when it is "false", isVisible becomes "true".
		boolean holds = event.condition == null || event.condition.length() == 0 || event.condition.equalsIgnoreCase(state);
		String v = event.conditionValue == null ? "" : event.conditionValue;
		if (v.equalsIgnoreCase("visible") || v.equalsIgnoreCase("hidden")) {
			target.isVisible = String.valueOf(holds == v.equalsIgnoreCase("visible"));
		} else if (v.equalsIgnoreCase("enabled") || v.equalsIgnoreCase("disabled")) {
			target.isEnabled = String.valueOf(holds == v.equalsIgnoreCase("enabled"));
		} else if (v.equalsIgnoreCase("required") || v.equalsIgnoreCase("optional")) {
			target.isRequired = String.valueOf(holds == v.equalsIgnoreCase("required"));
		} else if (holds) {
			// Any other value, such as text, is set only when the condition holds; otherwise
			// nothing changes and no refresh happens.
			target.value = v;
		} else {
			return;
		}
		refreshView(target, cells);
	}

	/**
	 * A changed value applies the item's changeAttribute actions, then runs its onSelect and
	 * onChange actions.
	 */
	private void valueChanged(UIObjectItem item, ArrayList<?> cells) {
		ArrayList<UIEvent> events = new ArrayList<UIEvent>();
		if (item.events != null) {
			for (UIEvent event : item.events) {
				// changeAttribute actions run first and synchronously, whatever their action id.
				// Only the other onSelect and onChange actions are queued.
				if ("changeAttribute".equalsIgnoreCase(event.methodName)) {
					changeAttribute(event, stateOf(item), cells);
				} else if ("onSelect".equalsIgnoreCase(event.actionID) || "onChange".equalsIgnoreCase(event.actionID)) {
					events.add(event);
				}
			}
		}
		// Passing no callback means nothing is notified when the value-change actions finish.
		runEvents(item, events, 0, cells, null);
	}

	private void refreshView(UIObjectItem target, ArrayList<?> cells) {
		// Off the UI thread, or with no view map, only the item changes, and its view keeps its
		// old state until it is rebuilt.
		if (viewMap == null || !onUiThread()) {
			return;
		}
		View view = viewMap.get(target);
		if (view == null) {
			return;
		}
		// Views built here are replaced by a fresh build at the same index, so label, value and
		// enabled state all update. Other views only get their visibility set.
		if (ownViews.contains(view) && view.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view.getParent();
			int index = parent.indexOfChild(view);
			// buildView needs a typed list, so anything in cells that is not a UIObjectItem is
			// left out.
			ArrayList<UIObjectItem> list = new ArrayList<UIObjectItem>();
			for (Object o : cells) {
				if (o instanceof UIObjectItem) {
					list.add((UIObjectItem) o);
				}
			}
			View rebuilt = buildView(target, list, parent);
			// A null build, as for a radio part shown by its group, leaves the old view in place.
			if (rebuilt != null) {
				parent.removeViewAt(index);
				parent.addView(rebuilt, index);
				viewMap.put(target, rebuilt);
			}
		} else {
			view.setVisibility("false".equalsIgnoreCase(target.isVisible) ? View.GONE : View.VISIBLE);
		}
	}

	public void setViewMap(HashMap<UIObjectItem, View> map) {
		viewMap = map;
	}

	/**
	 * Same as runAllUIItemEventsEnhanced; kept as a second entry point.
	 */
	public void runAllUIItemEvents(HashMap<UIObjectItem, View> map, String eventName, CompletedEventCallback callback) {
		runAllUIItemEventsEnhanced(map, eventName, callback);
	}

	/**
	 * Runs the eventName actions of every item, one item after the other, then the callback.
	 */
	public void runAllUIItemEventsEnhanced(HashMap<UIObjectItem, View> map, String eventName, CompletedEventCallback callback) {
		ArrayList<UIObjectItem> items = new ArrayList<UIObjectItem>(map.keySet());
		// Sorted so that actions run in layout order. The items themselves serve as the cells that
		// targets are looked up in.
		UIObjectItem.sort(items);
		runItems(items, 0, eventName, items, callback);
	}

	private void runItems(final ArrayList<UIObjectItem> items, final int index, final String eventName, final ArrayList<?> cells, final CompletedEventCallback callback) {
		if (index >= items.size()) {
			if (callback != null) {
				callback.onCompleted();
			}
			return;
		}
		runEvents(items.get(index), eventsFor(items.get(index), eventName), 0, cells, new CompletedEventCallback() {
			@Override
			public void onCompleted() {
				runItems(items, index + 1, eventName, cells, callback);
			}
		});
	}

	/**
	 * Required fields of the shown items must be filled; then their eventName actions run and the
	 * callback follows.
	 */
	public void verifyControls(HashMap<UIObjectItem, View> map, String eventName, final VerificationCompleteCallback callback) {
		ArrayList<UIObjectItem> shown = new ArrayList<UIObjectItem>();
		for (UIObjectItem item : map.keySet()) {
			// Only an explicit "false" hides an item; any other value, null included, counts as
			// shown.
			if (!"false".equalsIgnoreCase(item.isVisible)) {
				shown.add(item);
			}
		}
		if (!Service.validateItemRequirements(shown)) {
			if (host() != null) {
				new AlertUtility(host(), R.string.error_title, R.string.error_required_fields, android.R.drawable.ic_dialog_alert, null, null, null, null);
			}
			return;
		}
		// Actions run for every mapped item, hidden ones included, in the HashMap's key order
		// without sorting.
		ArrayList<UIObjectItem> items = new ArrayList<UIObjectItem>(map.keySet());
		runItems(items, 0, eventName, items, new CompletedEventCallback() {
			@Override
			public void onCompleted() {
				callback.onVerificationComplete();
			}
		});
	}

	/**
	 * Runs the onInit actions of the cells from index on, then rebuilds the plugin fragment so
	 * its views show the results.
	 */
	public void callInitMethods(final int index, final WorkflowActivity workflowActivity, final ArrayList<UIObjectItem> cells, final View view) {
		// The workflow activity becomes the host only when no activity was set, so dialogs from
		// init requests have a context.
		if (activity == null) {
			activity = workflowActivity;
		}
		if (index < cells.size()) {
			// Each cell's onInit actions finish before the next cell starts, so an init response
			// can change later cells before their own init runs.
			runEvents(cells.get(index), eventsFor(cells.get(index), "onInit"), 0, cells, new CompletedEventCallback() {
				@Override
				public void onCompleted() {
					callInitMethods(index + 1, workflowActivity, cells, view);
				}
			});
			return;
		}
		// A finishing activity gets no fragment refresh after the last init.
		if (workflowActivity == null || workflowActivity.isFinishing()) {
			return;
		}
		Fragment fragment = workflowActivity.getSupportFragmentManager().findFragmentByTag("PluginFragment");
		if (fragment instanceof GatherMetaDataFragment) {
			((GatherMetaDataFragment) fragment).refreshDisplayedCells();
			// Detaching and attaching makes the fragment rebuild its views from the updated cells.
			// commitAllowingStateLoss lets this run even after the activity's state was saved.
			workflowActivity.getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
		}
	}

	public void pluginPropertiesChanged(ModAttributesArgs args, ArrayList<UIObjectItem> cells, HashMap<UIObjectItem, View> map) {
		if (map != null) {
			viewMap = map;
		}
		for (Property p : args.attributes) {
			// Unlike applyResponse, only an empty id targets args.item; any other id, even the
			// item's own, is looked up in the cells.
			UIObjectItem target = p.propertyID.length() == 0 ? args.item : findItem(cells, p.propertyID);
			if (target != null) {
				applyAttribute(target, p, cells);
			}
		}
		if (args.item.additionalDictionary == null) {
			args.item.additionalDictionary = new HashMap<String, Property>();
		}
		for (String key : args.additionalPluginProperties.keySet()) {
			// isReverse removes the given keys from the dictionary instead of adding them; the
			// values are not compared.
			if (args.isReverse) {
				args.item.additionalDictionary.remove(key);
			} else {
				args.item.additionalDictionary.put(key, args.additionalPluginProperties.get(key));
			}
		}
	}

	/**
	 * The clicked view carries its UIObjectItem as tag. Off the UI thread (selector searches and
	 * folder opening) the actions run to the end before this returns, and targetItem (the clicked
	 * item) holds what they returned.
	 */
	public void buttonClicked(View v, ArrayList<?> cells, ViewGroup parent) {
		final UIObjectItem item = (UIObjectItem) v.getTag();
		targetItem = item;
		exception = "";
		// The clicked view's activity becomes the host for later dialogs and requests.
		if (v.getContext() instanceof Activity) {
			activity = (Activity) v.getContext();
		}
		// The metadata OK button runs no actions; it saves or continues the metadata step.
		if ("MetadataOKButton".equals(item.customType)) {
			metadataDone(item, (ArrayList<UIObjectItem>) cells);
			return;
		}
		ArrayList<UIEvent> events = new ArrayList<UIEvent>();
		if (item.events != null) {
			for (UIEvent event : item.events) {
				// onInit and onEnter actions are left out because they belong to other triggers;
				// every other action of the item runs on a click.
				if (!"onInit".equalsIgnoreCase(event.actionID) && !"onEnter".equalsIgnoreCase(event.actionID)) {
					events.add(event);
				}
			}
		}
		if (onUiThread()) {
			// On the UI thread requests run asynchronously, and the method returns before any
			// response arrives.
			runEvents(item, events, 0, cells, null);
			return;
		}
		for (UIEvent event : events) {
			if ("changeAttribute".equalsIgnoreCase(event.methodName)) {
				changeAttribute(event, stateOf(item), cells);
			} else if (!"sendEvent".equalsIgnoreCase(event.methodName)) {
				try {
					// Each request blocks this thread until its response arrives and is applied.
					// The exception field ends up holding the result of the last action that ran.
					new SsaMethodJobSubmitRequest(requestEntity(GetDoActionUIEventXMLRequest(item, event, item.value))).loadDataFromNetwork();
					applyResponse(item, cells);
				} catch (Exception e) {
					e.printStackTrace();
					exception = host() != null ? host().getString(R.string.error_connecting) : String.valueOf(e.getMessage());
				}
			}
		}
	}

	/**
	 * Metadata OK: offline the values are saved with the pending workflow; online the project's
	 * services come next.
	 */
	private void metadataDone(UIObjectItem item, ArrayList<UIObjectItem> cells) {
		// The metadata cells become the global metadata that getJobRequest later sends.
		SLNX.setGlobalMetadataItems(cells);
		Activity context = host();
		if (RestServices.offlineMode) {
			String submissionID = item.value;
			// A non-empty button value names an existing pending submission to update; otherwise a
			// new pending workflow is created.
			if (submissionID == null || submissionID.length() == 0) {
				submissionID = CacheManager.addPendingWorkflow(SLNX.getGlobalGroupID(), SLNX.getGlobalProjectID(), SLNX.getGlobalProjectTitle());
			}
			CacheManager.setMetaDataValues(submissionID, cells);
			goHome(context, R.string.pending_workflows_title, R.string.pending_workflow_added);
			return;
		}
		// Online, the scan step's fragment, when present, continues with its service check;
		// otherwise nothing further happens here.
		if (context instanceof FragmentActivity) {
			Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("ScanImagesFragment");
			if (fragment instanceof ScanImagesFragment) {
				((ScanImagesFragment) fragment).serviceCheck();
			}
		}
	}

	private static void goHome(final Activity context, int title, int message) {
		if (context == null) {
			return;
		}
		// The alert is created on the given activity just before the home screen is started.
		new AlertUtility(context, title, message, android.R.drawable.ic_dialog_info, null, null, null, null);
		Intent intent = new Intent(context, HomeScreenActivity.class);
		// NEW_TASK with CLEAR_TASK makes the home screen the only activity in a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * sendEvent: shows the named window of the plugin screen in a dialog; its items are kept in
	 * additionalCells under the item that opened it.
	 */
	private void showWindow(UIObjectItem item, String windowId) {
		Activity context = host();
		// Items saved for this item take precedence, so reopening the window shows the values
		// entered before.
		ArrayList<UIObjectItem> list = additionalCells.get(item);
		if (list == null) {
			list = windowCells.get(windowId);
		}
		// No dialog is shown without a host, without a parsed window of that id, or off the UI
		// thread.
		if (context == null || list == null || !onUiThread()) {
			return;
		}
		final ArrayList<UIObjectItem> windowItems = list;
		additionalCells.put(item, windowItems);
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog);
		((TextView) dialog.findViewById(R.id.dialog_empty)).setText(windowTitles.get(windowId));
		Button ok = (Button) dialog.findViewById(R.id.dialog_OK);
		// Views are added to the OK button's parent, each inserted just before the button so they
		// keep their order above it.
		ViewGroup content = (ViewGroup) ok.getParent();
		for (UIObjectItem windowItem : windowItems) {
			View view = buildView(windowItem, windowItems, content);
			if (view != null) {
				content.addView(view, content.indexOfChild(ok));
			}
		}
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes only when the window's required fields are filled; otherwise
				// an error dialog appears over it.
				if (Service.validateItemRequirements(windowItems)) {
					inDialog = false;
					dialog.dismiss();
				} else {
					new AlertUtility(v.getContext(), R.string.error_title, R.string.error_required_fields, android.R.drawable.ic_dialog_alert, null, null, null, null);
				}
			}
		});
		inDialog = true;
		dialog.show();
	}

	// ---------------------------------------------------------------- views

	private static String caption(UIObjectItem item) {
		String text = item.label != null ? item.label : "";
		// Required controls get " *" after their label, and a null label gives just " *".
		return "true".equalsIgnoreCase(item.isRequired) ? text + " *" : text;
	}

	private static LinearLayout labelled(Context context, UIObjectItem item, View control) {
		// A vertical box with the caption above the control. buildView sets tag and layout on this
		// box, not on the inner control.
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(caption(item));
		box.addView(text);
		box.addView(control);
		return box;
	}

	private static TextWatcher valueWatcher(final UIObjectItem item) {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is written to the item at once, but no value-change actions run for
				// typed text.
				item.value = s.toString();
			}
		};
	}

	private static boolean inRadioGroup(UIObjectItem item, ArrayList<UIObjectItem> cells) {
		if (cells != null) {
			for (UIObjectItem cell : cells) {
				// Only the direct children of each cell are checked.
				if (cell.children != null && cell.children.contains(item)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The view of one control, tagged with its item, or null for a radio part that its group
	 * shows. Input changes are written back to the item at once.
	 */
	public View buildView(final UIObjectItem item, final ArrayList<UIObjectItem> cells, final ViewGroup parent) {
		// The parent's context is preferred; without a parent the host activity is used.
		final Context context = parent != null ? parent.getContext() : host();
		LayoutInflater inflater = LayoutInflater.from(context);
		String type = item.type != null ? item.type : "";
		// Only an explicit "false" disables the control.
		boolean enabled = !"false".equalsIgnoreCase(item.isEnabled);
		View view;
		if (type.equalsIgnoreCase("UITextField")) {
			EditText edit = new EditText(context);
			edit.setText(item.value);
			if ("true".equalsIgnoreCase(item.isPassword)) {
				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			if (item.maxLength > 0) {
				// A maxLength of 0 or less means no length limit.
				edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(item.maxLength) });
			}
			edit.setEnabled(enabled);
			edit.addTextChangedListener(valueWatcher(item));
			view = labelled(context, item, edit);
		} else if (type.equalsIgnoreCase("UISwitch")) {
			Switch toggle = new Switch(context);
			toggle.setText(caption(item));
			// A non-empty value decides the switch state; otherwise an earlier true state or
			// selected="true" does. For example, value "" with selected "true" gives true, and the
			// value becomes "true".
			item.booleanValue = item.value != null && item.value.length() > 0 ? "true".equalsIgnoreCase(item.value) : item.booleanValue || "true".equalsIgnoreCase(item.selected);
			item.value = String.valueOf(item.booleanValue);
			toggle.setChecked(item.booleanValue);
			toggle.setEnabled(enabled);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.booleanValue = isChecked;
					item.value = String.valueOf(isChecked);
					valueChanged(item, cells);
				}
			});
			view = toggle;
		} else if (type.equalsIgnoreCase("UIButton")) {
			Button button = new Button(context);
			button.setText(item.label);
			button.setEnabled(enabled);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonClicked(v, cells, parent);
				}
			});
			view = button;
		} else if (type.equalsIgnoreCase("UICombobox") || type.equalsIgnoreCase("UIListBox")) {
			View combo = inflater.inflate(R.layout.edit_combo_box, parent, false);
			final EditText edit = (EditText) combo.findViewById(R.id.editComboBox);
			// The non-focusable field cannot be typed in and acts as a button that opens the
			// selection dialog.
			edit.setFocusable(false);
			edit.setEnabled(enabled);
			edit.setText(listText(item));
			// List boxes allow several selections; combo boxes allow one.
			final boolean multiple = type.equalsIgnoreCase("UIListBox");
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showList(context, item, edit, cells, multiple);
				}
			});
			view = labelled(context, item, combo);
		} else if (type.equalsIgnoreCase("UIDateField")) {
			final EditText edit = new EditText(context);
			edit.setFocusable(false);
			edit.setEnabled(enabled);
			edit.setText(item.value);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar calendar = Calendar.getInstance();
					// The value must be year-month-day digits joined by "-". The month is lowered
					// by one because Calendar months start at zero; any other value opens on
					// today.
					String[] parts = item.value != null ? item.value.split("-") : new String[0];
					if (parts.length == 3 && parts[0].matches("\\d+") && parts[1].matches("\\d+") && parts[2].matches("\\d+")) {
						calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
					}
					new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker picker, int year, int month, int day) {
							// The picker's zero-based month is raised again, so month 0 is written
							// as "01", with a four-digit year and two-digit day.
							item.value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
							edit.setText(item.value);
							valueChanged(item, cells);
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
				}
			});
			view = labelled(context, item, edit);
		} else if (type.equalsIgnoreCase("UINumberPicker")) {
			View picker = inflater.inflate(R.layout.number_picker, parent, false);
			final EditText number = (EditText) picker.findViewById(R.id.numberPickerEditText);
			if (item.value == null || item.value.length() == 0) {
				// An empty value starts at the minimum, which is also written back to the item.
				item.value = String.valueOf(item.minValue);
			}
			number.setText(item.value);
			number.setEnabled(enabled);
			number.addTextChangedListener(valueWatcher(item));
			View.OnClickListener step = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int n;
					try {
						// Text that is not a number counts as the minimum before the step.
						n = Integer.parseInt(item.value.trim());
					} catch (NumberFormatException e) {
						n = item.minValue;
					}
					n += v.getId() == R.id.numberPickerUp ? 1 : -1;
					// The clamp applies only when the maximum is above the minimum. With min 1 and
					// max 5, Up at 5 gives 6, which is clamped back to 5.
					if (item.maxValue > item.minValue) {
						n = Math.max(item.minValue, Math.min(item.maxValue, n));
					}
					// Setting the text triggers valueWatcher, which stores the new number; no
					// value-change actions run.
					number.setText(String.valueOf(n));
				}
			};
			picker.findViewById(R.id.numberPickerUp).setOnClickListener(step);
			picker.findViewById(R.id.numberPickerDown).setOnClickListener(step);
			picker.findViewById(R.id.numberPickerUp).setEnabled(enabled);
			picker.findViewById(R.id.numberPickerDown).setEnabled(enabled);
			view = labelled(context, item, picker);
		} else if (type.equalsIgnoreCase("UIRadioGroup")) {
			RadioGroup group = new RadioGroup(context);
			if (item.children != null) {
				for (final UIObjectItem part : item.children) {
					RadioButton radio = new RadioButton(context);
					// RadioGroup.check needs a view id, so each button gets a generated one.
					radio.setId(View.generateViewId());
					radio.setText(part.label);
					radio.setEnabled(enabled && !"false".equalsIgnoreCase(part.isEnabled));
					group.addView(radio);
					// The part whose id equals the group's selected id starts checked, and the
					// group takes that part's value.
					if (part.ID.equalsIgnoreCase(item.selected)) {
						group.check(radio.getId());
						item.value = part.value;
					}
					radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!isChecked) {
								// The button that loses its check also fires; only the newly
								// checked one is handled.
								return;
							}
							item.selected = part.ID;
							item.value = part.value;
							for (UIObjectItem other : item.children) {
								if (other.events != null) {
									for (UIEvent event : other.events) {
										if ("changeAttribute".equalsIgnoreCase(event.methodName)) {
											// Each part's changeAttribute actions run with state
											// "true" for the chosen part and "false" for the rest,
											// so actions keyed to any part update on every change.
											changeAttribute(event, String.valueOf(other == part), cells);
										}
									}
								}
							}
							valueChanged(item, cells);
						}
					});
				}
			}
			view = labelled(context, item, group);
		} else if (type.equalsIgnoreCase("UIRadioButton")) {
			if (inRadioGroup(item, cells)) {
				// A radio part inside a group returns null because the group shows it; showWindow
				// and refreshView skip null views.
				return null;
			}
			RadioButton radio = new RadioButton(context);
			radio.setText(item.label);
			radio.setEnabled(enabled);
			// A standalone radio button is checked only when its value is "true".
			radio.setChecked("true".equalsIgnoreCase(item.value));
			radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.booleanValue = isChecked;
					item.value = String.valueOf(isChecked);
					valueChanged(item, cells);
				}
			});
			view = radio;
		} else if (type.equalsIgnoreCase("UITableView") && item.customType != null) {
			// Table views with a customType become selector controls; those without one fall
			// through to the plain text view.
			view = selectorView(context, inflater, item, cells, parent);
		} else {
			TextView text = new TextView(context);
			// Shows the label, or the value when the label is null or empty.
			text.setText(item.label != null && item.label.length() > 0 ? item.label : item.value);
			view = text;
		}
		// The tag is how buttonClicked recovers the item from the clicked view.
		view.setTag(item);
		view.setLayoutParams(new LinearLayout.LayoutParams(GatherCustomMetaDataFragment.MAX_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setVisibility("false".equalsIgnoreCase(item.isVisible) ? View.GONE : View.VISIBLE);
		// Recorded so that refreshView may rebuild this view in place.
		ownViews.add(view);
		return view;
	}

	private View selectorView(Context context, LayoutInflater inflater, final UIObjectItem item, final ArrayList<UIObjectItem> cells, ViewGroup parent) {
		View view;
		if (item.customType.equals("FolderSelector")) {
			view = inflater.inflate(R.layout.folder_selector, parent, false);
			// Every entry of values must be a Folder; applyAttribute converts values to Folders
			// for this type.
			FolderSelectorAdapter adapter = new FolderSelectorAdapter(new ArrayList<Folder>(item.values), context, item);
			adapter.setCallback(new PluginPropertiesCallback() {
				@Override
				public ArrayList<UIObjectItem> getDisplayedCells() {
					return cells;
				}

				@Override
				public void pluginPropertiesChanged(ModAttributesArgs args) {
					// Attribute changes from the folder adapter go through this instance with the
					// same cells and current view map.
					EventCaller.this.pluginPropertiesChanged(args, cells, viewMap);
				}
			});
			((ListView) view.findViewById(R.id.listFolderSelector)).setAdapter(adapter);
		} else if (item.customType.equals("EmailSelector")) {
			view = inflater.inflate(R.layout.email_selector, parent, false);
			((Spinner) view.findViewById(R.id.spinEmailSelctorChoices)).setAdapter(new EmailSelectorAdapter(context, item));
		} else {
			if (item.mappingID == null || item.mappingID.length() == 0) {
				// An item selector with no mapping id gets "AddressSelectorTo", so itemProperties
				// has a name to send it under.
				item.mappingID = "AddressSelectorTo";
			}
			view = new ItemSelector(item, context).getItemSelectorControl(inflater, parent);
		}
		return labelled(context, item, view);
	}

	private static String listText(UIObjectItem item) {
		// List boxes show their selected labels joined by ", ". For example, selected Nodes
		// labelled A and C show "A, C".
		if (item.type.equalsIgnoreCase("UIListBox") && item.selectedValues != null) {
			StringBuilder sb = new StringBuilder();
			for (Object o : item.selectedValues) {
				sb.append(sb.length() > 0 ? ", " : "").append(nodeLabel(o));
			}
			return sb.toString();
		}
		for (int i = 0; i < item.values.size(); i++) {
			// Combo boxes show the label at the index of the entry whose value equals the item's
			// value, or the raw value when no entry matches or no label exists.
			if (nodeValue(item.values.get(i)).equals(item.value)) {
				return i < item.labels.size() ? item.labels.get(i) : item.value;
			}
		}
		return item.value;
	}

	/**
	 * A combo box picks one entry (ComboBoxAdapter); a list box toggles entries (ListArrayAdapter)
	 * until OK.
	 */
	private void showList(Context context, final UIObjectItem item, final EditText edit, final ArrayList<UIObjectItem> cells, boolean multiple) {
		View content = LayoutInflater.from(context).inflate(R.layout.edit_combo_box_dialog, null);
		ListView list = (ListView) content.findViewById(R.id.listComboItems);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(item.label).setView(content)
				.setNegativeButton(R.string.cancel_button_title, null);
		if (!multiple) {
			// Missing labels are filled in from the entries, so the adapter has one label per
			// entry.
			while (item.labels.size() < item.values.size()) {
				item.labels.add(nodeLabel(item.values.get(item.labels.size())));
			}
			final ComboBoxAdapter adapter = new ComboBoxAdapter(item, context);
			list.setAdapter(adapter);
			final AlertDialog dialog = builder.create();
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					item.selectedIndex = position;
					// Stores the chosen entry's value and shows its label, then runs the
					// value-change actions once the dialog is gone.
					item.value = nodeValue(adapter.getItemValue(position));
					edit.setText(adapter.getItem(position).toString());
					dialog.dismiss();
					valueChanged(item, cells);
				}
			});
			dialog.show();
			return;
		}
		final ArrayList<String> values = new ArrayList<String>();
		final ArrayList<String> labels = new ArrayList<String>();
		// A working copy of the selection; Cancel discards it and leaves the item unchanged.
		final ArrayList<String> selected = new ArrayList<String>();
		for (int i = 0; i < item.values.size(); i++) {
			values.add(nodeValue(item.values.get(i)));
			labels.add(i < item.labels.size() ? item.labels.get(i) : nodeLabel(item.values.get(i)));
		}
		for (Object o : item.selectedValues) {
			selected.add(nodeValue(o));
		}
		final ListArrayAdapter adapter = new ListArrayAdapter(context, R.layout.main_list_item, values, labels, selected);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping toggles an entry: it is removed when present and added otherwise.
				if (!selected.remove(values.get(position))) {
					selected.add(values.get(position));
				}
				adapter.notifyDataSetChanged();
			}
		});
		builder.setPositiveButton(R.string.ok_button_title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// selectedValues is rebuilt in list order, but value keeps tap order. For example,
				// with a, b, c and taps on c then a, selectedValues is [a, c] and value is "c;a".
				item.selectedValues.clear();
				for (Object o : item.values) {
					if (selected.contains(nodeValue(o))) {
						item.selectedValues.add(o);
					}
				}
				item.value = TextUtils.join(";", selected);
				edit.setText(listText(item));
				valueChanged(item, cells);
			}
		});
		builder.show();
	}

	// ---------------------------------------------------------------- job

	public void performWorkflowSend(View v, ArrayList<UIObjectItem> cells) {
		Service service = currentService();
		if (service != null) {
			// The current service takes this screen's cells and sendEvent windows, which
			// getJobRequest then sends.
			service.cells = cells;
			service.additionalCells = additionalCells;
		}
		// The view's context must be a BaseActivity; the cast fails otherwise.
		sendJob((BaseActivity) v.getContext());
	}

	/**
	 * Request.xml of the job: metadata, one element per service with its properties, and the
	 * names of the image parts.
	 */
	private static String getJobRequest(ArrayList<String> files) {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' ?><methodRequest name=\"submitJob\">");
		sb.append(xmlString("currentProjectId", SLNX.getGlobalProjectID()));
		sb.append(xmlString("submissionId", SLNX.getSubmissionID() != null ? SLNX.getSubmissionID() : ""));
		sb.append("<metadata type=\"map\">");
		if (SLNX.getGlobalMetadataItems() != null) {
			for (Object o : SLNX.getGlobalMetadataItems()) {
				for (Property p : itemProperties((UIObjectItem) o)) {
					appendProperty(sb, p.propertyID, p);
				}
			}
		}
		sb.append("</metadata><services type=\"list\">");
		ArrayList<Service> services = new ArrayList<Service>();
		if (SLNX.getGlobalServices() != null) {
			// Services follow the global tag-id order when there is one, otherwise the map's key
			// order.
			ArrayList<?> keys = SLNX.getGlobalServiceTagIDs() != null ? SLNX.getGlobalServiceTagIDs() : new ArrayList<Object>(SLNX.getGlobalServices().keySet());
			for (Object key : keys) {
				Object s = SLNX.getGlobalServices().get(key);
				// Only services whose screens were filled in are sent, unless one-touch scan sends
				// them all.
				if (s instanceof Service && (((Service) s).cells != null || SLNX.getGlobalIsOneTouchScan())) {
					services.add((Service) s);
				}
			}
		}
		for (int i = 0; i < services.size(); i++) {
			Service s = services.get(i);
			sb.append("<element index=\"").append(i).append("\" type=\"map\">");
			sb.append("<key id=\"pluginId\" type=\"string\" encrypt=\"false\">").append(StringEscapeUtils.escapeXml10(String.valueOf(s.servicePluginID))).append("</key>");
			sb.append("<key id=\"pluginIndex\" type=\"string\" encrypt=\"false\">").append(StringEscapeUtils.escapeXml10(String.valueOf(s.servicePluginIndex))).append("</key>");
			sb.append("<key id=\"serviceId\" type=\"string\" encrypt=\"false\">").append(StringEscapeUtils.escapeXml10(String.valueOf(s.serviceID))).append("</key>");
			sb.append("<key id=\"properties\" type=\"map\">");
			ArrayList<Property> properties = new ArrayList<Property>();
			if (s.adminPresets != null) {
				for (Object key : s.adminPresets.keySet()) {
					Property p = (Property) s.adminPresets.get(key);
					// The preset's id is overwritten with its map key on the shared Property
					// object.
					p.propertyID = String.valueOf(key);
					properties.add(p);
				}
			}
			ArrayList<UIObjectItem> items = new ArrayList<UIObjectItem>();
			if (s.cells != null) {
				items.addAll(s.cells);
			}
			if (s.additionalCells != null) {
				// Values from the service's sendEvent windows are sent together with its main
				// cells.
				for (ArrayList<UIObjectItem> windowItems : s.additionalCells.values()) {
					items.addAll(windowItems);
				}
			}
			for (UIObjectItem item : items) {
				properties.addAll(itemProperties(item));
			}
			for (Property p : properties) {
				// Ids listed in the service's ecryptedParameters are marked for encryption before
				// they are written.
				if (s.ecryptedParameters != null && s.ecryptedParameters.contains(p.propertyID)) {
					p.isPropertyEncrypted = "true";
				}
				appendProperty(sb, p.propertyID, p);
			}
			sb.append("</key></element>");
		}
		sb.append("</services><fileid type=\"list\">");
		for (int i = 0; i < files.size(); i++) {
			// File names are added without escaping; sendJob always passes names of the form
			// Image<n>.jpg.
			sb.append("<element index=\"").append(i).append("\" type=\"string\" encrypt=\"false\">").append(files.get(i)).append("</element>");
		}
		sb.append("</fileid>").append(getSystemParameters()).append(xmlString("language", SLNX.getLanguage())).append("</methodRequest>");
		return sb.toString();
	}

	/**
	 * Submits the job (Request.xml, Request.CredentialID, Image<n>.jpg parts); offline it is kept
	 * as a pending workflow instead.
	 */
	public void sendJob(final BaseActivity baseActivity) {
		final ArrayList<Uri> images = SLNX.getGlobalImages() != null ? SLNX.getGlobalImages() : new ArrayList<Uri>();
		// Offline, the images and metadata are stored under the current submission id, or under a
		// new pending workflow when there is none.
		if (RestServices.offlineMode) {
			String submissionID = SLNX.getSubmissionID();
			if (submissionID == null || submissionID.length() == 0) {
				submissionID = CacheManager.addPendingWorkflow(SLNX.getGlobalGroupID(), SLNX.getGlobalProjectID(), SLNX.getGlobalProjectTitle());
			}
			CacheManager.setPhotos(submissionID, images);
			if (SLNX.getGlobalMetadataItems() != null) {
				CacheManager.setMetaDataValues(submissionID, SLNX.getGlobalMetadataItems());
			}
			goHome(baseActivity, R.string.pending_workflows_title, R.string.pending_workflow_added);
			return;
		}
		final ProgressDialog progress = new ProgressDialog(baseActivity);
		progress.setMessage(baseActivity.getString(R.string.job_submitted_status));
		// The progress dialog cannot be cancelled; it is dismissed on every path below.
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();
		MultipartEntity entity;
		try {
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<File> files = new ArrayList<File>();
			for (int i = 0; i < images.size(); i++) {
				// Each image is copied from its content URI to Image<n>.jpg in the temp directory.
				// The part name is the file name, matching the fileid list.
				File f = new File(SLNX.getTempDir() + File.separator + "Image" + i + ".jpg");
				InputStream in = baseActivity.getContentResolver().openInputStream(images.get(i));
				FileOutputStream out = new FileOutputStream(f);
				IOUtils.copy(in, out);
				out.close();
				in.close();
				names.add(f.getName());
				files.add(f);
			}
			String xml = getJobRequest(names);
			Log.v("sendJob", xml);
			entity = requestEntity(xml);
			for (File f : files) {
				entity.addPart(f.getName(), new FileBody(f));
			}
		} catch (Exception e) {
			e.printStackTrace();
			progress.dismiss();
			// A failure while copying images or building the request closes the progress dialog
			// and reports a failed job without sending anything.
			new AlertUtility(baseActivity, R.string.error_title, R.string.job_failed, null, null, null, null, null);
			return;
		}
		RestServices.callSsaMethodJobSubmit(baseActivity, entity, new RequestListener<File[]>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				progress.dismiss();
				new AlertUtility(baseActivity, R.string.error_title, R.string.error_connecting, null, null, null, null, null);
			}

			@Override
			public void onRequestSuccess(File[] result) {
				progress.dismiss();
				Document doc = null;
				try {
					doc = parse(GatherMetaDataFragment.getStringFromFile(SLNX.getTempDir() + "/SLNXZip/Response.xml"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The response is checked for an error code; a failure leaves the pending workflow
				// and submission id in place.
				if (RestServices.checkForError(doc) != RestServices.ErrorCodes.SUCCESS) {
					new AlertUtility(baseActivity, R.string.error_title, R.string.job_failed, null, null, null, null, null);
					return;
				}
				String submissionID = SLNX.getSubmissionID();
				// A successful resend of a pending workflow removes it and clears the submission
				// id.
				if (submissionID != null && submissionID.length() > 0) {
					CacheManager.removePendingWorkflow(submissionID);
					SLNX.setSubmissionID("");
				}
				// The home screen opens only when the user presses the dialog's button; cancelling
				// the dialog stays on this screen.
				new AlertUtility(baseActivity, R.string.app_name, R.string.job_sent, android.R.drawable.ic_dialog_info, null, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(baseActivity, HomeScreenActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						baseActivity.startActivity(intent);
					}
				}, null);
			}
		});
	}
}
