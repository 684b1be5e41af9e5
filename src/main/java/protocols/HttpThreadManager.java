/*
 * Hands Runnables to one shared thread pool through a lazily created singleton.
 */
package protocols;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpThreadManager
{
	private static HttpThreadManager instance = null;
	private ThreadPoolExecutor threadPool;
	private HttpThreadManager(){
		// Four core threads, eight at most, with idle extra threads kept for three seconds.
		// Because the queue is unbounded, tasks wait in it once the four core threads are busy.
		threadPool = new ThreadPoolExecutor(4, 8, 3, TimeUnit.SECONDS,
				new LinkedBlockingQueue());
	}
	public static HttpThreadManager GetInstance(){
		if (instance == null)
		{
			instance = new HttpThreadManager();
		}
		return instance;
	}
	public synchronized void addTask(Runnable r)
	{
			threadPool.execute(r);
	}
}
