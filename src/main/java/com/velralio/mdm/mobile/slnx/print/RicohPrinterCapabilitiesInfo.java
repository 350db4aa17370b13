package com.velralio.mdm.mobile.slnx.print;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.printservice.PrintService;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is a wrapper for {@link PrinterCapabilitiesInfo}
 * that gets initiated from an XML file response
 */
public class RicohPrinterCapabilitiesInfo {

    private final static String TAG = "RP:CapabilitiesInfo";
    private PrinterCapabilitiesInfo printerCapabilitiesInfo;
    private String id;

    /**
     * Initiates the {@link RicohPrinterCapabilitiesInfo} from an XML file
     * @param printerInfo the base element element form the XML
     * @param serv the android print service that is implemented
     */
    public RicohPrinterCapabilitiesInfo(Element printerInfo, PrintService serv) {
        // The caller passes the result of an XPath match; null means the response had no
        // printerInfo element.
        if (printerInfo == null) {
            throw new IllegalArgumentException("The tag " + ICallbackXML.XML_PRINTER_TAG_INFO + " was not found");
        }
        // A missing id attribute gives an empty string, and the PrinterId is generated from it
        // anyway.
        id = printerInfo.getAttribute(ICallbackXML.XML_PRINTER_ATTR_ID);
        Log.d(TAG, "started parsing of the printer id=" + id);
        initCapabilityInfo(id, serv, printerInfo);
    }

