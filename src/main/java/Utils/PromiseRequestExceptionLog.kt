/*
 * Has the same doAsync task shape as PromiseRequestErrorLog and is used when
 * PromiseRequestHandler's own handling throws. It also carries the caught exception into
 * writeLogs.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Holds the handler only for its public activity, url and fileName.
 */
class PromiseRequestExceptionLog(private val outer: PromiseRequestHandler,
                                private val response: Response,
                                private val request: Request,
                               private val e: Exception
)
    : (AnkoAsyncContext<UtilsClass>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<UtilsClass>) {
        // Same as the error log, but passes false and the caught exception, so the entry records
        // the error.
        UtilsClass.writeLogs(outer.activity, outer.url, outer.fileName, response, false, request.parameters, e)
    }
}
