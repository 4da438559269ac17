package com.vungle.warren;

/**
 * Stand-in for Vungle's AdConfig: default play options.
 */
public class AdConfig {
}
