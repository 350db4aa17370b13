/*
 * Holds one print job's fields for display and selection. Every field is a plain property whose
 * getter and setter store and return the value unchanged, with no validation and no derived
 * values.
 */
package com.velralio.mdm.mobile.slnx;

/**
 * A print job held on the server for the user, as listed by getPrintJobList.
 */
public class RISPrintJob {

	/**
	 * All String fields, including sizes, ports and addresses, hold text exactly as set and start
	 * null; nothing here parses or checks them.
	 */
	private String jobId;
	private String owner;
	private String title;
	private String subTitle;
	private String color;
	private String colorDetails;
	private String copyTypes;
	/**
	 * dataSize is text, not a byte count computed here.
	 */
	private String dataSize;
	private String duplex;
	private String layout;
	private String paperSize;
	private String pdl;
	private String xscJobID;
	private String processName;
	private String driverName;
	private String portType;
	private String vendor;
	private String hostName;
	private String v4Address;
	private String v6Address;
	/**
	 * Ports are kept as text, so callers that need a number must parse them.
	 */
	private String httpPort;
	private String httpsPort;
	private String hostType;
	private String status;
	/**
	 * pages is a boxed Integer and stays null until set, unlike the int fields below.
	 */
	private Integer pages;
	/**
	 * copies, printCount and imageId start at 0 and accept any int, including negatives.
	 */
	private int copies;
	private int printCount;
	private int imageId;
	/**
	 * Starts false; its getter is named getSelected rather than isSelected.
	 */
	private boolean selected;

	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubTitle() {
		return subTitle;
	}
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getColorDetails() {
		return colorDetails;
	}
	public void setColorDetails(String colorDetails) {
		this.colorDetails = colorDetails;
	}
	public String getCopyTypes() {
		return copyTypes;
	}
	public void setCopyTypes(String copyTypes) {
		this.copyTypes = copyTypes;
	}
	public String getDataSize() {
		return dataSize;
	}
	public void setDataSize(String dataSize) {
		this.dataSize = dataSize;
	}
	public String getDuplex() {
		return duplex;
	}
	public void setDuplex(String duplex) {
		this.duplex = duplex;
	}
	public String getLayout() {
		return layout;
	}
	public void setLayout(String layout) {
		this.layout = layout;
	}
	public String getPaperSize() {
		return paperSize;
	}
	public void setPaperSize(String paperSize) {
		this.paperSize = paperSize;
	}
	public String getPdl() {
		return pdl;
	}
	public void setPdl(String pdl) {
		this.pdl = pdl;
	}
	public String getXscJobID() {
		return xscJobID;
	}
	public void setXscJobID(String xscJobID) {
		this.xscJobID = xscJobID;
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public String getPortType() {
		return portType;
	}
	public void setPortType(String portType) {
		this.portType = portType;
	}
	public String getVendor() {
		return vendor;
	}
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getV4Address() {
		return v4Address;
	}
	public void setV4Address(String v4Address) {
		this.v4Address = v4Address;
	}
	public String getV6Address() {
		return v6Address;
	}
	public void setV6Address(String v6Address) {
		this.v6Address = v6Address;
	}
	public String getHttpPort() {
		return httpPort;
	}
	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}
	public String getHttpsPort() {
		return httpsPort;
	}
	public void setHttpsPort(String httpsPort) {
		this.httpsPort = httpsPort;
	}
	public String getHostType() {
		return hostType;
	}
	public void setHostType(String hostType) {
		this.hostType = hostType;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * May return null, so unboxing it into an int throws NullPointerException when pages was never
	 * set.
	 */
	public Integer getPages() {
		return pages;
	}
	public void setPages(Integer pages) {
		this.pages = pages;
	}
	public int getCopies() {
		return copies;
	}
	public void setCopies(int copies) {
		this.copies = copies;
	}
	public int getPrintCount() {
		return printCount;
	}
	public void setPrintCount(int printCount) {
		this.printCount = printCount;
	}
	public int getImageId() {
		return imageId;
	}
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	/**
	 * Reflects the last setSelected call on this instance, so every holder of the same object sees
	 * the same selection.
	 */
	public boolean getSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
