/*
 * One showcase product, Serializable so it can travel in an Intent or Bundle as a single object.
 * It has no logic beyond plain field access.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;

/**
 * Serializable value holder for a showcase product. Every field stays null until its setter runs,
 * and each setter stores the given value as is.
 */
public class Product implements Serializable {
	/**
	 * Kept fixed so that serialized copies stay readable across builds while the fields stay
	 * compatible. Changing it breaks older copies.
	 */
	private static final long serialVersionUID = 4654013L;
	private String id;
	private String name;
	private String description;
	/**
	 * The price is kept as text exactly as received; nothing here parses or formats it.
	 */
	private String price;
	private String cover_url;
	private String cover_preview_url;
	private String category;
	
	public void setId(String pId){
		id = pId;
	}
	
	public void setName(String pName){
		name = pName;
	}
	
	public void setDescription(String pDescription){
		description = pDescription;
	}
	
	public void setPrice(String pPrice){
		price = pPrice;
	}
	
	/**
	 * The cover is kept in cover_url, and getCover reads that same field.
	 */
	public void setCoverImage(String pUrl){
		cover_url = pUrl;
	}
	
	public void setCoverPreview(String pUrl){
		cover_preview_url = pUrl;
	}
	
	public void setCategory(String pCategory){
		category = pCategory;
	}
	
	public String getName(){
		return name;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getPrice(){
		return price;
	}
	
	public String getCover(){
		return cover_url;
	}
	
	public String getCoverPreview(){
		return cover_preview_url;
	}
	
	public String getCategory(){
		return category;
	}
}
