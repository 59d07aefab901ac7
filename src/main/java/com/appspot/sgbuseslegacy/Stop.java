/*
 * Serializable record for one bus stop, passed to StopActivity in Intent extras. The constructor
 * sets every String field to empty, distance to zero and routes to a new list, so no field starts
 * out null.
 */
package com.appspot.sgbuseslegacy;

import java.io.Serializable;
import java.util.ArrayList;

public class Stop implements Serializable{
	private static final long serialVersionUID = 1L;
	String stopId;
	String stopName = "";
	String longitude = "";
	String latitude = "";
	double distance;
	String stop_count;
	String directionNumber;
	String routeString = "";
	ArrayList<Route> routes = new ArrayList<Route>();
	
	public Stop(){
		stopId = "";
		stopName = "";
		longitude = "";
		latitude = "";
		distance = 0;
		stop_count = "";
		directionNumber = "";
		routeString = "";
		routes = new ArrayList<Route>();
	}
}
