/*
 * Holds one alarm record, serializable so it can be passed between components. It names a station
 * and an information item by number and label, with the alarm's state, its acknowledgement status
 * and three date-times kept as text. The state and acknowledgement values are plain ints described
 * by the class constants, and a UI-side checked flag starts false. Setters store whatever they are
 * given, without validation.
 */
package com.elrilor.mercure.smart.vo;

import java.io.Serializable;

public class Alarm implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Expected values for state; setState and the constructor accept any int, so nothing enforces
	 * this range.
	 */
	public static final int STATE_APPEARED = 0;
	public static final int STATE_DISAPPEARED = 1;
	
	/**
	 * Acknowledged is 0 and unacknowledged is 1, so a zero ackStatus means the alarm has been
	 * acknowledged, not that it is missing an acknowledgement.
	 */
	public static final int ACK_STATUS_ACKED = 0;
	public static final int ACK_STATUS_UNACKED = 1;
	
	private int id;
	private int stationNumber;
	private String stationLabel;
	private int infoNumber;
	private String infoLabel;
	private int state;
	private int ackStatus;
	/**
	 * The three date-times are stored as given, with no parsing or format check; any ordering done
	 * on them is string ordering, and endDateTime or ackDateTime may be null.
	 */
	private String startDateTime;
	private String endDateTime;
	private String ackDateTime;
	
	/**
	 * Not a constructor argument; every new Alarm starts unchecked and only setChecked changes it.
	 */
	private boolean checked;
	
	public Alarm(int id, int stationNumber, String stationlabel, int infoNumber, String infoLabel,
			int state, int ackStatus, String startDateTime, String endDateTime, String ackDateTime) {
		this.id = id;
		this.stationNumber = stationNumber;
		this.stationLabel = stationlabel;
		this.infoNumber = infoNumber;
		this.infoLabel = infoLabel;
		this.state = state;
		this.ackStatus = ackStatus;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.ackDateTime = ackDateTime;
		this.checked = false;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStationNumber() {
		return stationNumber;
	}

	public void setStationNumber(int stationNumber) {
		this.stationNumber = stationNumber;
	}

	public String getStationLabel() {
		return stationLabel;
	}

	public void setStationLabel(String stationlabel) {
		this.stationLabel = stationlabel;
	}

	public int getInfoNumber() {
		return infoNumber;
	}

	public void setInfoNumber(int infoNumber) {
		this.infoNumber = infoNumber;
	}

	public String getInfoLabel() {
		return infoLabel;
	}

	public void setInfoLabel(String infoLabel) {
		this.infoLabel = infoLabel;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getAckStatus() {
		return ackStatus;
	}

	public void setAckStatus(int ackStatus) {
		this.ackStatus = ackStatus;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}

	public String getAckDateTime() {
		return ackDateTime;
	}

	public void setAckDateTime(String ackDateTime) {
		this.ackDateTime = ackDateTime;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
