/*
 * Turns a Fuel JSON response into the outcome of a Kovenant deferred and logs every call. On
 * success it resolves the deferred with the body in the shape named by responseType and logs
 * directly. A Fuel error rejects with the error's response, and any thrown exception rejects with
 * the raw response; both of these log in the background, passing dataArray if it has items,
 * otherwise dataBodyString.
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
import org.json.JSONObject

class PromiseResponseHandler(
    private val utilsClass: UtilsClass,
    private val responseType: String,
    private val deferred: Deferred<Any, Response>,
    private val activity: FragmentActivity,
    private val url: String,
    private val fileName: String,
    private val dataArray: ArrayList<*>,
    private val dataBodyString: String
): (Request, Response, Result<FuelJson, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<FuelJson, FuelError>) {
        try {
            val (json, err) = result
            if (err == null) {
                // "obj" gives a JSONObject, "array" a JSONArray, "none" an empty JSONObject
                // whatever the body; a null json makes the !! throw, which lands in the catch.
                when(responseType) {
                    "obj" -> deferred.resolve(json?.obj()!!)
                    "array" -> deferred.resolve(json?.array()!!)
                    "none" -> deferred.resolve(JSONObject())
                }
                UtilsClass.writeLogs(activity, url, fileName, res)
            } else {
                deferred.reject(err.response)
                utilsClass.doAsync {
                    UtilsClass.writeLogs(activity, url, fileName, res, true, if (dataArray.isNotEmpty()) dataArray else dataBodyString)
                }
            }
        } catch (e: Exception) {
            deferred.reject(res)
            utilsClass.doAsync {
                UtilsClass.writeLogs(activity, url, fileName, res, false, if (dataArray.isNotEmpty()) dataArray else dataBodyString, e)
            }
        }

    }
}
