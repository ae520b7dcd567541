/*
 * One useful service, Serializable so it can travel in an Intent or Bundle as a single object,
 * with only plain field access.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;

/**
 * Serializable value holder for a useful service. Every field stays null until its setter runs,
 * and each setter stores the given value as is.
 */
public class Service implements Serializable {
	/**
	 * Kept fixed so that serialized copies stay readable across builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 4654015L;
	private String id;
	private String title;
	private String description;
	private String photo_url;
	private String photo_preview_url;
	
	public void setId(String pId){
		id = pId;
	}
	
	public void setTitle(String pTitle){
		title = pTitle;
	}
	
	public void setDescription(String pDescription){
		description = pDescription;
	}
	
	public void setPhotoUrl(String pUrl){
		photo_url = pUrl;
	}
	
	public void setPhotoPreviewUrl(String pUrl){
		photo_preview_url = pUrl;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getPhotoUrl(){
		return photo_url;
	}
	
	public String getPhotoPreviewUrl(){
		return photo_preview_url;
	}
}
