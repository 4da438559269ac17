/*
 * Adds nothing to HomeAdActivity; it is the same page under another class name.
 */
package co.mellevel.lib.ad;

public class HomeAdActivityOreo extends HomeAdActivity {
}
