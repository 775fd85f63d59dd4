package Utils

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import org.json.JSONObject

/**
 * Shows, on the UI thread, an error naming the invoice link and the downloaded bytes' toString(),
 * or the error's when the download failed.
 */
class UtilsClassDownloadInvoice1121(private val outer:UtilsClassDownloadInvoice112, private val result:Result<ByteArray, FuelError>): Runnable {
override fun run() {
UtilsClass(outer.outer.activity).showError(((outer.item as JSONObject)).optJSONObject("attributes").optString("link")!!,(result.component1() ?: result.component2()).toString())
}
}
