/*
 * Holds one downloadable PDF entry: an identifier, a title, the PDF link and file name, a cover
 * image link and a numeric file size. Each setter only assigns and each getter only returns, so a
 * getter yields null until its setter has run.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;

public class Document implements Serializable {
	private static final long serialVersionUID = 4654011L;
	private String id;
	private String name;
	private String pdf_url;
	private String pdf_file_name;
	private String cover_url;
	private Double pdf_file_size;
	
	public void setId(String pId){
		id = pId;
	}
	
	/**
	 * The title is kept in the name field, and getTitle reads that same field back.
	 */
	public void setTitle(String pTitle){
		name = pTitle;
	}
	
	public void setPdfUrl(String pPdfUrl){
		pdf_url = pPdfUrl;
	}
	
	public void setPdfFileName(String pPdfFileName){
		pdf_file_name = pPdfFileName;
	}
	
	public void setCoverUrl(String pCover){
		cover_url = pCover;
	}
	
	public void setPdfSize(Double pSize){
		pdf_file_size = pSize;
	}
	
	public String getId(){
		return id;
	}
	
	public String getTitle(){
		return name;
	}
	
	public String getPdfUrl(){
		return pdf_url;
	}
	
	public String getPdfFileName(){
		return pdf_file_name;
	}
	
	public String getCover(){
		return cover_url;
	}
	
	public Double getSize(){
		return pdf_file_size;
	}
}
