@file:JvmName("LoggedThreadPoolExecutorKt")

package com.r3.dr.common.util.concurrent

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.apache.logging.log4j.Logger

/**
 * Core equals max with an unbounded queue, so extra tasks wait instead.
 */
fun newLoggedFixedThreadPool(threads: Int, logger: Logger): ExecutorService = LoggedThreadPoolExecutor(
    threads, threads,
    0L, TimeUnit.MILLISECONDS,
    LinkedBlockingQueue(), logger
)
