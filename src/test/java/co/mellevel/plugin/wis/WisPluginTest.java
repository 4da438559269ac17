package co.mellevel.plugin.wis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.mellevel.plugin.wis.config.ConfigRewriter;
import co.mellevel.plugin.wis.process.PluginProcess;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wis plugin's parts: the OpenVPN config pointed at the plugin, and the plugin process.
 */
@RunWith(RobolectricTestRunner.class)
public class WisPluginTest {

    @Test
    public void rewriteMovesOnlyTheRemoteLineAndRoutesItsHostAround() {
        // "remote-cert-tls" starts with "remote" but is not a remote line and must stay as it is.
        String config = "client\nremote-cert-tls server\nremote vpn.example.com 443 tcp\nverb 3\n";
        // Only the remote line changes. The route line is appended with CRLF, unlike the LF lines
        // before it, and sends the real host over net_gateway, outside the tunnel.
        assertEquals("client\nremote-cert-tls server\nremote 127.0.0.1 2000 tcp\nverb 3\n"
                + "route vpn.example.com 255.255.255.255 net_gateway\r\n",
                ConfigRewriter.rewriteConfig(config, "vpn.example.com", 2000));
    }

    @Test
    public void pluginWritingMuchOutputRunsOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File done = new File(app.getNoBackupFilesDir(), "done");
        // The command prints 200000 bytes and only then touches "done", which is looked for in the
        // no-backup files directory.
        PluginProcess plugin = new PluginProcess(app, Arrays.asList("sh", "-c",
                "head -c 200000 /dev/zero && touch done"), "ss://127.0.0.7:1443/?plugin=wis", 2000);
        plugin.start();
        // Polls up to 50 times at 100 ms, about 5 s in all.
        for (int i = 0; i < 50 && !done.exists(); i++) {
            Thread.sleep(100);
        }
        plugin.stop();
        assertTrue(done.exists());
    }
}
