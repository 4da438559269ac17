/*
 * Interstitial ad networks, each tagged with a lowercase code. fromString matches a code ignoring
 * case and throws IllegalArgumentException for unknown or null text.
 */
package com.sollalor.mediation;

public enum  InterNetwork {
	GAD("gad"),
	FAN("fan"),
	UNT("unt");

	private String name;


	InterNetwork(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static InterNetwork fromString(String text) {
		for (InterNetwork b : InterNetwork.values()) {
			if (b.getName().equalsIgnoreCase(text)) {
				return b;
			}
		}
		throw new IllegalArgumentException("No constant with text " + text + " found!");
	}
}
