/*
 * Provides a thread pool that logs errors escaping its tasks, whether thrown directly or held
 * inside a completed future. After each task, afterExecute takes the thrown error or, if there is
 * none, calls get on the future to surface the stored one, then logs it at error level.
 * newLoggedFixedThreadPool builds a fixed-size pool over an unbounded queue.
 */
package com.r3.dr.common.util.concurrent

import java.util.concurrent.BlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.apache.logging.log4j.Logger

/**
 * Thread pool that logs any exceptions that were not handled.
 */
internal class LoggedThreadPoolExecutor(
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    val logger: Logger
) : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue) {

    override fun afterExecute(r: Runnable?, throwable: Throwable?) {
        super.afterExecute(r, throwable)
        var t = throwable
        if (t == null) {
            try {
                // Tasks given to submit are wrapped in a Future that keeps their exception, so
                // throwable is null; get() rethrows it as ExecutionException.
                if (r is Future<*> && r.isDone) {
                    r.get()
                }
            } catch (interrupted: InterruptedException) {
                // Restores the interrupt flag so that swallowing the exception does not lose the
                // worker's interruption.
                Thread.currentThread().interrupt()
            } catch (cancelled: CancellationException) {
                // Cancellation is expected, so it is logged only at trace level and never as an
                // error.
                logger.trace("Thread cancelled.")
            } catch (otherError: Throwable) {
                // Unwraps ExecutionException so the log shows the task's own error rather than the
                // wrapper.
                t = (otherError as? ExecutionException)
                    ?.cause ?: otherError
            }
        }
        t?.run {
            logger.error(localizedMessage, this)
        }
    }
}

/**
 * Core and maximum sizes are equal and keep-alive is zero, so the pool never grows past threads
 * workers, and extra tasks wait in the queue without limit.
 */
fun newLoggedFixedThreadPool(threads: Int, logger: Logger): ExecutorService = LoggedThreadPoolExecutor(
    threads, threads,
    0L, TimeUnit.MILLISECONDS,
    LinkedBlockingQueue(), logger
)
