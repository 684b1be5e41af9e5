/*
 * Runs submitted Runnables on one shared thread pool. GetInstance creates the manager on its first
 * call, and addTask hands each task to that pool.
 */
package com.talveren.apkup.protocols;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpThreadManager {
	private static HttpThreadManager instance = null;
	private ThreadPoolExecutor threadPool;// 线程池

	private HttpThreadManager() {
		// With this unbounded queue, tasks wait beyond the four core threads instead of growing
		// the pool toward eight.
		threadPool = new ThreadPoolExecutor(4, 8, 3, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
	}

	public static HttpThreadManager GetInstance() {
		if (null == instance) {
			instance = new HttpThreadManager();
			return instance;
		}
		return instance;
	}

	public synchronized void addTask(Runnable run) {
		threadPool.execute(run);
	}
}
