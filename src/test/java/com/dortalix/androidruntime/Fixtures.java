package com.dortalix.androidruntime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: app assets from a zip, the GameServer stand-in run as its own process, the engine's
 * calls into private methods, and waiting on the main looper.
 */
public final class Fixtures
{
	/** The assets that the test activities below hand out instead of the build's. */
	public static AssetManager assets = null;

	public static class AssetSlamActivity extends SlamActivity
	{
		@Override
		public AssetManager getAssets()
		{
			return assets;
		}
	}

	public static class AssetDownloadActivity extends SlamDownloadActivity
	{
		@Override
		public AssetManager getAssets()
		{
			return assets;
		}
	}

	/** A SlamActivity of that type, set up from the intent the launcher sends with that platform. */
	public static <T extends SlamActivity> ActivityController<T> startSlam(Class<T> type, String platform)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("platform_downloaded", platform);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Assets holding these files, stored uncompressed so that openFd works. */
	@SuppressWarnings("deprecation")
	public static AssetManager assets(Map<String, byte[]> files) throws Exception
	{
		File apk = File.createTempFile("assets", ".zip");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			for (Map.Entry<String, byte[]> file : files.entrySet())
			{
				ZipEntry entry = new ZipEntry("assets/" + file.getKey());
				CRC32 crc = new CRC32();
				crc.update(file.getValue());
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(file.getValue().length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		AssetManager manager = new AssetManager();
		manager.addAssetPath(apk.getPath());
		return assets = manager;
	}

	/** The GameServer stand-in serving dir, on a free loopback port. */
	public static final class Server implements AutoCloseable
	{
		public final File dir;
		public final String url;
		/** The request lines the server printed, such as "GET /news?uid=7". */
		public final List<String> requests = new CopyOnWriteArrayList<String>();
		private final Process process;

		public Server() throws Exception
		{
			dir = Files.createTempDirectory("server").toFile();
			int port;
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
			{
				port = socket.getLocalPort();
			}
			process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/GameServer.java",
					dir.getPath(), String.valueOf(port)).redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if (out.readLine() == null)
				throw new IllegalStateException("GameServer did not start");
			Thread drain = new Thread(() -> {
				try
				{
					for (String line = out.readLine(); line != null; line = out.readLine())
						requests.add(line);
				}
				catch (Exception e)
				{
				}
			});
			drain.setDaemon(true);
			drain.start();
			url = "http://127.0.0.1:" + port + "/";
		}

		public File put(String path, byte[] bytes) throws Exception
		{
			File file = new File(dir, path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), bytes);
			return file;
		}

		@Override
		public void close()
		{
			process.destroy();
		}
	}

	/** Calls a method by name, as the engine calls the components' private methods. */
	@SuppressWarnings("unchecked")
	public static <T> T call(Object target, String name, Object... args) throws Exception
	{
		for (Method method : target.getClass().getDeclaredMethods())
		{
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
			{
				method.setAccessible(true);
				return (T) method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Runs the main looper, its clock moving 20 ms a round, until the condition holds, for at most
	 * 500 rounds of real time.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int round = 0; round < 500; round++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
