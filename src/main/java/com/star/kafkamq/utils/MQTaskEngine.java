package com.star.kafkamq.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the dispatch tasks on a pool of setThreads() threads, and each long-lived loop (the pull
 * handler, the push handlers) on a thread of its own.
 */
public class MQTaskEngine {
	private static int threads = 8;
	private static MQTaskEngine instance = null;
	private final ExecutorService pool;
	private final Map<String, Thread> singles = new ConcurrentHashMap<String, Thread>();

	private MQTaskEngine() {
		pool = Executors.newFixedThreadPool(threads);
	}

	/**
	 * Takes effect only before the first getInstance.
	 */
	public static void setThreads(int threads) {
		MQTaskEngine.threads = threads;
	}

	public static synchronized MQTaskEngine getInstance() {
		if (instance == null) {
			instance = new MQTaskEngine();
		}
		return instance;
	}

	public void submit(Runnable task) {
		pool.submit(task);
	}

	public void submitSingle(Runnable task) {
		Thread thread = new Thread(task, "mq-single-" + singles.size());
		singles.put(thread.getName(), thread);
		thread.start();
	}

	public Map<String, Thread> getThreads() {
		return singles;
	}
}
