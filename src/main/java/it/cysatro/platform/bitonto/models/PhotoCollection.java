/*
 * Groups one album's photos by id, name and size, holding the photos as a list of Photo objects.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoCollection implements Serializable {
	private static final long serialVersionUID = 4654021L;
	private String id;
	private String name;
	/**
	 * The size is text set from outside, not counted from the asset list, so it can differ from
	 * getAssets().size().
	 */
	private String size;
	private ArrayList<Photo> image_assets_paths;

	public void setId(String pId){
		id = pId;
	}
	
	public void setName(String pName){
		name = pName;
	}
	
	public void setSize(String pSize){
		size = pSize;
	}
	
	/**
	 * The list is kept by reference, not copied.
	 */
	public void setAssets(ArrayList<Photo> pAssets){
		this.image_assets_paths = pAssets;
	}
	
	public String getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	public String getSize(){
		return size;
	}
	
	public ArrayList<Photo> getAssets(){
		return image_assets_paths;
	}
}
