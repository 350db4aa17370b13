package com.velralio.mdm.mobile.slnx;

/**
 * Each constant has a match key, choice, and a display label that toString returns.
 */
public enum Recipients {
  To("To", "To:"), Cc("Cc", "Cc:"), Bcc("Bcc", "Bcc:"), ReplyTo("ReplyTo", "ReplyTo:");

  private String choice;
  private String label;

  /**
   * @param choice the choice name
   * @param label the display label
   */
  Recipients(String choice, String label) {
    this.choice = choice;
    this.label = label;
  }

  /**
   * @return the name
   */
  public String getChoice() {
    return choice;
  }

  /**
   * @param choice the name to set
   */
  public void setChoice(String choice) {
    // Enum constants are shared, so these setters change the value for every user of the constant.
    this.choice = choice;
  }

  /**
   * @param label the label to set
   */
  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

  /* Finds a recipient from the name */
  static Recipients findRecipient(String choice) {
    // Matches choice ignoring case, so "bcc" gives Bcc. An unknown or null input returns null.
    for (Recipients r : Recipients.values()) {
      if (r.getChoice().equalsIgnoreCase(choice))
        return r;
    }
    return null;
  }
}
