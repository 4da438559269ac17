/*
 * The three display modes that AdItem maps its integer index onto.
 */
package co.mellevel.lib.ad.config;

public enum AdMode {
    HIGH, CAROUSEL, LOW
}
