package Utils

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * Download completion handler that copies the bytes into fileFolder and opens them through the
 * file provider as a PDF.
 */
class UtilsClassDownloadInvoice112(val outer:UtilsClassDownloadInvoice1, val fileFolder:File, val item:Any): (Request, Response, Result<ByteArray, FuelError>)->Unit {
override fun invoke(request:Request, response:Response, result:Result<ByteArray, FuelError>) {
try {
// The PDF is stored under the MD5 of its link
val output = File(fileFolder.absolutePath+"/"+UtilsClass(outer.activity).md5(((item as JSONObject)).optJSONObject("attributes").optString("link")!!)+".pdf")
// component1() is null on a failed download, so !! throws before the file is created and the
// catch path reports it.
val data = result.component1()!!
val os = BufferedOutputStream(FileOutputStream(output))
os.write(data)
os.flush()
os.close()
val outputFilePath = output.absolutePath
UtilsClass.handleFileProvider(outer.activity,outputFilePath,"application/pdf")
outer.onSuccess()
} catch (e:Exception) {
outer.onException(e)
outer.activity.runOnUiThread(UtilsClassDownloadInvoice1121(this, result))
}
}
}
