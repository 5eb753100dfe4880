// Stand-in for the HTML filter framework's checked exception (com.ibm.trl.acf.api), which can't be had.
package com.ibm.trl.acf.api;

public class ActiveContentException extends Exception {
  private static final long serialVersionUID = 1L;

  public ActiveContentException(final String message) {
    super(message);
  }
}
