/*
 * Implements the function type that Anko's doAsync takes as its task. PromiseRequestHandler passes
 * an instance as that task, so writeLogs runs on a background thread.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

class PromiseRequestErrorLog(private val outer: PromiseRequestHandler,
                               private val response: Response,
                               private val request: Request
)
    : (AnkoAsyncContext<UtilsClass>) -> Unit {
    /**
     * Runs inside doAsync and logs with the outer handler's activity, url and fileName plus the
     * request parameters.
     */
    override fun invoke(asyncContext: AnkoAsyncContext<UtilsClass>) {
        UtilsClass.writeLogs(outer.activity, outer.url, outer.fileName, response, true, request.parameters)
    }
}
