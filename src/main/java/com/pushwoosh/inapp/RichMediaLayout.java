/*
 * Maps the layout strings found in rich-media data to four display positions.
 */
package com.pushwoosh.inapp;

public enum RichMediaLayout {
	FULLSCREEN("fullscreen"),
	DIALOG("centerbox"),
	TOP("topbanner"),
	BOTTOM("bottombanner");

	private String value;

	private RichMediaLayout(String value) {
		this.value = value;
	}

	/**
	 * Exact, case-sensitive match; an unknown or null value falls back to DIALOG.
	 */
	public static RichMediaLayout fromValue(String v) {
		for (RichMediaLayout e : values()) {
			if (e.value.equals(v)) {
				return e;
			}
		}
		return DIALOG;
	}

	public String getValue() {
		return value;
	}
}
