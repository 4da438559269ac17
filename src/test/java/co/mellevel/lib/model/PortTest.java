package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortTest {

    private static Port port(String proto, int success, long speed) {
        // Only setDelay is exercised, so the host and port are never contacted.
        Port port = new DefaultPort("127.0.0.2", proto, 1194);
        port.setDelay(success, speed);
        return port;
    }

    @Test
    public void delayWeighsSpeedBySuccessAndProtocol() {
        // Worked values: udp at 80% success and 200 ms gives 288, and tcp gives 338, 50 more. Zero
        // success or zero speed leaves -1, meaning unmeasured.
        assertEquals(288, port("udp", 80, 200).delay);
        assertEquals(338, port("tcp", 80, 200).delay);
        assertEquals(-1, port("udp", 0, 200).delay);
        assertEquals(-1, port("udp", 90, 0).delay);
    }

    @Test
    public void portsSortByDelayWithUnmeasuredLast() {
        // Unmeasured ports (-1) sort after all measured ones, although -1 is the smallest value.
        Port slow = port("udp", 50, 300);
        Port fast = port("udp", 100, 40);
        Port unmeasured = port("udp", 0, 0);
        List<Port> ports = new ArrayList<>(Arrays.asList(unmeasured, slow, fast));
        Collections.sort(ports);
        assertEquals(Arrays.asList(fast, slow, unmeasured), ports);
    }
}
