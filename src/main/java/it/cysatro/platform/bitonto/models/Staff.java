/*
 * Bundles a list of Lawyer profiles with a list of service names, each held as passed and returned
 * unchanged.
 */
package it.cysatro.platform.bitonto.models;

import java.io.Serializable;
import java.util.ArrayList;

public class Staff implements Serializable {
	private static final long serialVersionUID = 4654112L;
	private ArrayList<Lawyer> collaborators;
	private ArrayList<String> services;
	
	/**
	 * The services list is stored by reference as well, so later edits to the passed list appear
	 * through getServices.
	 */
	public void setServices(ArrayList<String> pServices){
		services = pServices;
	}
	
	/**
	 * The list is stored by reference.
	 */
	public void setCollaborators(ArrayList<Lawyer> pCollaborators){
		collaborators = pCollaborators;
	}
	
	public ArrayList<String> getServices(){
		return services;
	}
	
	public ArrayList<Lawyer> getCollaborators(){
		return collaborators;
	}
}
