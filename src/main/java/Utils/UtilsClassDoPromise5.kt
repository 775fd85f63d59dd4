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
 * Same handling as UtilsClassDoPromise4, with the background logging tasks held in named classes.
 */
class UtilsClassDoPromise5(val utils: UtilsClass, val responseType:String, val deferred:Deferred<Any, Any>, val activity: FragmentActivity, val url:String, val fileName:String): (Request, Response, Result<FuelJson, FuelError>) -> Unit {
override fun invoke(request:Request, response:Response, result:Result<FuelJson, FuelError>) {
try {
var (json, err) = result
if (err == null) {
// responseType selects how the JSON body is handed to the promise
when (responseType) {
"obj" -> deferred.resolve(json!!.obj())
"array" -> deferred.resolve(json!!.array())
"none" -> deferred.resolve(JSONObject())
}
UtilsClass.writeLogs(activity,url, fileName, response)
} else {
// The promise is rejected before the error log is queued on a background thread.
deferred.reject(err.response)
// The task reads activity, url and fileName back from this instance.
utils.doAsync(task = UtilsClassDoPromise51(this, response))
}
}catch (e:Exception){
deferred.reject(response)
utils.doAsync(task = UtilsClassDoPromise52(this, response, e))
}
}
}
