package com.talvaren.client;

import java.io.Serializable;

/** A simple class consisting of an error code and an accompanying description **/
public class ErrorItem implements Serializable {
  public static final int ERROR_UNSPECIFIED = -1;
  /**
   * Fixed so serialized error items stay compatible across class changes.
   */
  private static final long serialVersionUID = -3179506165565456756L;
  private int error_id = ERROR_UNSPECIFIED;
  private String error_description;


  /** Constructor setting error code and description to the constructor parameters **/
  public ErrorItem(int id, String desc) {
    error_id = id;
    error_description = desc;
  }

  public int getErrorID() {
    return error_id;
  }

  public String getDescription() {
    return error_description;
  }

  @Override
  public String toString() {
    // Code and description joined by one space. A null description prints as "null", e.g. "-1
    // null".
    return error_id + " " + error_description;
  }
}
