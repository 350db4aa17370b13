package com.velralio.mdm.mobile.slnx.model;

/**
 * This class represents one of the Printers, that we got from the SLNX <br>
 * The information, that we store here is done according to the SLNX Server <br>
 * Information about {@link Printer}
 */
public class Printer {
    /**
     * Every field stays null until its setter is called; the no-arg constructor sets nothing.
     */
    private String mName;
    private String mIpv4Address;
    private String mIpv6Address;
    private String mDevAddress;
    private String mDescription;

    public Printer() {
    }

    /**
     * Get the name of the Printer
     * @return the name of the Printer
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Set the name of the printer
     * @param name Name to set for the printer
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Get the ip of the printer
     * @return ip of the printer
     */
    public String getIpv4Address() {
        return this.mIpv4Address;
    }

    /**
     * Set the ip adress of the Printer
     * @param ipaddress Ip adress of the printer
     */
    public void setIpv4Address(String ipaddress) {
        this.mIpv4Address = ipaddress;
    }

    /**
     * Get the ipv6 of the printer
     * @return ipv6 of the printer
     */
    public String getIpv6Address() {
        return this.mIpv6Address;
    }

    /**
     * Set the ipv6 adress of the Printer
     * @param ipaddress Ipv6 adress of the printer
     */
    public void setIpv6Address(String ipaddress) {
        this.mIpv6Address = ipaddress;
    }

    /**
     * Get the dev address of the printer
     * @return the dev address
     */
    public String getDevAddress() {
        return this.mDevAddress;
    }

    /**
     * Set the dev address
     * @param devAddress dev address to set
     */
    public void setDevAddress(String devAddress) {
        this.mDevAddress = devAddress;
    }

    /**
     * Get the description of the printer
     * @return the description
     */
    public String getDescription() {
        return this.mDescription;
    }

    /**
     * Set the description for the printer
     * @param description description to set
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * This function creates a String with the name and the ip of the printer <br>
     * Suggestion: If you don't need the name and the ip of the printer together
     * to show on the screen, then you can skip this function
     * @return printer information about its inner data
     */
    public String getPrinterNameWithIP(){
        // If the name was never set, string concatenation turns it into "null ( ... )" when an
        // address exists.
        String text = this.getName();
        if( getIpv4Address() != null && !getIpv4Address().isEmpty()){
            text += " ( " + this.getIpv4Address() + " )";
        } else if(getIpv6Address() != null && !getIpv6Address().isEmpty()) {
            text += " ( " + this.getIpv6Address() + " )";
        }
        // With neither address set, the name comes back unchanged, and may be null.
        return text;
    }
}
