package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that logs a FuelError response, passing true as UtilsClassDoPromise4 does.
 */
class UtilsClassDoPromise51(private val outer:UtilsClassDoPromise5, private val response:Response): (AnkoAsyncContext<UtilsClass>) -> Unit {
override fun invoke(context:AnkoAsyncContext<UtilsClass>) {
UtilsClass.writeLogs(outer.activity,outer.url, outer.fileName, response, true)
}
}
