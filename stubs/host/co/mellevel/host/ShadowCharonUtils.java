package co.mellevel.host;

import co.mellevel.lib.strongswan.CharonUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for strongSwan's native proposal check (tests and the start only): a proposal is valid
 * when it is a "-"-separated list of algorithm names such as aes256-sha256-modp2048.
 */
@Implements(CharonUtils.class)
public class ShadowCharonUtils {
    @Implementation
    protected static boolean isProposalValid(boolean ike, String proposal) {
        return proposal != null && proposal.matches("[a-z0-9_]+(-[a-z0-9_]+)*");
    }
}
