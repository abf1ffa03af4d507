/*
 * Runs SDK background tasks on a fixed pool of three daemon threads named SdkPool-1, SdkPool-2 and
 * so on. Tasks submitted while all three are busy wait in the executor's unbounded queue.
 */
package cn.uc.gamesdk.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * SDK的后台线程池（守护线程，不阻止进程退出）。
 */
public class ThreadPool {

	private static final int POOL_SIZE = 3;

	private static final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
		private int count = 0;

		@Override
		public synchronized Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SdkPool-" + (++count));
			t.setDaemon(true);
			return t;
		}
	});

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
