/*
 * Shared names of the XML tags and attributes that the SLNX server responses use. The capabilities
 * parser matches attribute names against these constants without regard to case, and the discovery
 * session reads the printer id attribute through XML_PRINTER_ATTR_ID. Several constants share one
 * string: every *_ID constant is "id" and both *_DEFF constants are "default", so a resolution's
 * id matches whether it is looked up through XML_ATTR_ID or XML_PRINTER_ATTR_RESOLUTIONS_ID.
 */
package com.velralio.mdm.mobile.slnx.print;

/**
 * This class contains the tags used in the XML documents
 *
 * Information about {@link ICallbackXML}
 */
public interface ICallbackXML {

    /**
     * Names used for the queue elements in the server's queue list, and for their id and name
     * attributes.
     */
    final static String XML_QUEUE = "queue";
    final static String XML_ATTR_ID = "id";
    final static String XML_ATTR_NAME = "name";

    // General
    final static String CREDENTIALS = "credentials";

    // Printer info

    final static String XML_PRINTER_TAG_INFO = "printerInfo";
    final static String XML_PRINTER_ATTR_ID = "id";
    final static String XML_PRINTER_COPIES = "copies";

    /**
     * The text of each colorModes element names one mode, and these two strings are the mode names
     * for monochrome and color.
     */
    final static String XML_PRINTER_TAG_COLOR_MODES = "colorModes";
    final static String XML_PRINTER_COLOR_MODE_MONOCHROME = "COLOR_MODE_MONOCHROME";
    final static String XML_PRINTER_COLOR_MODE_COLOR = "COLOR_MODE_COLOR";

    /**
     * Each mediaSizes element gives its size id, and a default flag that counts only when its
     * value equals "true" in any case.
     */
    final static String XML_PRINTER_TAG_MEDIA_SIZES = "mediaSizes";
    final static String XML_PRINTER_ATTR_MEDIA_SIZES_ID = "id";
    final static String XML_PRINTER_ATTR_MEDIA_SIZES_DEFF = "default";
    final static String XML_PRINTER_ATTR_MEDIA_SIZES_PORTRAIT = "portrait";

    /**
     * The margin attributes are parsed as integers and passed on as minimum margins.
     */
    final static String XML_PRINTER_TAG_MARGINS = "margins";
    final static String XML_PRINTER_ATTR_MARGINS_BOTTOM = "bottom";
    final static String XML_PRINTER_ATTR_MARGINS_RIGHT = "right";
    final static String XML_PRINTER_ATTR_MARGINS_TOP = "top";
    final static String XML_PRINTER_ATTR_MARGINS_LEFT = "left";

    /**
     * Both hDpi and vDpi must be present and numeric whenever id is present, because both are
     * parsed with Integer.valueOf.
     */
    final static String XML_PRINTER_TAG_RESOLUTIONS = "resolutions";
    final static String XML_PRINTER_ATTR_RESOLUTIONS_ID = "id";
    final static String XML_PRINTER_ATTR_RESOLUTIONS_LABEL = "label";
    final static String XML_PRINTER_ATTR_RESOLUTIONS_HDPI = "hDpi";
    final static String XML_PRINTER_ATTR_RESOLUTIONS_VDPI = "vDpi";
    final static String XML_PRINTER_ATTR_RESOLUTIONS_DEFF = "default";


}
