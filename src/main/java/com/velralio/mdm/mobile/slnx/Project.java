package com.velralio.mdm.mobile.slnx;

import java.io.Serializable;

/**
 * Serializable, so every field must stay serializable. All fields are Strings or ints, and unset
 * ones read as null or 0.
 */
public class Project implements Serializable {
  private String type;
  private String aplKey;
  private int wfID;
  private String projectID;
  private String projectLabel;
  private int icon;
  private int height;

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * @param type the type to set
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @return the aplKey
   */
  public String getAplKey() {
    return aplKey;
  }

  /**
   * @param aplKey the aplKey to set
   */
  public void setAplKey(String aplKey) {
    this.aplKey = aplKey;
  }

  /**
   * @return the wfID
   */
  public int getWfID() {
    return wfID;
  }

  /**
   * @param wfID the wfID to set
   */
  public void setWfID(int wfID) {
    this.wfID = wfID;
  }

  /**
   * @return the projectLabel
   */
  public String getProjectLabel() {
    return projectLabel;
  }

  /**
   * @param projectLabel the projectLabel to set
   */
  public void setProjectLabel(String projectLabel) {
    this.projectLabel = projectLabel;
  }

  /**
   * @return the projectID
   */
  public String getProjectID() {
    return projectID;
  }

  /**
   * @param projectID the projectID to set
   */
  public void setProjectID(String projectID) {
    this.projectID = projectID;
  }

  /**
   * @return the icon
   */
  public int getIcon() {
    return icon;
  }

  /**
   * @param iconName the icon to set
   */
  public void setIconName(int iconName) {
    // The setter's name differs from its field. The int is stored in icon and read back through
    // getIcon.
    this.icon = iconName;
  }

  /**
   * @return the height
   */
  public int getHeight() {
    return height;
  }

  /**
   * @param height the height to set
   */
  public void setHeight(int height) {
    this.height = height;
  }
}
