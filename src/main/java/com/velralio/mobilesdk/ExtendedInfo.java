package com.velralio.mobilesdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * ExtendedInfo is data class for device information.
 */
class ExtendedInfo {
    private String mModelName;
    private String mURL;
    private List<PDLType> mSupportedPDLTypeList;
    private List<Integer> mServerPortList;

    /**
     * Gets supported page description languages
     * @return supported page description languages
     */
    List<PDLType> getSupportedPDLTypeList() {
        // A null list gives a new empty list, and a stored list is copied, so callers can change
        // the result without touching this object.
        if (mSupportedPDLTypeList == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(mSupportedPDLTypeList);
    }

    /**
     * Sets supported page description languages
     * @param pdlTypeList supported page description languages
     */
    void setSupportedPDLTypeList(List<PDLType> pdlTypeList) {
        // Stored as given, without a copy.
        mSupportedPDLTypeList = pdlTypeList;
    }

    /**
     * Gets ports that are opened in current device
     * @return opened ports
     */
    List<Integer> getServerPortList() {
        // Unlike getSupportedPDLTypeList, this returns the stored list itself and can return null.
        return mServerPortList;
    }

    /**
     * Sets ports that are opened in current device
     * @param serverPortList ports that are opened in current device
     */
    void setServerPortList(List<Integer> serverPortList) {
        mServerPortList = serverPortList;
    }

    /**
     * Gets device model name
     * @return device model name
     */
    String getModelName() {
        return mModelName;
    }

    /**
     * Sets device model name
     * @param modelName device model name
     */
    void setModelName(String modelName) {
        mModelName = modelName;
    }

    /**
     * Gets device URL
     * @return device URL
     */
    String getURL() {
        return mURL;
    }

    /**
     * Sets device URL
     * @param url device URL
     */
    void setURL(String url) {
        mURL = url;
    }

    @Nonnull
    @Override
    public String toString() {
        // Null fields are left out. HashMap gives no fixed key order in the output.
        Map<String, Object> info = new HashMap<>();
        if (mSupportedPDLTypeList != null) {
            info.put("pdllist", mSupportedPDLTypeList.toString());
        }
        if (mServerPortList != null) {
            info.put("serverportlist", mServerPortList.toString());
        }
        if (mModelName != null) {
            info.put("modelname", mModelName);
        }
        if (mURL != null) {
            // The URL goes through RMLogger.maskString; the other fields go in as they are.
            info.put("url", RMLogger.maskString(mURL));
        }
        return info.toString();
    }

    enum PDLType {
        PDF, RPCS, PCL6, RPCSR, DDST;
        /**
         * Maps by declaration position, so reordering the constants changes the mapping. Returns
         * null for values outside 0..4.
         */
        static PDLType ordinalOf(long ordinal) {
            for (PDLType pdlType : PDLType.values()) {
                if (pdlType.ordinal() == ordinal) {
                    return pdlType;
                }
            }
            return null;
        }
    }
}
