/*
 * Describes one venue: name, address, description, lists of emails, phones and notes, full and
 * preview photo links, coordinates, a category id, name and icon link, a pin id and a distance.
 * Sedi_Category carries matching category id, icon and pin-id fields. Setters assign directly and
 * getters return the stored value, so the lists are shared with whoever passed them.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Sedi implements Serializable {
	private static final long serialVersionUID = 4178012L;
	private String id;
	private String name;
	private String address;
	private String description;
	private ArrayList<String> emails;
	private ArrayList<String> phones;
	/**
	 * Notes are free strings kept beside emails and phones; each of the three lists is stored
	 * exactly as passed.
	 */
	private ArrayList<String> notes;
	private String photo_url;
	private String photo_preview_url;
	/**
	 * Latitude and longitude are boxed Float and stay null until set.
	 */
	private Float latitude;
	private Float longitude;
	/**
	 * The category id and pin id are primitive int, so unset they read 0, not null.
	 */
	private int venue_category_id;
	private String venue_category_name;
	private String category_icon_url;
	private int pinId;
	/**
	 * Distance starts at 0.0, so getDistance returns 0.0 before any setDistance call; passing null
	 * to setDistance makes it null.
	 */
	private Double distance = 0.0;
	
	public void setId(String pId){
		id = pId;
	}
	
	public void setAddress(String pAddress){
		address = pAddress;
	}
	
	public void setDescription(String pDescription){
		description = pDescription;
	}
	
	public void setName(String pName){
		name = pName;
	}
	
	public void setVenueCategoryName(String pVenueCat){
		venue_category_name = pVenueCat;
	}
	
	public void setEmails(ArrayList<String> pEmails){
		emails = pEmails;
	}
	
	public void setPhones(ArrayList<String> pPhones){
		phones = pPhones;
	}
	
	public void setNotes(ArrayList<String> pNotes){
		notes = pNotes;
	}
	
	public void setPhotoPreviewUrl(String pPhotoPreview){
		photo_preview_url = pPhotoPreview;
	}
	
	public void setPhotoUrl(String pPhotoUrl){
		photo_url = pPhotoUrl;
	}
	
	public void setLatitude(Float pLatitude){
		latitude = pLatitude;
	}
	public void setLongitude(Float pLongitude){
		longitude = pLongitude;
	}
	
	public void setVenueCategoryId(int pCatId){
		venue_category_id = pCatId;
	}
	
	public void setCatIconUrl(String pIconUrl){
		category_icon_url = pIconUrl;
	}
	
	public void setPinId(int pPinId){
		pinId = pPinId;
	}
	
	public void setDistance(Double pDistance){
		distance = pDistance;
	}
	
	public String getId(){
		return id;
	}
	
	public String getAddress(){
		return address;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getName(){
		return name;
	}
	
	public String getVenueCategoryName(){
		return venue_category_name;
	}
	
	public ArrayList<String> getEmails(){
		return emails;
	}
	
	public ArrayList<String> getPhones(){
		return phones;
	}
	
	public ArrayList<String> getNotes(){
		return notes;
	}
	
	public String getPhotoPreviewUrl(){
		return photo_preview_url;
	}
	
	public String getPhotoUrl(){
		return photo_url;
	}
	
	public Float getLatitude(){
		return latitude;
	}
	
	public Float getLongitude(){
		return longitude;
	}
	
	public int getVenueCategoryId(){
		return venue_category_id;
	}
	
	public String getCatIconUrl(){
		return category_icon_url;
	}
	
	public int getPinId(){
		return pinId;
	}

	public Double getDistance(){
		return distance;
	}
	
}
