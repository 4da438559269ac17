/*
 * Native ad networks, four constants each with a lowercase code. fromString matches a code
 * ignoring case and throws IllegalArgumentException for unknown or null text.
 */
package com.sollalor.mediation;

public enum  NativeNetwork {
	GAB("gab"),
	GAN("gan"),
	FAN("fan"),
	UNT("unt");

	private String name;


	NativeNetwork(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static NativeNetwork fromString(String text) {
		for (NativeNetwork b : NativeNetwork.values()) {
			if (b.getName().equalsIgnoreCase(text)) {
				return b;
			}
		}
		throw new IllegalArgumentException("No constant with text " + text + " found!");
	}
}
