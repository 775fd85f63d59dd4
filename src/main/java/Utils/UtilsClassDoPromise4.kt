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

/**
 * Fuel response handler that settles the Kovenant promise and writes the exchange to the log;
 * success logs on the calling thread, failures log through doAsync.
 */
class UtilsClassDoPromise4(val utils:UtilsClass, val responseType:String, val deferred:Deferred<Any, Any>, val activity: FragmentActivity, val url:String, val fileName:String): (Request, Response, Result<FuelJson, FuelError>) -> Unit {
override fun invoke(request:Request, response:Response, result:Result<FuelJson, FuelError>) {
try {
// Result destructures to (value, error), and exactly one of the two is non-null.
var (json, err) = result
if (err == null) {
// responseType selects how the JSON body is handed to the promise
when (responseType) {
"obj" -> deferred.resolve(json!!.obj())
"array" -> deferred.resolve(json!!.array())
"none" -> deferred.resolve(JSONObject())
}
UtilsClass.writeLogs(activity, url, fileName, response)
} else {
// Rejects with the failed HTTP response, not the FuelError itself.
deferred.reject(err.response)
utils.doAsync {
UtilsClass.writeLogs(activity, url, fileName, response, true)
}
}
}catch (e:Exception){
deferred.reject(response)
utils.doAsync {
UtilsClass.writeLogs(activity, url, fileName, response, false, exception = e)
}
}
}
}
