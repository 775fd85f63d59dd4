/*
 * Fuel calls invoke once per response, and the outcome settles the Kovenant deferred whose promise
 * doPromise callers read through success and fail. Successes are logged at once on the calling
 * thread. Failures are logged in the background through doAsync on utilsClass.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.result.Result
import nl.komponents.kovenant.Deferred
import org.jetbrains.anko.doAsync

/**
 * Response handler that settles the promise with the JSON object, logging a failure through
 * PromiseRequestErrorLog and an exception through PromiseRequestExceptionLog in the background.
 */
class PromiseRequestHandler(
    private val utilsClass: UtilsClass,
    private val deferred: Deferred<Any?, Response>,
    val activity: FragmentActivity,
    val url: String,
    val fileName: String
) : (Request, Response, Result<FuelJson, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (json, err) = result
            if (err == null) {
                // obj() parses the body as a JSON object, so an array body throws and takes the
                // catch path.
                deferred.resolve(json!!.obj())
                UtilsClass.writeLogs(activity, url, fileName, res)
            } else {
                // The rejection value is the failed response, which fail handlers pass to
                // showErrorDialog.
                deferred.reject(err.response)
                utilsClass.doAsync(task = PromiseRequestErrorLog(this, res, req))
            }
        } catch (e: Exception) {
            deferred.reject(res)
            utilsClass.doAsync(task = PromiseRequestExceptionLog(this, res, req, e))
        }
    }
}
