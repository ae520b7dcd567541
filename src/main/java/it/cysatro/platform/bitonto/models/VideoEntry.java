/*
 * Holds one video's id, thumbnail link and title; unlike the other models it is not Serializable,
 * and its fields are package-private.
 */
package it.cysatro.platform.bitonto.models;

public class VideoEntry {
	String video_id;
	String thumbnail;
	String video_title;

	public void setVideoID(String pId){
		video_id = pId;
	}
	
	public void setThumbnail(String pUrl){
		thumbnail = pUrl;
	}
	
	public void setVideoTitle(String pTitle){
		video_title = pTitle;
	}
	
	public String getVideoId(){
		return video_id;
	}
	
	public String getThumbnail(){
		return thumbnail;
	}
	
	public String getTitle(){
		return video_title;
	}
}
