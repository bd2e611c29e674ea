package com.elrilor.mercure.smart.vo;

import java.io.Serializable;

/**
 * One choice of an information: the value sent to the server and the label shown for it.
 */
public class InformationLabelValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;
	private String label;

	public InformationLabelValue(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
