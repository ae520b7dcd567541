/*
 * Holds one event: name, address, region, description, full and preview cover links, a
 * latitude/longitude pair, a date and a category. Setters assign without checks or conversion and
 * getters return the stored values, so every field stays null until set.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;

public class Event implements Serializable {
	private static final long serialVersionUID = 4654014L;
	private String id;
	private String name;
	private String address;
	private String region;
	private String description;
	private String cover_url;
	private String cover_preview_url;
	/**
	 * The coordinates are boxed Float, so they are null when no position was set; a caller that
	 * unboxes them must check first.
	 */
	private Float latitude;
	private Float longitude;
	/**
	 * The date is plain text, stored and returned exactly as given, with no parsing.
	 */
	private String date;
	private String category;
	
	public void setId(String pId){
		id = pId;
	}
	
	public void setName(String pName){
		name = pName;
	}
	
	public void setAddress(String pAddress){
		address = pAddress;
	}
	
	public void setRegion(String pRegion){
		region = pRegion;
	}
	
	public void setDescription(String pDescription){
		description = pDescription;
	}
	
	public void setCoverUrl(String pCoverUrl){
		cover_url = pCoverUrl;
	}

	/**
	 * The preview link lives apart from the full cover link; setting one never touches the other.
	 */
	public void setCoverPreviewUrl(String pCoverPreviewUrl){
		cover_preview_url = pCoverPreviewUrl;
	}
	
	public void setLatitude(Float pLatitude){
		latitude = pLatitude;
	}
	
	public void setLongitude(Float pLongitude){
		longitude = pLongitude;
	}
	
	public void setDate(String pDate){
		date = pDate;
	}
	
	public void setCategory(String pCategory){
		category = pCategory;
	}
	
	public String getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	public String getAddress(){
		return address;
	}
	
	public String getRegion(){
		return region;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getCoverUrl(){
		return cover_url;
	}
	
	public String getCoverPreviewUrl(){
		return cover_preview_url;
	}
	
	public Float getLatitude(){
		return latitude;
	}
	
	public Float getLongitude(){
		return longitude;
	}
	
	public String getDate(){
		return date;
	}
	
	public String getCategory(){
		return category;
	}
}
