package com.elrilor.mercure.smart.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One information of a station, with its value and suffix already formatted for display. Type 0
 * is a boolean and 1 a number; the label/value list holds the choices of the edit dialog.
 */
public class Information implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int number;
	private String label;
	private String value;
	private String suffix;
	private String timestamp;
	private Station station;
	private boolean isEditable;
	private ArrayList<InformationLabelValue> listLabelValue;
	private int type;

	public Information(int id, int number, String label, String value, String suffix, String timestamp,
			Station station, boolean isEditable, ArrayList<InformationLabelValue> listLabelValue, int type) {
		this.id = id;
		this.number = number;
		this.label = label;
		this.value = value;
		this.suffix = suffix;
		this.timestamp = timestamp;
		this.station = station;
		this.isEditable = isEditable;
		this.listLabelValue = listLabelValue;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public int getNumber() {
		return number;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public Station getStation() {
		return station;
	}

	public boolean getIsEditable() {
		return isEditable;
	}

	public ArrayList<InformationLabelValue> getListLabelValue() {
		return listLabelValue;
	}

	public int getType() {
		return type;
	}
}
