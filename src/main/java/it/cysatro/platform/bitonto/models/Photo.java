/*
 * Pairs the preview link and full-size link of one image; PhotoCollection keeps a list of these.
 */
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
	
	public String getFullsizeUrl(){
		return fullsize;
	}
}
