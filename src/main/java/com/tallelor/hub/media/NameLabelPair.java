package com.tallelor.hub.media;

public class NameLabelPair {
	private final String name;
	private final String label;

	public NameLabelPair(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The label, which is what the list adapters show.
	 */
	@Override
	public String toString() {
		return label;
	}
}