    /**
     * Builds the printer capabilities info from the printer XML element
     *
     * @param id the id that is added to {@link PrinterCapabilitiesInfo.Builder}
     * @param serv the android print service that is implemented
     * @param printerInfo the XML element for the printer
     */
    private void initCapabilityInfo(final String id, final PrintService serv, Element printerInfo) {
        // This must equal the PrinterId RicohPrinter generates for the same queue id, or the
        // capabilities attach to a different printer.
        PrinterId printerId = serv.generatePrinterId(id);
        PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);
        // A margins element is required. Without one, initMargins fails before anything else is
        // parsed.
        initMargins(printerInfo, builder);
        initColorModes(printerInfo, builder);
        initMediaSizes(printerInfo, builder);
        initResolutions(printerInfo, builder);
        // The Android builder rejects a result with no media size, resolution or color mode, or
        // without a default for each. So each step above must add at least one of its kind, marked
        // as the default.
        setPrinterCapabilitiesInfo(builder.build());
    }

    /**
     * Parses and adds the resolutions to the capability info
     *
     * @param printerInfo the XML element for the printer
     * @param builder {@link PrinterCapabilitiesInfo.Builder} to which resolutions are parsed
     */
    private void initResolutions(Element printerInfo, PrinterCapabilitiesInfo.Builder builder) {
        // getElementsByTagName searches all descendants. Every resolutions element under
        // printerInfo is one resolution, read only from its attributes.
        NodeList resolutions = printerInfo.getElementsByTagName(ICallbackXML.XML_PRINTER_TAG_RESOLUTIONS);
        for (int i = 0; i < resolutions.getLength(); i++) {
            NamedNodeMap resolution = resolutions.item(i).getAttributes();
            addResolution(resolution, builder);
        }
    }

    /**
     * Initiates and adds the resolution to the builder
     *
     * @param resolution the XML element that contains the resolution information
     * @param builder {@link PrinterCapabilitiesInfo.Builder} to which resolutions are parsed
     */
    private void addResolution(NamedNodeMap resolution, PrinterCapabilitiesInfo.Builder builder) {
        String id = null;
        String label = null;
        String hDpi = null;
        String vDpi = null;
        String deff = null;
        // Attribute names match ignoring case. Unknown names are ignored, and a repeated name
        // keeps its last value.
        for (int i = 0; i < resolution.getLength(); i++) {
            Node node = resolution.item(i);
            String attrName = node.getNodeName();
            String attrValue = node.getNodeValue();
            if (ICallbackXML.XML_ATTR_ID.equalsIgnoreCase(attrName)) {
                id = attrValue;
            } else if (ICallbackXML.XML_PRINTER_ATTR_RESOLUTIONS_LABEL
                    .equalsIgnoreCase(attrName)) {
                label = attrValue;
            } else if (ICallbackXML.XML_PRINTER_ATTR_RESOLUTIONS_HDPI
                    .equalsIgnoreCase(attrName)) {
                hDpi = attrValue;
            } else if (ICallbackXML.XML_PRINTER_ATTR_RESOLUTIONS_VDPI
                    .equalsIgnoreCase(attrName)) {
                vDpi = attrValue;
            } else if (ICallbackXML.XML_PRINTER_ATTR_RESOLUTIONS_DEFF
                    .equalsIgnoreCase(attrName)) {
                deff = attrValue;
            }
        }
        // Only id is checked here. hDpi and vDpi must also be numeric, since Integer.valueOf
        // throws NumberFormatException on null or non-numeric text.
        if (id != null) {
            builder.addResolution(new PrintAttributes.Resolution(id, label, Integer
                    .valueOf(hDpi), Integer.valueOf(vDpi)),
                    Boolean.TRUE.toString().equalsIgnoreCase(deff));
            Log.d(TAG, "added rsolution:" + id + " label=" + label + " vert=" + vDpi + " hor=" + hDpi + " default=" + deff);
        } else {
            Log.e(TAG, "The id was not found in addResolution parsing");
        }
    }

    /**
     * Parses and adds the media sizes to the capability info
     *
     * @param printerInfo the XML element for the printer
     * @param builder {@link PrinterCapabilitiesInfo.Builder} to which media sizes are parsed
     */
    private void initMediaSizes(Element printerInfo, PrinterCapabilitiesInfo.Builder builder) {
        // Each mediaSizes element anywhere under printerInfo is one media size.
        NodeList mediaSizes = printerInfo.getElementsByTagName(ICallbackXML.XML_PRINTER_TAG_MEDIA_SIZES);
        for (int i = 0; i < mediaSizes.getLength(); i++) {
            NamedNodeMap mediaSize = mediaSizes.item(i).getAttributes();
            addMediaSize(mediaSize, builder);
        }
    }

    /**
     * Initiates and adds the media size to the builder
     *
     * @param mediaSize the XML element that contains the media size information
     * @param builder {@link PrinterCapabilitiesInfo.Builder} to which media sizes are parsed
     */
    private void addMediaSize(NamedNodeMap mediaSize, PrinterCapabilitiesInfo.Builder builder) {
        PrintAttributes.MediaSize tempSize = null;
        boolean deff = false;
        for (int i = 0; i < mediaSize.getLength(); i++) {
            Node node = mediaSize.item(i);
            String attrName = node.getNodeName();
            String attrValue = node.getNodeValue();
            if (ICallbackXML.XML_PRINTER_ATTR_MEDIA_SIZES_ID
                    .equalsIgnoreCase(attrName)) {
                // Only the id picks the size; the portrait attribute is not read here. If Utils
                // yields null, the entry is logged and skipped below.
                tempSize = Utils.mediaSizeIdToMediaSize(attrValue);
            } else if (ICallbackXML.XML_PRINTER_ATTR_MEDIA_SIZES_DEFF
                    .equalsIgnoreCase(attrName)) {
                deff = Boolean.TRUE.toString().equalsIgnoreCase(attrValue);
            }
        }
        if(tempSize != null){
            builder.addMediaSize(tempSize, deff);
            Log.d(TAG, "added media size:" + tempSize.getId() + " default=" + deff);
        }else {
            Log.e(TAG, "media size was not initiated in addMediaSize");
        }
    }

    /**
     * Parses and adds the color modes (either colour or monochrome) to the capability info
     *
     * @param printerInfo the XML element for the printer
     * @param builder {@link PrinterCapabilitiesInfo.Builder} to which color modes are parsed
     */
    private void initColorModes(Element printerInfo, PrinterCapabilitiesInfo.Builder builder) {
        // Each colorModes element holds one mode as text. The first becomes the default, and later
        // ones are ORed into the supported set.
        NodeList colorModes = printerInfo.getElementsByTagName(ICallbackXML.XML_PRINTER_TAG_COLOR_MODES);
        // With no colorModes elements, both values stay 0.
        int modes = 0;
        int deff = 0;
        for (int i = 0; i < colorModes.getLength(); i++) {
            String modeStr = colorModes.item(i).getTextContent();
            Log.d(TAG, "color mode = " + modeStr);
            if (i == 0) {
                modes = Utils.colorModeStringToInt(modeStr);
                deff = modes;
            } else {
                modes |= Utils.colorModeStringToInt(modeStr);
            }
        }
        builder.setColorModes(modes, deff);
    }

    /**
     * Parses and adds margings to the builder
     * @param printerInfo the XML element for the printer
     * @param builder {@link PrinterCapabilitiesInfo.Builder} to which margins are parsed
     */
    private void initMargins(Element printerInfo, PrinterCapabilitiesInfo.Builder builder) {
        // Only the first margins element is read. If none exists, item(0) returns null and this
        // line throws NullPointerException.
        NamedNodeMap margins = printerInfo.getElementsByTagName(ICallbackXML.XML_PRINTER_TAG_MARGINS).item(0).getAttributes();
        int bottom = 0;
        int right = 0;
        int top = 0;
        int left = 0;
        // Values go through parseInt, so non-numeric text throws. Unknown attributes are only
        // logged, and missing sides stay 0.
        for (int i = 0; i < margins.getLength(); i++) {
            Node node = margins.item(i);
            String attrName = node.getNodeName();
            String attrValue = node.getNodeValue();
            if (ICallbackXML.XML_PRINTER_ATTR_MARGINS_BOTTOM.equalsIgnoreCase(attrName)) {
                bottom = Integer.parseInt(attrValue);
            } else if (ICallbackXML.XML_PRINTER_ATTR_MARGINS_RIGHT.equalsIgnoreCase(attrName)) {
                right = Integer.parseInt(attrValue);
            } else if (ICallbackXML.XML_PRINTER_ATTR_MARGINS_TOP.equalsIgnoreCase(attrName)) {
                top = Integer.parseInt(attrValue);
            } else if (ICallbackXML.XML_PRINTER_ATTR_MARGINS_LEFT.equalsIgnoreCase(attrName)) {
                left = Integer.parseInt(attrValue);
            } else {
                Log.e(TAG, "Unknown attribute:" + attrName);
            }
        }
        Log.d(TAG, "Margings are bottom=" + bottom + ";right=" + right + ";top=" + top + ";left=" + left);
        // The Margins constructor takes left, top, right, bottom, unlike the parse order above.
        builder.setMinMargins(new PrintAttributes.Margins(left, top, right, bottom));
    }

    /**
     * Gets the {@link PrinterCapabilitiesInfo}
     * @return the {@link PrinterCapabilitiesInfo}
     */
    public PrinterCapabilitiesInfo getPrinterCapabilitiesInfo() {
        return printerCapabilitiesInfo;
    }

    /**
     * Sets the {@link PrinterCapabilitiesInfo}
     * @param printerCapabilitiesInfo the {@link PrinterCapabilitiesInfo} to set
     */
    private void setPrinterCapabilitiesInfo(PrinterCapabilitiesInfo printerCapabilitiesInfo) {
        this.printerCapabilitiesInfo = printerCapabilitiesInfo;
    }
}
