package Utils

import com.github.kittinunf.fuel.core.Response

/**
 * Adapter that forwards the response to onError unchanged.
 */
class UtilsClassDownloadInvoice2(private val onError:(Response)->Unit): (Response)->Unit {
override fun invoke(response:Response) {
onError(response)
}
}
