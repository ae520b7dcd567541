package it.cysatro.platform.bitonto.models;

import java.io.Serializable;

public class Photo implements Serializable {
	private static final long serialVersionUID = 4654022L;
	private String preview;
	private String fullsize;

	public void setPreviewUrl(String pPreview){
		preview = pPreview;
	}

	public void setFullsizeUrl(String pFull){
		fullsize = pFull;
	}
	
	public String getPreviewUrl(){
		return preview;
	}
	
	/**
	 * Returns the full-size URL set by setFullsizeUrl, not a size.
	 */
	public String getFullSize(){
		return fullsize;
	}
}
