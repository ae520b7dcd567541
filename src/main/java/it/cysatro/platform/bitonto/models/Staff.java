package it.cysatro.platform.bitonto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Staff implements Serializable {
	private static final long serialVersionUID = 4654112L;
	/**
	 * Lawyer is Serializable, which serializing this list requires.
	 */
	private ArrayList<Lawyer> collaborators;
	private ArrayList<String> services;
	
	public void setServices(ArrayList<String> pServices){
		services = pServices;
	}
	
	/**
	 * This fills collaborators, which getCollaborators returns. The list is stored by reference.
	 */
	public void setLawyer(ArrayList<Lawyer> pLawyer){
		collaborators = pLawyer;
	}
	
	public ArrayList<String> getServices(){
		return services;
	}
	
	public ArrayList<Lawyer> getCollaborators(){
		return collaborators;
	}
}
