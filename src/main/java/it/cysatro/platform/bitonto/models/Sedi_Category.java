/*
 * Describes one venue category: id, name, icon link, pin id and a selection flag toggled through
 * setStatus.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;

public class Sedi_Category implements Serializable {
	private static final long serialVersionUID = 4658012L;
	private String id;
	private String name;
	private String icon_url;
	/**
	 * As a primitive boolean the flag starts false, so a new category is unselected until
	 * setStatus(true).
	 */
	private boolean selection_status;
	/**
	 * The pin id is a primitive int and reads 0 until setPinId runs.
	 */
	private int pin_id;

	public void setId(String pId){
		id = pId;
	}
	
	public void setName(String pName){
		name = pName;
	}
	
	public void setIconUrl(String pIconUrl){
		icon_url = pIconUrl;
	}
	
	public void setPinId(int pPinId){
		pin_id = pPinId;
	}
	
	public void setStatus(boolean pStatus){
		this.selection_status = pStatus;
	}
	
	public String getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	public String getIconUrl(){
		return icon_url;
	}
	
	public int getPinId(){
		return pin_id;
	}
	
	public boolean getStatus(){
		return selection_status;
	}
	
	
}
