package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.Fuel
import java.io.File
import org.json.JSONObject

/**
 * Downloads the invoice whose link sits at attributes.link of a JSONObject item; errors before the
 * request is sent are logged with an empty url.
 */
class UtilsClassDownloadInvoice1(val activity: FragmentActivity, val onSuccess:()->Unit, val onException:(Exception)->Unit, val fileName:String): (Any)->Unit {
override fun invoke(item:Any) {
try {
var fileFolder = File(UtilsClass(activity).createMainFolders()+"/Files")
if (!fileFolder.exists()) {
// mkdir creates only the Files level, so its parent must already exist.
fileFolder.mkdir()
}
Fuel.download(((item as JSONObject)).optJSONObject("attributes").optString("link")!!)
.fileDestination(UtilsClassDownloadInvoice11)
        .response(UtilsClassDownloadInvoice112(this, fileFolder, item))
} catch (e:Exception) {
onException(e)
UtilsClass.writeLogs(activity, "", fileName, null, false, null, e)
}
}
}
