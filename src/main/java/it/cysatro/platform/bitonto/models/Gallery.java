/*
 * Describes one photo album: id, name, preview cover link, size and date as strings, plus a code
 * derived from three strings.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;

public class Gallery implements Serializable {
	private static final long serialVersionUID = 4654011L;
	private String name;
	private String id;
	private String cover_preview_url;
	private String size;
	private String date;
	private String uniqueAlbumCode;
	
	public void setId(String pId){
		id = pId;
	}
	
	/**
	 * The cover setter fills cover_preview_url, which getCoverUrl returns.
	 */
	public void setCoverUrl(String pCover){
		cover_preview_url = pCover;
	}
	
	public void setName(String pName){
		name = pName;
	}
	
	public void setSize(String pSize){
		size = pSize;
	}
	
	public void setDate(String pDate){
		date = pDate;
	}
	
	/**
	 * Sums the three arguments' hashCode values, with int overflow wrapping, and keeps the decimal
	 * text; for "a", "b", "c" that is 97+98+99, giving "294". It uses the arguments, not the
	 * stored fields, so it can disagree with them, and reordering the arguments gives the same
	 * code. A null argument throws NullPointerException.
	 */
	public void setUniqueAlbumCode(String pId, String pName, String pSize){ // generato in base ai valora arrivati
		uniqueAlbumCode = String.valueOf(pId.hashCode()+pName.hashCode()+pSize.hashCode());
	}

	public String getId(){
		return id;
	}
	
	public String getCoverUrl(){
		return cover_preview_url;
	}
	
	public String getName(){
		return name;
	}
	
	public String getSize(){
		return size;
	}
	
	public String getDate(){
		return date;
	}
	
	public String getUniqueAlbumCode(){
		return uniqueAlbumCode;
	}
}
