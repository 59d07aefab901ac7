/*
 * Serializable holder that carries a route name, and optionally a stop id, between screens through
 * Intent extras.
 */
package com.appspot.sgbuseslegacy;

import java.io.Serializable;

public class Route implements Serializable{
	private static final long serialVersionUID = 1L;
	String 	routeName = "";
	String	stopId = "";
	String	stopName = "";
	String	timing = "";
}
