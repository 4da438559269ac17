/*
 * Runs the OpenVPN connection through a local helper process. The constructor picks one loopback
 * port. interceptOpenVpnConfig points the config's remote at that port, and startPlugin launches
 * the bundled native binary with the same port. Both calls must go through one instance so the
 * port matches.
 */
package co.mellevel.plugin.wis;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import co.mellevel.lib.plugin.VpnPlugin;
import co.mellevel.plugin.wis.config.ConfigRewriter;
import co.mellevel.plugin.wis.process.PluginProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@Keep
public class OpenVpnPluginImpl implements VpnPlugin {
	private PluginProcess mPluginProcess;
	private int mLocalPort;
	private Context applicationContext;

	public OpenVpnPluginImpl(@NonNull Context context) {
		applicationContext = context.getApplicationContext();
		Random random = new Random(System.currentTimeMillis());
		// nextInt(2000) yields 0 to 1999, so the port falls in 1024 to 3023.
		mLocalPort = 1024 + random.nextInt(2000);
	}

	@Override
	public String interceptOpenVpnConfig(String config, String remoteHost) {
		return ConfigRewriter.rewriteConfig(config, remoteHost, mLocalPort);
	}

	@Override
	public void startPlugin(String url) {
		List<String> command = new ArrayList<>();
		// The binary is taken from the app's native library directory.
		command.add(applicationContext.getApplicationInfo().nativeLibraryDir + File.separator + "libwis.so");
		mPluginProcess = new PluginProcess(applicationContext, command, url, mLocalPort);
		mPluginProcess.start();
	}

	@Override
	public void stopPlugin() {
		if (mPluginProcess != null) {
			mPluginProcess.stop();
			// Clearing the field makes a repeated stopPlugin do nothing.
			mPluginProcess = null;
		}
	}

	@NonNull
	public String getPluginName() {
		return "wis";
	}
}
