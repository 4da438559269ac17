/*
 * Runs the native plugin binary on a worker thread and relaunches it each time it exits. The
 * server host, port and options are parsed from a URL and passed to it in environment variables.
 * start blocks its caller on a semaphore until the first launch or until the worker ends. stop
 * sets the volatile stopped flag, interrupts the worker, kills the child and joins. The process
 * field is shared between the worker and stop, and is cleared under synchronized destroyProcess.
 */
package co.mellevel.plugin.wis.process;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class PluginProcess {
	private Context context;
	private List<String> command;
	private Process process;
	private Thread thread;
	private String serverUrl;
	private int localPort;
	private volatile boolean skipRestart = false;
	private volatile boolean stopped = false;

	public PluginProcess(Context context, List<String> command, String serverUrl, int localPort) {
		this.context = context;
		this.command = command;
		this.serverUrl = serverUrl;
		this.localPort = localPort;
	}

	private synchronized void destroyProcess() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	public void start() {
		// The permit is taken here so the second acquire below waits until the worker releases
		// one.
		final Semaphore semaphore = new Semaphore(1);
		try {
			semaphore.acquire();
		} catch (InterruptedException ignored) {
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!stopped) {
						File cwd;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							cwd = context.getApplicationContext().getNoBackupFilesDir();
						} else {
							cwd = context.getApplicationContext().getFilesDir();
						}

						// If the host or port is missing, the worker returns at the else branch
						// and finally releases the permit, so start returns with nothing launched.
						Map<String, String> serverParams = parseServerParams(serverUrl);
						long beforeStart = System.currentTimeMillis();
						ProcessBuilder pb = new ProcessBuilder(command);
						// Stderr is merged so both streams end up in the same log.
						pb.redirectErrorStream(true);
						// The plugin's log goes to a file, so its output never fills a pipe and blocks it.
						pb.redirectOutput(new File(context.getCacheDir(), "wis.log"));
						pb.directory(cwd);

						Map<String, String> env = pb.environment();
						env.put("SS_LOCAL_HOST", "127.0.0.1");
						// The helper listens on loopback at the port given to the constructor.
						env.put("SS_LOCAL_PORT", String.valueOf(localPort));

						if (serverParams.get("SS_REMOTE_HOST") != null
								&& serverParams.get("SS_REMOTE_PORT") != null) {
							env.put("SS_REMOTE_HOST", serverParams.get("SS_REMOTE_HOST"));
							env.put("SS_REMOTE_PORT", serverParams.get("SS_REMOTE_PORT"));
							if (serverParams.get("SS_PLUGIN_OPTIONS") != null) {
								env.put("SS_PLUGIN_OPTIONS", serverParams.get("SS_PLUGIN_OPTIONS"));
							}
							process = pb.start();
							// The first release unblocks start; releases after relaunches only add
							// spare permits.
							semaphore.release();
							// An interrupt from stop makes waitFor throw, which leads to
							// destroyProcess below.
							process.waitFor();
							synchronized (this) {
								if (skipRestart) {
									skipRestart = false;
									continue;
								}
								// 如果在1000毫秒内运行失败则终止重试
								if (System.currentTimeMillis() - beforeStart < 1000) {
									// For example, a child that dies after 400 ms ends the loop,
									// while one that ran for 5 s is relaunched.
									stopped = true;
								}
							}
						} else {
							return;
						}
					}
				} catch (InterruptedException | NullPointerException e) {
					destroyProcess();
				} catch (IOException ignored) {
				} finally {
					// Releasing here keeps start from waiting forever when the worker ends before
					// any launch, such as when pb.start throws IOException.
					semaphore.release();
				}
			}
		});
		thread.start();
		try {
			semaphore.acquire();
		} catch (InterruptedException ignored) {
		}
	}

	private Map<String, String> parseServerParams(String serverUrl) {
		Map<String, String> parsedParams = new HashMap<>();
		if (serverUrl == null) {
			return parsedParams;
		}
		try {
			// The URL is percent-decoded before it is parsed.
			String uriString = URLDecoder.decode(serverUrl, "UTF-8");
			Uri uri = Uri.parse(uriString);
			String host = uri.getHost();
			int port = uri.getPort();
			if (host != null) {
				parsedParams.put("SS_REMOTE_HOST", host);
			}
			// getPort() is -1 when the URL has no port; then no port is stored and nothing is launched.
			if (port != -1) {
				parsedParams.put("SS_REMOTE_PORT", String.valueOf(port));
			}

			String pluginOptions = uri.getQueryParameter("plugin");
			if (pluginOptions != null) {
				parsedParams.put("SS_PLUGIN_OPTIONS", pluginOptions);
			}
		} catch (Throwable e) {
			Crashlytics.logException(e);
		}
		return parsedParams;
	}

	/**
	 * Requires a prior start, since thread is dereferenced. The interrupt breaks waitFor,
	 * destroyProcess ends the child, and join waits for the worker to finish.
	 */
	public void stop() {
		stopped = true;
		thread.interrupt();
		destroyProcess();
		try {
			thread.join();
		} catch (Exception ignored) {
		}
	}
}
