package jp.co.norvitra.mnw.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import example.ads.AdNetworkServer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Unity's host part under Robolectric: the ad network stand-in behind the JVM's proxy settings,
 * an Activity as UnityPlayer.currentActivity, and a bounded wait for the SDK's work.
 */
final class UnityHost
{
	// The SDK's AsyncTasks run one at a time, as on AsyncTask's serial executor, and are counted.
	private static final ExecutorService tasks = Executors.newSingleThreadExecutor();
	private static final AtomicInteger pendingTasks = new AtomicInteger();
	// What a task threw; on a device it would end the app.
	private static final AtomicReference<RuntimeException> taskFailure = new AtomicReference<RuntimeException>();

	final AdNetworkServer adNetwork;
	final Activity activity;

	UnityHost() throws IOException
	{
		adNetwork = new AdNetworkServer();
		System.setProperty("http.proxyHost", adNetwork.address().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(adNetwork.address().getPort()));
		ShadowPausedAsyncTask.overrideExecutor(task ->
		{
			pendingTasks.incrementAndGet();
			tasks.execute(() ->
			{
				try
				{
					task.run();
				}
				catch (RuntimeException e)
				{
					taskFailure.compareAndSet(null, e);
				}
				finally
				{
					pendingTasks.decrementAndGet();
				}
			});
		});
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		UnityPlayer.sentMessages.clear();
		taskFailure.set(null);
	}

	/**
	 * Runs the main looper until the SDK's background tasks are done and the looper is idle;
	 * fails after 20 seconds, or when a task threw.
	 */
	void settle() throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (taskFailure.get() != null)
			{
				throw new AssertionError("an SDK task threw", taskFailure.get());
			}
			if ((pendingTasks.get() == 0) && shadowOf(Looper.getMainLooper()).isIdle())
			{
				return;
			}
			if (System.currentTimeMillis() > deadline)
			{
				throw new AssertionError("the SDK's tasks did not finish in 20 seconds");
			}
			Thread.sleep(10);
		}
	}
}
