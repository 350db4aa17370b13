/*
 * Turns a print job's PrinterParams, AuthParams and device info into the enum values and byte
 * arrays that the PDL conversion header expects. Both constructors pull the supported PDL list and
 * model name from the device info and pass them to create, which picks the output PDL, builds the
 * purchased-model spec, and fills the three maps whose entries depend on that spec. Each getter
 * then looks up its PrinterParams value in one of the maps, or derives it from the chosen PDL and
 * spec, and strings are encoded as bytes in the application charset. privateDir also copies
 * bundled dither and color-profile assets into app storage.
 */
package com.velralio.mobilesdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Holds mutable state: setJobName, setPDFPassword and setProductId change what jobName,
 * pdfPassword and productId return from then on.
 */
class PDLLibParams {

    private static final long PJL_SMART_DEVICE_APL_PRODUCT_ID = 2216689920L;

    private static final int RESOLUTION_600 = 600;
    private static final int BAND_SIZE = 256;
    /**
     * setJobName keeps only the first 80 characters, so a 100-character name is cut to 80.
     */
    private static final int JOB_NAME_MAX_LENGTH = 80;
    /**
     * Size of the chunk buffer copy uses to move an asset into its output file.
     */
    private static final int BUFFERED_SIZE = 4096;

    /**
     * Asset folders are the copy sources; the PRIVATE_FOLDER paths below are their targets under
     * the app files directory.
     */
    private static final String ASSETS_PDL_LIB_FOLDER = "print/pdllib";
    private static final String ASSETS_DITHER_FOLDER = ASSETS_PDL_LIB_FOLDER + "/dither";
    private static final String ASSETS_COLORPROFILE_FOLDER = ASSETS_PDL_LIB_FOLDER + "/colorprofile";
    /**
     * The dither and colorprofile targets nest inside this folder, so the path privateDir returns
     * contains both of them.
     */
    private static final String PRIVATE_FOLDER = "/private";
    private static final String DITHER_FOLDER = PRIVATE_FOLDER + "/dither";
    private static final String COLORPROFILE_FOLDER = PRIVATE_FOLDER + "/colorprofile";
    private static final String EMPTY_STRING = "";

