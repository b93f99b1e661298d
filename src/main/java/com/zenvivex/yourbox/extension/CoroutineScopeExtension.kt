/*
 * Wraps launch and async so that each new coroutine carries an exception handler in its context.
 * By default that handler prints the stack trace of any uncaught exception. safeLaunchIO also runs
 * the block on the IO dispatcher by adding it to the same context.
 */
package com.zenvivex.yourbox.extension

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

val defaultExceptionHandler = CoroutineExceptionHandler { _, exception ->
    exception.printStackTrace()
}

fun CoroutineScope.safeAsyncLaunch(
    block: suspend CoroutineScope.() -> Unit,
    exceptionHandler: CoroutineExceptionHandler = defaultExceptionHandler
): Deferred<Unit> = async(exceptionHandler) {
    block()
}

/**
 * The handler is passed as a context element only, so the scope's own dispatcher stays in effect.
 */
fun CoroutineScope.safeLaunch(
    block: suspend CoroutineScope.() -> Unit,
    exceptionHandler: CoroutineExceptionHandler = defaultExceptionHandler
): Job = launch(exceptionHandler) {
    block()
}

/**
 * Launches a coroutine with the IO dispatcher that has a default exception handler.
 */
fun CoroutineScope.safeLaunchIO(
    block: suspend CoroutineScope.() -> Unit,
    exceptionHandler: CoroutineExceptionHandler = defaultExceptionHandler
): Job = launch(Dispatchers.IO + exceptionHandler) {
    block()
}
