/*
 * Declares an empty public class with no members or explicit superclass.
 */
package it.cysatro.platform.bitonto.avtivities;

public class AreaRiservataActivity{
	
}
