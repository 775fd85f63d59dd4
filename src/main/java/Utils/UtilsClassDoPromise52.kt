package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs an exception thrown while settling the promise, with flag false.
 */
class UtilsClassDoPromise52(private val outer:UtilsClassDoPromise5, private val response:Response, private val e: Exception): (AnkoAsyncContext<UtilsClass>) -> Unit {
override fun invoke(context:AnkoAsyncContext<UtilsClass>) {
UtilsClass.writeLogs(outer.activity,outer.url, outer.fileName, response, false, exception = e)
}
}