    private Context mContext;
    private OSInfo mOSInfo;
    /**
     * Null when usingPDL finds no usable PDL; binding and isAvailableCopies switch on this value,
     * and a Java switch on a null enum throws NullPointerException.
     */
    private PDLConvHeader.E_PDL mPdl;
    /**
     * Starts as the job name from PrinterParams, untruncated; only setJobName applies the length
     * limit.
     */
    private String mJobName;
    /**
     * Charset that every byte-array getter passes to encoding.
     */
    private Charset mApplicationEncoding;
    private String mModelName;
    private PrinterParams mPrinterParams;
    private AuthParams mAuthParams;
    /** a password of a PDF file */
    private String mPDFPassword;
    /**
     * Kept as given by the device info and may be null.
     */
    private List<ExtendedInfo.PDLType> mPdlList;
    /**
     * Stays 0 until setProductId is called.
     */
    private long mProductId;
    /**
     * Built in create after mPdl is set, because getPurchasedModelSpec reads mPdl.
     */
    private PurchasedModelSpec mPurchase;
    /**
     * HashMap.get(null) returns null, so when usingPDL returns null this map leaves mPdl null.
     */
    private final HashMap<ExtendedInfo.PDLType, PDLConvHeader.E_PDL> mPDLLibParamPdl = new HashMap<ExtendedInfo.PDLType, PDLConvHeader.E_PDL>() {
        {
            put(ExtendedInfo.PDLType.PDF, PDLConvHeader.E_PDL.ePDF);
            put(ExtendedInfo.PDLType.RPCS, PDLConvHeader.E_PDL.eRPCS);
            put(ExtendedInfo.PDLType.PCL6, PDLConvHeader.E_PDL.ePCL6);
            put(ExtendedInfo.PDLType.RPCSR, PDLConvHeader.E_PDL.eRPCSR);
            put(ExtendedInfo.PDLType.DDST, PDLConvHeader.E_PDL.eDDST);
        }
    };
    /**
     * Built in create rather than here, because the MONO entry depends on mPurchase.
     */
    private EnumMap<PrinterParamColor, PDLConvHeader.E_COLOR> mPDLLibParamColor;
    private EnumMap<PrinterParamJobType, PDLConvHeader.E_JOBTYPE> mPDLLibParamJobType;
    /**
     * Both two-sided modes map to eDUPLEX_ON; which edge the sheet turns on is carried only by the
     * binding maps below.
     */
    private final EnumMap<PrinterParamDuplex, PDLConvHeader.E_DUPLEX> mPDLLibParamDuplex = new EnumMap<PrinterParamDuplex, PDLConvHeader.E_DUPLEX>(PrinterParamDuplex.class) {
        {
            put(PrinterParamDuplex.ONE_SIDE, PDLConvHeader.E_DUPLEX.eDUPLEX_OFF);
            put(PrinterParamDuplex.TOP_TO_TOP, PDLConvHeader.E_DUPLEX.eDUPLEX_ON);
            put(PrinterParamDuplex.TOP_TO_BOTTOM, PDLConvHeader.E_DUPLEX.eDUPLEX_ON);
        }
    };
    /**
     * For RPCS and RPCSR, binding ignores orientation: TOP_TO_BOTTOM binds on the top and the
     * other modes bind on the left.
     */
    private final EnumMap<PrinterParamDuplex, PDLConvHeader.E_BINDING> mPDLLibParamBindingForRPCS = new EnumMap<PrinterParamDuplex, PDLConvHeader.E_BINDING>(PrinterParamDuplex.class) {
        {
            put(PrinterParamDuplex.ONE_SIDE, PDLConvHeader.E_BINDING.eLEFT);
            put(PrinterParamDuplex.TOP_TO_TOP, PDLConvHeader.E_BINDING.eLEFT);
            put(PrinterParamDuplex.TOP_TO_BOTTOM, PDLConvHeader.E_BINDING.eTOP);
        }
    };
    /**
     * Portrait table for PDF, PCL6 and DDST; TOP_TO_BOTTOM flips on the short edge and the other
     * modes use the long edge.
     */
    private final EnumMap<PrinterParamDuplex, PDLConvHeader.E_BINDING> mPDLLibParamBindingForPCLPort = new EnumMap<PrinterParamDuplex, PDLConvHeader.E_BINDING>(PrinterParamDuplex.class) {
        {
            put(PrinterParamDuplex.ONE_SIDE, PDLConvHeader.E_BINDING.eLONGEDGE);
            put(PrinterParamDuplex.TOP_TO_TOP, PDLConvHeader.E_BINDING.eLONGEDGE);
            put(PrinterParamDuplex.TOP_TO_BOTTOM, PDLConvHeader.E_BINDING.eSHORTEDGE);
        }
    };
    /**
     * Landscape swaps the edges of the portrait table, so a landscape TOP_TO_BOTTOM job binds on
     * the long edge.
     */
    private final EnumMap<PrinterParamDuplex, PDLConvHeader.E_BINDING> mPDLLibParamBindingForPCLLand = new EnumMap<PrinterParamDuplex, PDLConvHeader.E_BINDING>(PrinterParamDuplex.class) {
        {
            put(PrinterParamDuplex.ONE_SIDE, PDLConvHeader.E_BINDING.eSHORTEDGE);
            put(PrinterParamDuplex.TOP_TO_TOP, PDLConvHeader.E_BINDING.eSHORTEDGE);
            put(PrinterParamDuplex.TOP_TO_BOTTOM, PDLConvHeader.E_BINDING.eLONGEDGE);
        }
    };
    /**
     * Gives only the page count per sheet; the layout direction of the same combine value comes
     * from mPDLLibParamNupPageOrder.
     */
    private final EnumMap<PrinterParamCombine, PDLConvHeader.E_NUP> mPDLLibParamNup = new EnumMap<PrinterParamCombine, PDLConvHeader.E_NUP>(PrinterParamCombine.class) {
        {
            put(PrinterParamCombine.NONE, PDLConvHeader.E_NUP.e1PAGEPERSHEET);
            put(PrinterParamCombine._2_IN_1_HORIZONTAL_LEFT, PDLConvHeader.E_NUP.e2PAGEPERSHEET);
            put(PrinterParamCombine._2_IN_1_HORIZONTAL_RIGHT, PDLConvHeader.E_NUP.e2PAGEPERSHEET);
            put(PrinterParamCombine._4_IN_1_HORIZONTAL_LEFT_TOP, PDLConvHeader.E_NUP.e4PAGEPERSHEET);
            put(PrinterParamCombine._4_IN_1_HORIZONTAL_RIGHT_TOP, PDLConvHeader.E_NUP.e4PAGEPERSHEET);
            put(PrinterParamCombine._4_IN_1_VERTICAL_LEFT_TOP, PDLConvHeader.E_NUP.e4PAGEPERSHEET);
            put(PrinterParamCombine._4_IN_1_VERTICAL_RIGHT_TOP, PDLConvHeader.E_NUP.e4PAGEPERSHEET);
        }
    };
    /**
     * Gives the fill order for each combine value; for example, _4_IN_1_VERTICAL_RIGHT_TOP fills
     * down, then leftwards.
     */
    private final EnumMap<PrinterParamCombine, PDLConvHeader.E_NUPPAGEORDER> mPDLLibParamNupPageOrder = new EnumMap<PrinterParamCombine, PDLConvHeader.E_NUPPAGEORDER>(PrinterParamCombine.class) {
        {
            put(PrinterParamCombine.NONE, PDLConvHeader.E_NUPPAGEORDER.eRIGHTTHENDOWN);
            put(PrinterParamCombine._2_IN_1_HORIZONTAL_LEFT, PDLConvHeader.E_NUPPAGEORDER.eRIGHTTHENDOWN);
            put(PrinterParamCombine._2_IN_1_HORIZONTAL_RIGHT, PDLConvHeader.E_NUPPAGEORDER.eLEFTTHENDOWN);
            put(PrinterParamCombine._4_IN_1_HORIZONTAL_LEFT_TOP, PDLConvHeader.E_NUPPAGEORDER.eRIGHTTHENDOWN);
            put(PrinterParamCombine._4_IN_1_HORIZONTAL_RIGHT_TOP, PDLConvHeader.E_NUPPAGEORDER.eLEFTTHENDOWN);
            put(PrinterParamCombine._4_IN_1_VERTICAL_LEFT_TOP, PDLConvHeader.E_NUPPAGEORDER.eDOWNTHENRIGHT);
            put(PrinterParamCombine._4_IN_1_VERTICAL_RIGHT_TOP, PDLConvHeader.E_NUPPAGEORDER.eDOWNTHENLEFT);
        }
    };
    private final EnumMap<PrinterParamMediaType, PDLConvHeader.E_MEDIATYPE> mPDLLibParamMediaType = new EnumMap<PrinterParamMediaType, PDLConvHeader.E_MEDIATYPE>(PrinterParamMediaType.class) {
        {
            put(PrinterParamMediaType.PRINTER_DEFAULT, PDLConvHeader.E_MEDIATYPE.ePRINTERDEFAULT);
            put(PrinterParamMediaType.PLAIN, PDLConvHeader.E_MEDIATYPE.ePLAIN);
            put(PrinterParamMediaType.PLAIN_OR_RECYCLED, PDLConvHeader.E_MEDIATYPE.ePLAINORRECYCLED);
            put(PrinterParamMediaType.RECYCLED, PDLConvHeader.E_MEDIATYPE.eRECYCLED);
            put(PrinterParamMediaType.COATED, PDLConvHeader.E_MEDIATYPE.eCOATED);
        }
    };
    /**
     * Built in create because the BYPASS entry depends on mPurchase.
     */
    private EnumMap<PrinterParamTray, PDLConvHeader.E_TRAY> mPDLLibParamPaperTray;
    private final EnumMap<PrinterParamStaple, PDLConvHeader.E_STAPLE> mPDLLibParamStaple = new EnumMap<PrinterParamStaple, PDLConvHeader.E_STAPLE>(PrinterParamStaple.class) {
        {
            put(PrinterParamStaple.NONE, PDLConvHeader.E_STAPLE.eSTAPLE_NONE);
            put(PrinterParamStaple.LEFT_TOP, PDLConvHeader.E_STAPLE.eSTAPLE_LEFTTOP);
            put(PrinterParamStaple.RIGHT_TOP, PDLConvHeader.E_STAPLE.eSTAPLE_RIGHTTOP);
            put(PrinterParamStaple.TOP2, PDLConvHeader.E_STAPLE.eSTAPLE_TOP2);
            put(PrinterParamStaple.LEFT2, PDLConvHeader.E_STAPLE.eSTAPLE_LEFT2);
            put(PrinterParamStaple.RIGHT2, PDLConvHeader.E_STAPLE.eSTAPLE_RIGHT2);
        }
    };
    private final EnumMap<PrinterParamOrientation, PDLConvHeader.E_ORIENTATION> mPDLLibParamOrientation = new EnumMap<PrinterParamOrientation, PDLConvHeader.E_ORIENTATION>(PrinterParamOrientation.class) {
        {
            put(PrinterParamOrientation.PORTRAIT, PDLConvHeader.E_ORIENTATION.ePORTRAIT);
            put(PrinterParamOrientation.LANDSCAPE, PDLConvHeader.E_ORIENTATION.eLANDSCAPE);
        }
    };
    /**
     * Only this map has ORIGINAL_SIZE; for that size paperSizeOem returns null, and
     * paperSizeString returns null because encoding passes null through.
     */
    private final EnumMap<PrinterParamPaperSize, PDLConvHeader.E_PAPERSIZE> mPDLLibParamPaperSize = new EnumMap<PrinterParamPaperSize, PDLConvHeader.E_PAPERSIZE>(PrinterParamPaperSize.class) {
        {
            put(PrinterParamPaperSize.A4, PDLConvHeader.E_PAPERSIZE.eA4);
            put(PrinterParamPaperSize.A5, PDLConvHeader.E_PAPERSIZE.eA5);
            put(PrinterParamPaperSize.A3, PDLConvHeader.E_PAPERSIZE.eA3);
            put(PrinterParamPaperSize.B4, PDLConvHeader.E_PAPERSIZE.eB4);
            put(PrinterParamPaperSize.B5, PDLConvHeader.E_PAPERSIZE.eB5);
            put(PrinterParamPaperSize.HALF_LETTER, PDLConvHeader.E_PAPERSIZE.eHALFLETTER);
            put(PrinterParamPaperSize.LETTER, PDLConvHeader.E_PAPERSIZE.eLETTER);
            put(PrinterParamPaperSize.DOUBLE_LETTER, PDLConvHeader.E_PAPERSIZE.eDOUBLELETTER);
            put(PrinterParamPaperSize.LEGAL, PDLConvHeader.E_PAPERSIZE.eLEGAL);
            put(PrinterParamPaperSize.J_POSTCARD, PDLConvHeader.E_PAPERSIZE.eJPOSTCARD);
            put(PrinterParamPaperSize.ORIGINAL_SIZE, PDLConvHeader.E_PAPERSIZE.eORIGINAL_SIZE);
        }
    };
    private final EnumMap<PrinterParamPaperSize, PDLConvHeader.E_PAPERSIZEOEM> mPDLLibParamPaperSizeOem = new EnumMap<PrinterParamPaperSize, PDLConvHeader.E_PAPERSIZEOEM>(PrinterParamPaperSize.class) {
        {
            put(PrinterParamPaperSize.A4, PDLConvHeader.E_PAPERSIZEOEM.eA4OEM);
            put(PrinterParamPaperSize.A5, PDLConvHeader.E_PAPERSIZEOEM.eA5OEM);
            put(PrinterParamPaperSize.A3, PDLConvHeader.E_PAPERSIZEOEM.eA3OEM);
            put(PrinterParamPaperSize.B4, PDLConvHeader.E_PAPERSIZEOEM.eB4OEM);
            put(PrinterParamPaperSize.B5, PDLConvHeader.E_PAPERSIZEOEM.eB5OEM);
            put(PrinterParamPaperSize.HALF_LETTER, PDLConvHeader.E_PAPERSIZEOEM.eHALFLETTEROEM);
            put(PrinterParamPaperSize.LETTER, PDLConvHeader.E_PAPERSIZEOEM.eLETTEROEM);
            put(PrinterParamPaperSize.DOUBLE_LETTER, PDLConvHeader.E_PAPERSIZEOEM.eDOUBLELETTEROEM);
            put(PrinterParamPaperSize.LEGAL, PDLConvHeader.E_PAPERSIZEOEM.eLEGALOEM);
            put(PrinterParamPaperSize.J_POSTCARD, PDLConvHeader.E_PAPERSIZEOEM.eJPOSTCARDOEM);
        }
    };
    /**
     * Short size names sent as text by paperSizeString.
     */
    private final EnumMap<PrinterParamPaperSize, String> mPDLLibParamPaperSizeString = new EnumMap<PrinterParamPaperSize, String>(PrinterParamPaperSize.class) {
        {
            put(PrinterParamPaperSize.A4, "A4");
            put(PrinterParamPaperSize.A5, "A5");
            put(PrinterParamPaperSize.A3, "A3");
            put(PrinterParamPaperSize.B4, "JISB4");
            put(PrinterParamPaperSize.B5, "JISB5");
            put(PrinterParamPaperSize.HALF_LETTER, "HLT");
            put(PrinterParamPaperSize.LETTER, "LETTER");
            put(PrinterParamPaperSize.DOUBLE_LETTER, "DLT");
            put(PrinterParamPaperSize.LEGAL, "LEGAL");
            put(PrinterParamPaperSize.J_POSTCARD, "JPOST");
        }
    };

