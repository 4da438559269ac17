package co.mellevel.plugin.wis.config;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigRewriter {

	/**
	 * Rewrite the remote address of config
	 *
	 * @param originConfig openvpn origin config
	 * @param pluginLocalPort specified local port of plugin
	 * @return new openvpn config
	 */
	public static String rewriteConfig(String originConfig, String remoteHost, int pluginLocalPort) {
		// Points the OpenVPN config at the plugin's local listener. If anything throws, whatever
		// rewriting was already done is returned and the error is logged.
		try {
			// Matches the first line that is a remote option, up to its end (or the config's end).
			String remoteKeyWord = "(?m)^remote[ \t].*";
			String ipRegex = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
			String remoteLine = findMatch(originConfig, remoteKeyWord);
			// Takes the first dotted IPv4 address in that line, else the host it names.
			String remoteAddress = findMatch(remoteLine, ipRegex);
			if (remoteAddress == null) remoteAddress = remoteLine.split("\\s+")[1];

			originConfig = originConfig.replaceAll(remoteKeyWord, String.format(Locale.US, "remote %s %d %s", "127.0.0.1", pluginLocalPort, "tcp"));
			// Host route via net_gateway sends traffic for the real server around the tunnel.
			if (!originConfig.endsWith("\n")) originConfig += "\n";
			originConfig += (String.format(Locale.US, "route %s 255.255.255.255 net_gateway\r\n", remoteAddress));
		} catch (Throwable e) {
			Crashlytics.logException(e);
		}
		return originConfig;
	}

	private static String findMatch(String text, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}
}
