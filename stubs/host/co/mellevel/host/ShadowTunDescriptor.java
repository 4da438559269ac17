package co.mellevel.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Part of the tun device stand-in (tests and the start only): hands the tunnel's descriptor
 * number over on detachFd, as the system does, leaving the file open for its new owner.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        // Unlike the system, keeps owning the fd, so closing the descriptor still closes it.
        return descriptor.getFd();
    }
}
