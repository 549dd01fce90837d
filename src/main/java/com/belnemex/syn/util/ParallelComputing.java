/*
 * Runs submitted tasks on a fixed pool of twice the processor count, with threads named name-1,
 * name-2 and so on; extra tasks wait in the pool's queue, and close refuses new tasks without
 * waiting for queued ones to finish.
 */
package com.belnemex.syn.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 并行计算线程池
 */
public class ParallelComputing {

	private final ExecutorService executor;

	public ParallelComputing(String name) {
		AtomicInteger index = new AtomicInteger();
		executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2,
				r -> new Thread(r, name + "-" + index.incrementAndGet()));
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * 关闭线程池
	 */
	public void close() {
		executor.shutdown();
	}
}
