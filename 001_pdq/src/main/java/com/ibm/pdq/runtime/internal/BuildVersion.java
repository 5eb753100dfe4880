/*
 * Build identification constants held as interface fields, which are implicitly public, static and
 * final; version joins the three numbers as "1.3.108".
 */
package com.ibm.pdq.runtime.internal;

public interface BuildVersion
{
    // Accessible data...
    static final String copyrightNotice = "\u00a9 Copyright IBM Corp. 2006, 2007";
    static final int majorVersion = 1;
    static final int minorVersion = 3;
    static final int buildNumber = 108;
    static final String version = majorVersion + "." + minorVersion + "." + buildNumber;
    static final String compatibleJREVersions[] = {"1.5", "1.6"};
}
