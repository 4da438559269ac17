/*
 * Checked exception for authorization failures, carrying only a message string.
 */
package co.mellevel.lib.net;

public class AuthorizeException extends Exception {

    private static final long serialVersionUID = -7908606784924497159L;

    public AuthorizeException(String msg) {
        super(msg);
    }

}
