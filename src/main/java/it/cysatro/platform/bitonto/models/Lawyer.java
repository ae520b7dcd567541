/*
 * Holds one collaborator's profile: name, role, description, lists of emails and phones, a
 * curriculum link with its file size and file name, and full and preview photo links. Each setter
 * assigns its argument directly and each getter returns the stored value, so a field is null until
 * set.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Lawyer implements Serializable {
	private static final long serialVersionUID = 4654152L;
	private String name;
	private String role;
	private ArrayList<String> emails;
	private ArrayList<String> phones;
	private String description;
	private String curriculum_url;
	/**
	 * The curriculum size is text, whereas Document keeps its PDF size as a Double.
	 */
	private String curriculum_file_size;
	private String photo_url;
	private String photo_preview_url;
	private String cv_file_name;

	public void setName(String pName){
		name = pName;
	}
	
	public void setRole(String pRole){
		role = pRole;
	}
	
	/**
	 * The list is kept by reference, so later changes to the caller's list show through getEmails;
	 * phones behave the same way.
	 */
	public void setEmails(ArrayList<String> pEmails){
		emails = pEmails;
	}
	
	public void setPhones(ArrayList<String> pPhones){
		phones = pPhones;
	}
	
	public void setDescription(String pDescription){
		description = pDescription;
	}
	
	/**
	 * The curriculum link, size and file name are three separate fields; nothing checks that they
	 * describe the same file.
	 */
	public void setCVurl(String pCVurl){
		curriculum_url = pCVurl;
	}
	
	public void setCVsize(String pCVsize){
		curriculum_file_size = pCVsize;
	}

	public void setPhotoUrl(String pPhotoUrl){
		photo_url = pPhotoUrl;
	}
	
	public void setPhotoPreviewUrl(String pPhotoPreviewUrl){
		photo_preview_url = pPhotoPreviewUrl;
	}
	
	public void setCVFileName(String pCVFileName){
		cv_file_name = pCVFileName;
	}
	
	public String getName(){
		return name;
	}
	
	public String getRole(){
		return role;
	}
	
	public ArrayList<String> getEmails(){
		return emails;
	}
	
	public ArrayList<String> getPhones(){
		return phones;
	}
	
	public String getDescription(){
		return description;
	}
	
	public String getCVurl(){
		return curriculum_url;
	}
	
	public String getCVsize(){
		return curriculum_file_size;
	}

	public String getPhotoUrl(){
		return photo_url;
	}
	
	public String getPhotoPreviewUrl(){
		return photo_preview_url;
	}
	
	public String getCVFileName(){
		return cv_file_name;
	}
	
}
