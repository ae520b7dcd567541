/*
 * One news item, Serializable so it can travel in an Intent or Bundle as a single object. It has
 * no logic beyond plain field access.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;

/**
 * Serializable value holder for a news item. Every field stays null until its setter runs, and
 * each setter stores the given value as is.
 */
public class News implements Serializable {
	/**
	 * Kept fixed so that copies serialized by one build read back in another while the fields stay
	 * compatible. Changing it makes older copies fail to deserialize.
	 */
	private static final long serialVersionUID = 4654012L;
	private String id;
	private String title;
	private String description;
	private String full_image;
	private String thumbnail;
	private String data;
	
	public void setId(String pId){
		id = pId;
	}
	
	public void setTitle(String pTitle){
		title = pTitle;
	}
	
	public void setDescription(String pDescription){
		description = pDescription;
	}
	
	public void setFullImage(String pUrl){
		full_image = pUrl;
	}
	
	public void setThumbnail(String pUrl){
		thumbnail = pUrl;
	}
	
	/**
	 * The date is kept as the raw String from the server.
	 */
	public void setData(String pData){
		data = pData;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getFullImage(){
		return full_image;
	}
	
	public String getThumbnail(){
		return thumbnail;
	}
	
	public String getData(){
		return data;
	}
}
