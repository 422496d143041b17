/*
 * Holds one APN row's id and type, storing a null type as an empty string.
 */
package com.norrobex.only3G;

public class APN {
	String id;
	String type;
	
	public APN(String pId, String pType){
		id=pId;
		
		type=(pType!=null?pType:"");
	}
}
