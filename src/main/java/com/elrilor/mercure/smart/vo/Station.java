/*
 * Describes a station by number, label and type, with the list of Information items it carries, a
 * timestamp string and whether it can be called. compareTo gives the natural order: higher station
 * numbers first, then label ascending without regard to case for equal numbers. Stations with
 * equal numbers and equal labels therefore compare as 0.
 */
package com.elrilor.mercure.smart.vo;

import java.io.Serializable;
import java.util.List;

public class Station implements Serializable, Comparable<Station> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values for type; setType accepts any int without checking.
	 */
	public static final int TYPE_PL_DL = 0;
	public static final int TYPE_NETWORK = 1;
	
	private int id;
	private int number;
	private String label;
	private int type;
	/**
	 * Stored and returned by reference, so changes made through the getter's result or the list
	 * passed in are seen by this station.
	 */
	private List<Information> informationsList;
	private String timestamp;
	private boolean isCallable;	// is this station callable

	public Station(int id, int number, String label, int type, List<Information> informationsList, String timestamp, boolean isCallable) {
		this.id = id;
		this.number = number;
		this.label = label;
		this.type = type;
		this.informationsList = informationsList;
		this.timestamp = timestamp;
		this.isCallable = isCallable;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean getIsCallable() {
		return isCallable;
	}

	public void setIsCallable(boolean isCallable) {
		this.isCallable = isCallable;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<Information> getInformationsList() {
		return informationsList;
	}

	public void setInformationsList(List<Information> informationsList) {
		this.informationsList = informationsList;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public int compareTo(Station another) {
		// Subtracting this number from the other's sorts in descending order: comparing number 3
		// with number 5 gives 2, so station 3 sorts after station 5.
		int result = another.getNumber() - this.getNumber();
		if (result == 0) {
			// Reached only on equal numbers; both labels must be non-null here or the call throws
			// NullPointerException.
			return this.getLabel().compareToIgnoreCase(another.getLabel());
		}
		return result;
	}
}
