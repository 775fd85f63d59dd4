package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.io.File

/**
 * Fuel download destination; every download gets a fresh temp*.tmp file.
 */
object UtilsClassDownloadInvoice11:(Response, Request)->File {
override fun invoke(response:Response, request:Request): File {
        return File.createTempFile("temp", ".tmp")
    }
}
