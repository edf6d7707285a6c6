/*
 * Holds two executors shared by the whole program and created when the class loads. Each has an
 * unbounded queue, and because core size equals maximum size their threads stay alive.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {

	//shared pool of seven worker threads
	private static ThreadPoolExecutor workerPool = new ThreadPoolExecutor(
		7,
		7,
		50000l,
		TimeUnit.MILLISECONDS,
		new LinkedBlockingQueue());

	//single-threaded pool, tasks run one after another
	private static ThreadPoolExecutor serialPool = new ThreadPoolExecutor(
		1,
		1,
		50000l,
		TimeUnit.MILLISECONDS,
		new LinkedBlockingQueue());
	
	/**
	 * Returns the shared instance, so shutting it down stops it for every caller.
	 */
	public static ThreadPoolExecutor getWorkerPool(){
		return workerPool;
	}
	
	public static ThreadPoolExecutor getSerialPool(){
		return serialPool;
	}
	
}