    /**
     * Case-insensitive substring match against the listed model names; a null name never matches.
     * Locale.ROOT keeps lowercasing independent of the device language.
     */
    private boolean usePCL6(String modelName) {
        if(modelName == null) {
            return false;
        }
        for (String pcl6 : PurchasedModelUtilArrays.mUsePcl6ModelList) {
            if (modelName.toLowerCase(Locale.ROOT).contains(pcl6.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the PDL by a fixed priority order. A PDF file goes out as PDF only when the printer
     * lists PDF. Otherwise: RPCS on a Japanese-language device, then RPCSR, then PCL6, then PCL6
     * again for a listed model name even when PCL6 is not in the list, then DDST, then RPCS in any
     * language. For example, a list of RPCS and PCL6 gives PCL6 on an English device and RPCS on a
     * Japanese one. Reads mPrinterParams and mContext, so create must assign them before calling
     * this.
     */
    @Nullable
    private ExtendedInfo.PDLType usingPDL(List<ExtendedInfo.PDLType> pdlList, String modelName) {
        if(pdlList == null || pdlList.size() == 0) {
            return null;
        }

        if(mPrinterParams.getFileType().equals(PrinterParamFileType.PDF) && pdlList.contains(ExtendedInfo.PDLType.PDF)) {
            return ExtendedInfo.PDLType.PDF;
        }
        if(pdlList.contains(ExtendedInfo.PDLType.RPCS) && LocaleUtil.isLanguageJapanese(mContext)) {
            return ExtendedInfo.PDLType.RPCS;
        }
        if(pdlList.contains(ExtendedInfo.PDLType.RPCSR)) {
            return ExtendedInfo.PDLType.RPCSR;
        }
        if(pdlList.contains(ExtendedInfo.PDLType.PCL6)) {
            return ExtendedInfo.PDLType.PCL6;
        }
        if(usePCL6(modelName)) {
            return ExtendedInfo.PDLType.PCL6;
        }
        if(pdlList.contains(ExtendedInfo.PDLType.DDST)) {
            return ExtendedInfo.PDLType.DDST;
        }
        if(pdlList.contains(ExtendedInfo.PDLType.RPCS)) {
            return ExtendedInfo.PDLType.RPCS;
        }
        return null;
    }

    /**
     * The USB variant takes the PDL list from UsbDeviceInfo itself and only the model name from
     * its extended info.
     */
    PDLLibParams(Context context, UsbDeviceInfo deviceInfo, PrinterParams printerParams, AuthParams authParams) {
        create(context, deviceInfo.getPdlList(), deviceInfo.getExtendedInfo().getModelName(), printerParams, authParams);
    }

    /**
     * When the device has no extended info, the list and model name stay null, so usingPDL returns
     * null and mPdl stays null.
     */
    PDLLibParams(Context context, DeviceInfo deviceInfo, PrinterParams printerParams, AuthParams authParams) {
        ExtendedInfo extendedInfo = deviceInfo.getExtendedInfo();
        List<ExtendedInfo.PDLType> pdlList = null;
        String modelName = null;
        if(extendedInfo != null) {
            pdlList = extendedInfo.getSupportedPDLTypeList();
            modelName = extendedInfo.getModelName();
        }
        create(context, pdlList, modelName, printerParams, authParams);
    }

    /**
     * The order of steps matters: mPrinterParams and mContext must be set before usingPDL, mPdl
     * and mModelName before getPurchasedModelSpec, and mPurchase before the three maps whose
     * initializers query it.
     */
    void create(Context context, List<ExtendedInfo.PDLType> pdlList, String modelName, PrinterParams printerParams, AuthParams authParams) {
        mContext = context;
        mPdlList = pdlList;
        mModelName = modelName;
        mPrinterParams = printerParams;
        // A null authParams is replaced with a no-auth instance, so the auth getters can call
        // mAuthParams without null checks.
        mAuthParams = authParams != null ? authParams : AuthParams.createWithoutAuth();
        mApplicationEncoding = LocaleUtil.applicationEncoding(context);
        mOSInfo = new OSInfo(context);
        ExtendedInfo.PDLType pdlType = usingPDL(pdlList, modelName);
        mPdl = mPDLLibParamPdl.get(pdlType);
        mJobName = printerParams.getJobName();
        mPDFPassword = null;
        mProductId = 0;
        mPurchase = getPurchasedModelSpec();
        // Anonymous subclass with an instance initializer; its put calls run during construction
        // and read mPurchase at that moment.
        mPDLLibParamColor = new EnumMap<PrinterParamColor, PDLConvHeader.E_COLOR>(PrinterParamColor.class) {
            {
                put(PrinterParamColor.COLOR, PDLConvHeader.E_COLOR.eCOLOR);
                put(PrinterParamColor.MONO, mPurchase.useOemMonochromeMode() ? PDLConvHeader.E_COLOR.eMONOOEM : PDLConvHeader.E_COLOR.eMONO);
            }
        };
        mPDLLibParamJobType = new EnumMap<PrinterParamJobType, PDLConvHeader.E_JOBTYPE>(PrinterParamJobType.class) {
            {
                put(PrinterParamJobType.NORMAL_PRINT, PDLConvHeader.E_JOBTYPE.eNORMALPRINT);
                put(PrinterParamJobType.LOCKED_PRINT, mPurchase.useOemLockedPrint() ? PDLConvHeader.E_JOBTYPE.eLOCKEDPRINTOEM : PDLConvHeader.E_JOBTYPE.eLOCKEDPRINT);
            }
        };
        mPDLLibParamPaperTray = new EnumMap<PrinterParamTray, PDLConvHeader.E_TRAY>(PrinterParamTray.class) {
            {
                put(PrinterParamTray.ALL, PDLConvHeader.E_TRAY.eALL);
                put(PrinterParamTray.TRAY1, PDLConvHeader.E_TRAY.eTRAY1);
                put(PrinterParamTray.TRAY2, PDLConvHeader.E_TRAY.eTRAY2);
                put(PrinterParamTray.BYPASS, mPurchase.useTrayFrontBypass() ? PDLConvHeader.E_TRAY.eFRONTBYPASS : PDLConvHeader.E_TRAY.eBYPASS);
            }
        };
    }

    void setPageParams() {
        // do nothing
    }

    PDLConvHeader.E_PDL pdl() {
        return mPdl;
    }

    /**
     * Creates the private folder, fills its dither and colorprofile subfolders from assets, and
     * returns the folder path as bytes. Each call repeats the copy, but copy skips files that
     * already exist.
     */
    final byte[] privateDir() {
        String dirPath = FileUtil.getFilesDirPath(mContext) + PRIVATE_FOLDER;
        FileUtil.create(dirPath);
        createRpcsrFiles(ASSETS_DITHER_FOLDER, FileUtil.getFilesDirPath(mContext) + DITHER_FOLDER);
        createRpcsrFiles(ASSETS_COLORPROFILE_FOLDER, FileUtil.getFilesDirPath(mContext) + COLORPROFILE_FOLDER);
        return encoding(dirPath, mApplicationEncoding);
    }

    /**
     * Creates the target folder if it is missing, then copies each file listed in the asset
     * folder. An IOException from listing or opening an asset is logged, and the remaining files
     * of that folder are not copied.
     */
    private void createRpcsrFiles(String fromFolder, String saveFolder){
        try {
            File directory = new File(saveFolder);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            AssetManager assetManager = mContext.getResources().getAssets();
            String[] fileList = assetManager.list(fromFolder);

            for (String fileName : fileList) {
                InputStream inputStream = assetManager.open(fromFolder + "/" + fileName);
                File outputFile = new File(saveFolder, fileName);
                copy(inputStream, outputFile);
            }
        } catch (IOException e) {
            RMLogger.w("createRpcsrFiles", "catch IOException", e);
        }
    }

    /**
     * An existing output file is left untouched and never refreshed from the asset. Otherwise the
     * stream is copied in BUFFERED_SIZE chunks; failures are logged, and both streams are closed
     * in finally.
     */
    private void copy(InputStream inputStream, File outputFile) {
        if (outputFile.exists()) {
            return;
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[BUFFERED_SIZE];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            RMLogger.w("copy", "catch FileNotFoundException", e);
        } catch (IOException e) {
            RMLogger.w("copy", "catch IOException", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    RMLogger.w("copy", "catch IOException", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    RMLogger.w("copy", "catch IOException", e);
                }
            }
        }
    }

    /**
     * Creates the working folder under the app files directory if needed and returns its path as
     * bytes.
     */
    final byte[] workingDir() {
        String dirPath = FileUtil.getFilesDirPath(mContext) + "/working";
        FileUtil.create(dirPath);
        return encoding(dirPath, mApplicationEncoding);
    }

    /**
     * Returns null when the model name is null, unlike jobName, which falls back to an empty
     * string.
     */
    final byte[] modelName() {
        return encoding(mModelName, mApplicationEncoding);
    }

    final byte[] jobName() {
        String jobName = mJobName != null ? mJobName : EMPTY_STRING;
        return encoding(jobName, mApplicationEncoding);
    }

    final byte[] trackid() {
        return encoding(EMPTY_STRING, mApplicationEncoding);
    }

    /**
     * Authentication is on only for basic auth; user-code mode reports eAUTH_OFF.
     */
    PDLConvHeader.E_AUTHENTICATION authentication() {
        return mAuthParams.isBasicAuth() ? PDLConvHeader.E_AUTHENTICATION.eAUTH_ON : PDLConvHeader.E_AUTHENTICATION.eAUTH_OFF;
    }

    int authEncryptMethod() {
        return 0;
    }

    int authEncryptSetting() {
        return 2;
    }

    final byte[] authEncryptKey() {
        return null;
    }

    /**
     * With basic auth off, an empty name is encoded instead of null.
     */
    final byte[] authUserName() {
        String userName = mAuthParams.isBasicAuth() ? mAuthParams.getUserName() : EMPTY_STRING;
        return encoding(userName, mApplicationEncoding);
    }

    /**
     * Returns null without basic auth. Otherwise the password is encrypted by the native library
     * together with the user name, and line breaks in the result are removed before encoding.
     */
    final byte[] authPassword() {
        if (!mAuthParams.isBasicAuth()) {
            return null;
        }
        String passwordEncrypted = PDLConvJNI.encryptPassword(mAuthParams.getPassword(), mAuthParams.getUserName(), "");
        passwordEncrypted = passwordEncrypted.replaceAll("\n","");
        return encoding(passwordEncrypted, mApplicationEncoding);
    }

    PDLConvHeader.E_CHARSET authUserNameCharset() {
        return PDLConvHeader.E_CHARSET.eCHAR_CODE_EUSTD;
    }

    PDLConvHeader.E_CHARSET authPasswordCharset() {
        return PDLConvHeader.E_CHARSET.eCHAR_CODE_EUSTD;
    }

    /**
     * Mutually exclusive with authUserName: the user code is sent only when basic auth is off, and
     * it is empty when basic auth is on.
     */
    final byte[] userCode() {
        String userCode = mAuthParams.isBasicAuth() ? EMPTY_STRING : mAuthParams.getUserCode();
        return encoding(userCode, mApplicationEncoding);
    }

    /**
     * The code type follows the purchased-model spec, so it is fixed once create has run.
     */
    PDLConvHeader.E_USERCODETYPE userCodeType() {
        return mPurchase.useOemUserCode() ? PDLConvHeader.E_USERCODETYPE.eUSERCODEOEM : PDLConvHeader.E_USERCODETYPE.eUSERCODE;
    }

    PDLConvHeader.E_JOBTYPE jobType() {
        return mPDLLibParamJobType.get(mPrinterParams.getJobType());
    }

    final byte[] userId() {
        return encoding(mPrinterParams.getUserId(), mApplicationEncoding);
    }

    /**
     * Normal print sends no password; every other job type, including a null lookup result, sends
     * the encoded PrinterParams password.
     */
    final byte[] jobPassword() {
        PDLConvHeader.E_JOBTYPE jobType = jobType();
        if (jobType == PDLConvHeader.E_JOBTYPE.eNORMALPRINT) {
            return null;
        }
        return encoding(mPrinterParams.getPassword(), mApplicationEncoding);
    }

    PDLConvHeader.E_COLOR color() {
        return mPDLLibParamColor.get(mPrinterParams.getColor());
    }

    PDLConvHeader.E_DUPLEX duplex() {
        return mPDLLibParamDuplex.get(mPrinterParams.getDuplex());
    }

    /**
     * Starts from eLEFT, which is returned when mPdl matches no case. For example, PCL6 in
     * landscape with TOP_TO_BOTTOM gives eLONGEDGE, while RPCS with the same inputs gives eTOP.
     */
    PDLConvHeader.E_BINDING binding(boolean isPortrait) {
        PDLConvHeader.E_BINDING bindingLibParams = PDLConvHeader.E_BINDING.eLEFT;
        switch (mPdl) {
            case eRPCS:
            case eRPCSR:
                bindingLibParams = mPDLLibParamBindingForRPCS.get(mPrinterParams.getDuplex());
                break;
            case ePDF:
            case ePCL6:
            case eDDST:
                bindingLibParams = isPortrait
                        ? mPDLLibParamBindingForPCLPort.get(mPrinterParams.getDuplex())
                        : mPDLLibParamBindingForPCLLand.get(mPrinterParams.getDuplex());
                break;
            default:
                break;
        }
        return bindingLibParams;
    }

    PDLConvHeader.E_NUP nup() {
        return mPDLLibParamNup.get(mPrinterParams.getCombine());
    }

    PDLConvHeader.E_NUPPAGEORDER nupOrder() {
        return mPDLLibParamNupPageOrder.get(mPrinterParams.getCombine());
    }

    PDLConvHeader.E_MEDIATYPE mediaType() {
        return mPDLLibParamMediaType.get(mPrinterParams.getMediaType());
    }

    PDLConvHeader.E_TRAY tray() {
        return mPDLLibParamPaperTray.get(mPrinterParams.getTray());
    }

    PDLConvHeader.E_STAPLE staple() {
        return mPDLLibParamStaple.get(mPrinterParams.getStaple());
    }

    /**
     * Builds a "start-end" range from the page numbers; a start of 1 and an end of 5 give "1-5".
     */
    final byte[] printPages() {
        String startPage = String.valueOf(mPrinterParams.getStartPage());
        String endPage = String.valueOf(mPrinterParams.getEndPage());
        String printPages = new StringBuilder(startPage).append("-").append(endPage).toString();
        return encoding(printPages, mApplicationEncoding);
    }

    /**
     * True only for RPCS, PDF and PCL6 when the spec does not use the job page count; RPCSR and
     * DDST always report false.
     */
    boolean isAvailableCopies() {
        boolean available = false;
        switch (mPdl) {
            case eRPCS:
            case ePDF:
            case ePCL6:
                available = !mPurchase.useJobPageCount();
                break;
            case eRPCSR:
            case eDDST:
            default:
                break;
        }
        return available;
    }

    /**
     * Always 1; the real copy count travels through qty when isAvailableCopies is true.
     */
    int copies() {
        return 1;
    }

    int resolution() {
        return RESOLUTION_600;
    }

    int bandSize() {
        return BAND_SIZE;
    }

    /**
     * Paired with qty on the same condition. With 3 files and quantity 2 on DDST, this gives 3 and
     * qty gives 1; on PCL6 without the job page count, this gives 0 and qty gives 2.
     */
    int jobPageCount(ArrayList<String> filePathList) {
        return isAvailableCopies() ? 0 : filePathList.size();
    }

    int qty() {
        return isAvailableCopies() ? mPrinterParams.getQuantity() : 1;
    }

    PDLConvHeader.E_IMAGEBANDING imageBanding() {
        return mPurchase.useImageBanding() ? PDLConvHeader.E_IMAGEBANDING.eIMAGEBANDING_ON : PDLConvHeader.E_IMAGEBANDING.eIMAGEBANDING_OFF;
    }

    /**
     * Shift-JIS for a Japanese-language device, otherwise the standard European code.
     */
    PDLConvHeader.E_CHARSET hostCharset2() {
        return LocaleUtil.isLanguageJapanese(mContext) ? PDLConvHeader.E_CHARSET.eCHAR_CODE_SJIS : PDLConvHeader.E_CHARSET.eCHAR_CODE_EUSTD;
    }

    /**
     * Sends the device model as the host name unless the spec disables it, in which case it
     * returns null.
     */
    final byte[] hostName() {
        return mPurchase.disableHostname() ? null : encoding(mOSInfo.getModel(), mApplicationEncoding);
    }

    /**
     * Falls back to the device model when the user name is empty, or when any character takes more
     * than one byte in the platform default charset (UTF-8 on Android); for example, a 3-character
     * name that encodes to 5 bytes.
     */
    final byte[] hostLoginName() {
        String userName = mOSInfo.getUserName();
        if (TextUtils.isEmpty(userName) || userName.length() != userName.getBytes().length) {
            userName = mOSInfo.getModel();
        }
        return encoding(userName, mApplicationEncoding);
    }

    /**
     * Reports the printer model name, the same bytes as modelName.
     */
    final byte[] hostPrinterName() {
        return modelName();
    }

    PDLConvHeader.E_ORIENTATION orientation() {
        return mPDLLibParamOrientation.get(mPrinterParams.getOrientation());
    }

    /**
     * Ignores the PrinterParams orientation and uses only the caller's flag.
     */
    PDLConvHeader.E_ORIENTATION orientation(boolean isPortrait) {
        return isPortrait ? PDLConvHeader.E_ORIENTATION.ePORTRAIT : PDLConvHeader.E_ORIENTATION.eLANDSCAPE;
    }

    PDLConvHeader.E_PAPERSIZE paperSize() {
        return mPDLLibParamPaperSize.get(mPrinterParams.getPaperSize());
    }

    /**
     * Returns null for ORIGINAL_SIZE, which has no entry in the OEM table.
     */
    PDLConvHeader.E_PAPERSIZEOEM paperSizeOem() {
        return mPDLLibParamPaperSizeOem.get(mPrinterParams.getPaperSize());
    }

    final byte[] paperSizeString() {
        return encoding(mPDLLibParamPaperSizeString.get(mPrinterParams.getPaperSize()), mApplicationEncoding);
    }

    PDLConvHeader.E_PAPERSIZETYPE paperSizeType() {
        return mPurchase.usingPaperSizeType();
    }

    PDLConvHeader.E_DITHER dither() {
        return PDLConvHeader.E_DITHER.ePHOTO;
    }

    PDLConvHeader.E_COLORPROFILE colorProfile() {
        return PDLConvHeader.E_COLORPROFILE.eTONE;
    }

    /**
     * colorProfileOem and colorProfileType use the same spec flag, so the profile type always
     * matches the chosen profile.
     */
    PDLConvHeader.E_COLORPROFILEOEM colorProfileOem() {
        return mPurchase.useOemColorMatching() ? PDLConvHeader.E_COLORPROFILEOEM.eSCREENMATCHOEM : PDLConvHeader.E_COLORPROFILEOEM.eNOTREATMENTOEM;
    }

    PDLConvHeader.E_COLORPROFILETYPE colorProfileType() {
        return mPurchase.useOemColorMatching() ? PDLConvHeader.E_COLORPROFILETYPE.eCOLORPROFILEOEM : PDLConvHeader.E_COLORPROFILETYPE.eCOLORPROFILE;
    }

    /**
     * Null until setPDFPassword supplies a value.
     */
    final byte[] pdfPassword() {
        if (mPDFPassword == null) {
            return null;
        }
        return encoding(mPDFPassword, mApplicationEncoding);
    }

    /**
     * The OEM control type is used only when the job goes out as PCL6 and the model name is
     * recognized as an OEM printer.
     */
    PDLConvHeader.E_CTL_TYPE ctlType() {
        if (mPdl == PDLConvHeader.E_PDL.ePCL6 && PurchasedModelUtil.isOemPrinter(mModelName)) {
            return PDLConvHeader.E_CTL_TYPE.eCtlType_OEM;
        }
        return PDLConvHeader.E_CTL_TYPE.eCtlType_Ricoh;
    }

    long productId() {
        return mProductId;
    }

    /**
     * Truncation counts UTF-16 chars, not encoded bytes. A null or empty name is stored unchanged,
     * and jobName later encodes null as an empty string.
     */
    void setJobName(String jobName) {
        if (!TextUtils.isEmpty(jobName) && jobName.length() > JOB_NAME_MAX_LENGTH) {
            this.mJobName = jobName.substring(0, JOB_NAME_MAX_LENGTH);
        } else {
            this.mJobName = jobName;
        }
    }

    void setPDFPassword(String password) {
        this.mPDFPassword = password;
    }

    void setProductId(long productId) {
        this.mProductId = productId;
    }

    /**
     * Null in gives null out; otherwise the string's bytes in the given charset are returned.
     */
    private byte[] encoding(String value, Charset charset) {
        if (value == null) {
            return null;
        }

        ByteBuffer bbuf = ByteBuffer.wrap(value.getBytes(charset));
        return (bbuf != null) ? bbuf.array() : null;
    }

    /**
     * An OEM model type is looked up only for a non-empty model name when the PDL is PCL6; in
     * every other case the spec is built from null.
     */
    private PurchasedModelSpec getPurchasedModelSpec() {
        String modelName = mModelName;
        PurchasedModelUtil.OemPrinterModel oemPrinterModel = null;
        if (!TextUtils.isEmpty(modelName) && mPdl == PDLConvHeader.E_PDL.ePCL6) {
            oemPrinterModel = PurchasedModelUtil.getOemType(modelName);
        }
        return new PurchasedModelSpec(oemPrinterModel);
    }
}
