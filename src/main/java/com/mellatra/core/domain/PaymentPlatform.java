package com.mellatra.core.domain;

/** A payment channel offered to the user; icon is a drawable name. */
public class PaymentPlatform {
	private int id;
	private String title;
	private String subtitle;
	private String intro;
	private String icon;
	private boolean enabled;
	private boolean selected;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getIntro() {
		return intro;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
