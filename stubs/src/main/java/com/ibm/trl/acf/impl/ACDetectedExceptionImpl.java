// Stand-in for the HTML filter framework's detection exception (com.ibm.trl.acf.impl), which can't be had.
package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentException;

/** Reports active content found in detect mode; the message is the start tag that matched. */
public class ACDetectedExceptionImpl extends ActiveContentException {
  private static final long serialVersionUID = 1L;

  public ACDetectedExceptionImpl(final String removedContent) {
    super(removedContent);
  }
}
