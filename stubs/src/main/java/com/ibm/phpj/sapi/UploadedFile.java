// Stand-in for the embedded PHP engine's uploaded file: one part of a multipart POST, saved to a file.
package com.ibm.phpj.sapi;

public class UploadedFile {

	String formElementName = "file";
	String contentType;
	String originalName;
	String tempPathname;

	public void setFormElementName(String formElementName) {
		this.formElementName = formElementName;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public void setTempPathname(String tempPathname) {
		this.tempPathname = tempPathname;
	}
}
