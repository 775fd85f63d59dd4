/*
 * Gathers the app's shared helpers: a date-range dialog, error logging and alerts, MD5 naming,
 * folder creation, permission requests, image rotation and resizing, and networking. doPromise
 * wraps each Fuel request in a Kovenant deferred, logs the outcome through writeLogs, and then
 * either resolves with the parsed JSON or rejects with the Response. downloadInvoice and
 * getConfigData chain that promise into the nested callable classes. InvoicePdfDownloader and
 * InvoicePdfSaver fetch a PDF, store it under an MD5 name and open it through the FileProvider,
 * while SupportEmailSaver and UserSaveTask store the config's support e-mail and refresh
 * GlobalVariableClass. The instance methods that show dialogs or build folders need the
 * constructor's activity; the companion methods receive their context as an argument.
 */
package Utils

import Models.UserInfoInterface
import Models.UserInfoModel
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import android.os.Environment
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.anthonycr.grant.PermissionsManager
import com.anthonycr.grant.PermissionsResultAction
import com.balysv.materialripple.MaterialRippleLayout
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.valnovia.app4DaycareParentApp.R
import com.valnovia.app4daycareparentapp.GlobalVariableClass
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * The activity is optional because doPromise runs on an instance built as UtilsClass() with no
 * activity; showDateDialog, showError and createMainFolders throw NullPointerException when it is
 * missing.
 */
class UtilsClass(val context: FragmentActivity? = null) {

    /**
     * Shows a dialog with two DateTimeField views added to its custom layout. The ripple wrapper
     * and the button inside it both run the same validation through onSetValue. Throws
     * NullPointerException when the class was built without an activity.
     */
    fun showDateDialog(onSuccess : (startDate: String, endDate: String) -> Unit) {
        if (context != null) {
            val dialog = MaterialDialog(context)
                .cornerRadius(10f)
                .title(R.string.dateFilter)
                .customView(R.layout.search_by_date_dialog_layout)
            dialog.show()
            val startDate = DateTimeField(context, context.getString(R.string.startDate))
            val endDate = DateTimeField(context, context.getString(R.string.endDate))
            dialog.getCustomView().findViewById<LinearLayout>(R.id.searchByDateCustomLayout).addView(startDate.field)
            dialog.getCustomView().findViewById<LinearLayout>(R.id.searchByDateCustomLayout).addView(endDate.field)
            // The field values are read when the user clicks, not when the dialog is built, so
            // each click checks the current input.
            dialog.getCustomView().findViewById<MaterialRippleLayout>(R.id.mp_submitButton).setOnClickListener {
                onSetValue(startDate.getValue(), endDate.getValue(), dialog, onSuccess)
            }
            dialog.getCustomView().findViewById<Button>(R.id.submitButton).setOnClickListener {
                onSetValue(startDate.getValue(), endDate.getValue(), dialog, onSuccess)
            }
        } else {
            throw NullPointerException()
        }
    }

    /**
     * Closes the dialog and calls onSuccess only when the pair passes validation; otherwise it
     * shows a toast and leaves the dialog open for another try.
     */
    private fun onSetValue(startDate: String, endDate: String, dialog: MaterialDialog, onSuccess : (startDate: String, endDate: String) -> Unit) {
        when {
            startDate.isNotEmpty() && endDate.isNotEmpty() -> {
                // This is a plain string comparison: "2020-01-10" against "2020-01-05" is greater,
                // so the dialog closes. Equal strings are rejected, so the end must sort strictly
                // after the start.
                if (endDate.compareTo(startDate) <= 0){
                    Toast.makeText(context, context?.getString(R.string.dateFilterError), Toast.LENGTH_SHORT).show()
                } else {
                    dialog.cancel()
                    onSuccess(startDate, endDate)
                }
            }
            // When only the end date is given, the callback receives an empty startDate. Any
            // non-empty end compares greater than the empty start, so this case closes the dialog.
            startDate.isEmpty() && endDate.isNotEmpty() -> {
                if (endDate.compareTo(startDate) <= 0){
                    Toast.makeText(context, context?.getString(R.string.dateFilterError), Toast.LENGTH_SHORT).show()
                } else {
                    dialog.cancel()
                    onSuccess(startDate, endDate)
                }
            }
            startDate.isNotEmpty() && endDate.isEmpty() -> {
                // an empty end date is not compared with the start date
                dialog.cancel()
                onSuccess(startDate, endDate)
            }
            else -> Toast.makeText(context, context?.getString(R.string.atLeastOneFieldIsRequired), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * method to log an error with its data and show an unable to connect dialog
     */
    fun showError(filePath: String, data: String){
        // Writes the path and data between matching marker lines to the log file, then shows a
        // single-button alert.
        if (context != null) {
             LogFileClass(context).apply {
                error("======> Get File Error $filePath")
                error(data)
                error("======> Get File Error $filePath")
            }
        }else{
            throw NullPointerException()
        }
        // context is known to be non-null here, because the else branch above has already thrown.
        val dialog = MaterialDialog(context)
            .cornerRadius(10f)
            .title(R.string.alert)
            .message(R.string.unableToConnect)
            .positiveButton(R.string.ok)
        dialog.show()
    }

    //Function to calculate the Md5 hex string of a text
    fun md5(s: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(s.toByteArray())

            val sb = StringBuilder()
            for (b in md.digest()) {
                // Masking with 0xFF turns the signed byte into 0..255, so a byte of -1 becomes
                // "ff" rather than "ffffffff".
                var hex = Integer.toHexString(0xFF and b.toInt())
                // Pads single-digit values, for example 10 becomes "a" and then "0a", so every
                // byte adds exactly two characters and the digest becomes 32 hex characters.
                while (hex.length < 2) hex = "0$hex"
                sb.append(hex)
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            // The url argument is non-empty, so writeLogs records the full exception block;
            // callers then get an empty string instead of a hash.
            writeLogs(context, "md5 algorithm", "Attachments", exception = e)
            return ""
        }
    }

    /**
     * Builds <external storage>/<app name>/Media one level at a time and returns the Media path;
     * InvoicePdfDownloader appends "/Files" to it. mkdir creates a single level, so the app folder
     * must be made before Media.
     */
    fun createMainFolders(): String{
        // create app folder
        var filePath = "${Environment.getExternalStorageDirectory()}/" + context!!.getString(R.string.app_name)
        var fileName = File(filePath)
        if (!fileName.exists()) {
            fileName.mkdir()
        }

        // create Media folder
        filePath = "${fileName.absolutePath}/Media"
        fileName = File(filePath)
        if (!fileName.exists()) {
            fileName.mkdir()
        }

        return fileName.absolutePath
    }


    companion object {
        /** Method to write Logs
         * @param url url of request
         * @param fileName name of file request sent from
         * @param response response result sent with request, null if not been set with value
         * @param isError true for a failed response, false if not been set with value
         * @param postData data sent with the request, logged on errors
         * @param exception exception error from the method called
         */
        fun writeLogs(context: Context?, url: String, fileName: String, response: Response? = null, isError: Boolean = false, postData : Any? = null, exception: Exception? = null) {
            // Writes one block per call. A failed response is logged at error level with its post
            // data, an exception is logged with its message, and anything else is logged as a
            // success at info level.
            val log = LogFileClass(context)
            // The branches are checked in order, so a call with isError true and an exception logs
            // only the response-error block and not the exception message.
            when {
                isError -> {
                    log.error("======> Response Error $url")
                    log.error("======> File Name $fileName")
                    if (postData != null) {
                        log.error("===> Post Data <===")
                        log.error(postData.toString())
                        log.error("===> Post Data <===")
                    }
                    log.error("Status : ${response?.statusCode}")
                    // When response is null the safe call yields null, which is not "", so the
                    // line "Error Received : null" is still written.
                    if (response?.responseMessage != "") {
                        log.error("Error Received : ${response?.responseMessage}")
                    }
                    log.error("Full Response : $response")
                    log.error("======> Response Error $url")
                }
                exception != null -> {
                    // An empty url marks an exception raised outside a request
                    // (InvoicePdfDownloader passes ""), so only the message is logged.
                    if (url.isNotEmpty()){
                        log.error("======> Exception $url")
                        log.error("======> File Name $fileName")
                        if (postData != null) {
                            log.error("===> Post Data <===")
                            log.error(postData.toString())
                            log.error("===> Post Data <===")
                        }
                        log.error("Status : ${response?.statusCode}")
                        if (response?.responseMessage != "") {
                            log.error("Error Received : ${response?.responseMessage}")
                        }
                        log.error("Full Response : $response")
                        log.error("Exception Message : ${exception.message}")
                        log.error("======> Exception $url")
                    }else{
                        log.error("Exception Message : ${exception.message}")
                    }
                }
                else -> {
                    log.info("======> Response Success $url")
                    log.info("======> File Name $fileName")
                    log.info("Status : ${response?.statusCode}")
                    log.info("======> Response Success $url")
                }
            }
        }

        /**
         * Delegates to PermissionsManager. The name of a denied permission is not forwarded;
         * onDenied receives no argument.
         */
        fun requestPermissions(activity: AppCompatActivity, listOfPermissions: Array<String>, onSuccess: () -> Unit = {}, onDenied: () -> Unit = {}) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, listOfPermissions, object : PermissionsResultAction() {
                override fun onGranted() {
                    onSuccess()
                }

                override fun onDenied(permission: String) {
                    onDenied()
                }
            })
        }

        /**
         * Wraps the file in a content URI under the app's FileProvider authority. The intent is
         * started only when some installed activity can resolve it; if none can, nothing happens.
         */
        fun handleFileProvider(context: Context, filePath: String, dataAndType: String = "image/*", intentActions: String = Intent.ACTION_VIEW, intentFlag: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION){
            try {
                val intent = Intent(intentActions)
                // Assigning flags replaces any existing ones, so intentFlag is the only flag
                // before NEW_TASK is added on older releases.
                intent.flags = intentFlag
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.valnovia.app4DaycareParentApp.fileprovider", File(filePath)), dataAndType)
                if (intent.resolveActivity(context.packageManager) != null) {
                    // On API 25 and lower the intent gets FLAG_ACTIVITY_NEW_TASK and is started
                    // from the given context; newer releases start it through ActivityCompat.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1){
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } else {
                        ActivityCompat.startActivity(context, intent, null)
                    }
                }
            } catch (e: Exception) {
                // Failures are printed and swallowed. getUriForFile, for example, throws
                // IllegalArgumentException for a path outside the provider's configured roots.
                e.printStackTrace()
            }
        }

        /**
         * Chooses how to show a failed response. The empty state is used only when dataSize is 0,
         * otherwise a toast; the default of 1 means a caller without a list shows only toasts.
         */
        fun showErrorDialog(res: Response, context: Activity, prlEmptystate: ProgressConstraintLayout? = null, dataSize : Int? = 1){
            try {
                var msg = ""
                when {
                    // A status of -1 is handled like a busy server and, as in the empty-body case,
                    // shows something only when dataSize is 0.
                    res.statusCode != -1 -> {
                        // check if the response has a 'message'.
                        if (res.body().isEmpty() || !JSONObject(String(res.body().toByteArray())).has("message")) {
                            // if there is no message value, handle all the object values as a message separated with a new line.
                            if (res.body().isEmpty()) {
                                // a response with an empty body is shown as server is busy.
                                context.runOnUiThread {
                                    // With a non-zero or null dataSize, an empty body shows
                                    // nothing at all.
                                    if (dataSize == 0) {
                                        //server is busy , try again later
                                        prlEmptystate?.showError("", context.getString(R.string.serverBusyError))
                                    }
                                }
                            } else {
                                val json = JSONObject(String(res.body().toByteArray()))
                                // Without a "message" key, every value becomes a "- " line, e.g.
                                // {"a":"x","b":"y"} builds "- x\n- y", shown in one toast.
                                json.keys().forEach { key ->
                                    msg = if (msg.isEmpty()) {
                                        "- " + JSONObject(String(res.body().toByteArray())).optString(key, "")
                                    } else {
                                        "$msg\n" + "- " + JSONObject(String(res.body().toByteArray())).optString(key, "")
                                    }
                                }
                                // Every UI call is posted to the activity's UI thread, so this
                                // method may run on a network callback thread.
                                context.runOnUiThread {
                                    ProgressErrorToast.showToast(context, msg, type = -1)
                                }
                            }
                        } else {
                            // A body with a "message" key shows only that value; it fills the
                            // empty state when dataSize is 0 and appears in a toast otherwise.
                            context.runOnUiThread {
                                if (dataSize == 0) {
                                    prlEmptystate?.showError("", JSONObject(String(res.body().toByteArray())).getString("message"))
                                } else {
                                    ProgressErrorToast.showToast(context, JSONObject(String(res.body().toByteArray())).getString("message"), type = -1)
                                }
                            }
                        }
                    }
                    else -> {
                        context.runOnUiThread {
                            if (dataSize == 0) {
                                prlEmptystate?.showError("", context.getString(R.string.serverBusyError))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A body that is not a JSON object makes the JSONObject constructor throw, and it
                // ends here as the generic unable-to-connect toast.
                context.runOnUiThread {
                    ProgressErrorToast.showToast(context, context.getString(R.string.unableToConnect), type = -1)
                }
            }
        }

        /**
         * Matches case-insensitively, so "MALE" and "Male" get the male image; null and every
         * other value, including an empty string, get the female one.
         */
        fun getChildDefaultImage(gender: String?): Int {
            // Locale.ROOT keeps the lowercasing independent of the device language, for example
            // Turkish dotted and dotless i.
            return when (gender?.toLowerCase(Locale.ROOT)) {
                "male" -> R.drawable.default_male
                else -> R.drawable.default_female
            }
        }

        /**
         * Rotates the image, scales each side to 30% and overwrites the same path as a JPEG at
         * quality 100. For example, a rotation of 90 turns 4000x3000 into 3000x4000, which is
         * saved as 900x1200.
         */
        fun reSaveBitmap(path: String, rotation:Int?) {
            try {
                val bitmap = BitmapFactory.decodeFile(path)
                // A null rotation, or a file BitmapFactory cannot decode, throws
                // NullPointerException inside checkRotationFromCamera. The catch then leaves the
                // file untouched; because getRotation returns null for upright images, its result
                // passed straight in makes reSaveBitmap leave such images unchanged.
                val bitmapImage = checkRotationFromCamera(bitmap, rotation)
                // Filtering is off (false), so the downscale picks pixels without smoothing.
                val bitmapResizedImage = Bitmap.createScaledBitmap(bitmapImage, (bitmapImage.width * 0.3f).toInt(), (bitmapImage.height * 0.3f).toInt(), false)
                val fOut = FileOutputStream(path)
                bitmapResizedImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.flush()
                fOut.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Rotates about the origin; createBitmap then fits the result into a new bitmap, so a 90
         * or 270 degree turn swaps width and height.
         */
        private fun checkRotationFromCamera(b: Bitmap?, rotation: Int?): Bitmap {
            val matrix = Matrix()
           matrix.postRotate(rotation?.toFloat() ?: throw NullPointerException())

            return Bitmap.createBitmap(b ?: throw NullPointerException(), 0, 0, b.width, b.height, matrix, true)
        }

        /**
         * Maps the EXIF orientation to clockwise degrees. Normal and mirrored orientations, a
         * missing tag (read as ORIENTATION_NORMAL) and any read error all give null.
         */
        fun getRotation(imagePath: String): Int? {

            try {
                val imgFile = File(imagePath)
                val exif: ExifInterface
                exif = ExifInterface(imgFile.absolutePath)
                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )

                return when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    else -> null
                }

            } catch (e: Exception) {
                e.printStackTrace();
            }

            return null

        }

        /**
         * Routes a request through the local synchronized implementation instead of
         * PermissionsManager. The default collections are new on every call, so pending state
         * carries over only when the caller passes the same sets each time.
         */
        fun requestPermissions(activity: AppCompatActivity, listOfPermissions: Array<String>, onSuccess: () -> Unit = {}, onDenied: () -> Unit = {},
                               requestCodePermission : Int,  mPendingRequests: HashSet<String>? = HashSet(1), mPendingActions :ArrayList<PermissionsResultAction>? = ArrayList(1)) {

            requestPermissionsIfNecessaryForResult(activity, listOfPermissions, object : PermissionsResultAction() {
                override fun onGranted() {
                    onSuccess()
                }

                override fun onDenied(permission: String) {
                    onDenied()
                }
            }, requestCodePermission, mPendingRequests, mPendingActions)
        }

        /**
         * Does nothing for a null activity. Below Android M every permission is answered at once
         * from checkSelfPermission. From M on, granted permissions are answered at once and the
         * missing ones are requested together under requestCode.
         */
        @Synchronized
        fun requestPermissionsIfNecessaryForResult(activityPermission: Activity?,
                                                   permissions: Array<String>, action: PermissionsResultAction?, requestCode: Int, mPendingRequests: HashSet<String>? = HashSet(1), mPendingActions :ArrayList<PermissionsResultAction>? = ArrayList(1)) {
            if (activityPermission != null) {
                // The action is registered and stored before any result is delivered, so it
                // already knows which permissions it is waiting for.
                addPendingAction(permissions, action, mPendingActions)

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    for (permission in permissions) {
                        if (action != null) {
                            if (ActivityCompat.checkSelfPermission(activityPermission, permission) != PackageManager.PERMISSION_GRANTED) {
                                action.onResult(permission, PackageManager.PERMISSION_DENIED)
                            } else {
                                action.onResult(permission, PackageManager.PERMISSION_GRANTED)
                            }
                        }
                    }
                } else {
                    val permList = ArrayList<String>(1)
                    for (perm in permissions) {
                        if (ActivityCompat.checkSelfPermission(activityPermission, perm) != PackageManager.PERMISSION_GRANTED) {
                            // Reached only for a missing permission, so a null pending set throws
                            // only when something actually has to be requested.
                            mPendingRequests ?: throw NullPointerException()
                            // A permission already in the pending set is skipped, so its
                            // outstanding request is not asked for a second time.
                            if (!mPendingRequests.contains(perm)) {
                                permList.add(perm)
                            }
                        } else if (action != null) {
                            action.onResult(perm, PackageManager.PERMISSION_GRANTED)
                        }
                    }

                    // When every permission is granted or already pending, no system dialog is
                    // opened.
                    if (permList.isNotEmpty()) {
                        mPendingRequests?: throw NullPointerException()
                            mPendingRequests.addAll(permList)
                        // Activity.requestPermissions exists only from API 23, which this branch
                        // guarantees by the version check above.
                        activityPermission.requestPermissions(permList.toTypedArray(), requestCode)
                    }
                }
            }
        }

        @Synchronized
        private fun addPendingAction(permissions: Array<String>, action: PermissionsResultAction?, mPendingActions: ArrayList<PermissionsResultAction>? = ArrayList(1)) {
            if (action == null) {
                return
            }
            action.registerPermissions(permissions)
            mPendingActions ?: throw NullPointerException()
            mPendingActions.add(action)
        }
    }

    /**
     * function to make network request
     * @param activity activity the request is made from
     * @param headers request headers
     * @param fileName name of file the request sent from
     * @param url url to be sent
     * @param method (GET, POST, UPLOAD, DELETE) method of the request
     * @param  responseType type of response returned from webservice ("obj" for a json object)
     * @param  imagePath path of the image file to upload
     * @param  imageKeyName key name of the uploaded image
     * @param  dataArray data that needs to be sent in request body
     * @param  dataBodyString data that needs to be sent in request body (only in post request when dataArray is empty)
     */

    fun doPromise(activity: FragmentActivity, headers: Map<String, String> = mapOf(), fileName: String, url: String, method: String = "GET",
                  responseType: String = "obj", imagePath: String = "", imageKeyName: String = "", dataArray: List<Pair<String, Any?>>? = ArrayList(), dataBodyString: String = ""): Promise<Any, Response> {
        // The deferred is settled once, inside the Fuel callback of the chosen branch. A method
        // string other than the four handled ones starts no request, and the returned promise is
        // never settled.
        val deferred = deferred<Any, Response>()

        when (method) {
            "UPLOAD" -> {
                Fuel.upload(url).add(FileDataPart(File(imagePath), name = imageKeyName))
                    .header(headers)
                    .responseJson { _, response, result ->
                        result.fold({ data ->
                            writeLogs(activity, url, fileName, response)
                            // "obj" resolves with a JSONObject and any other responseType with a
                            // JSONArray, so a mismatched body fails inside this callback.
                            deferred.resolve(if (responseType == "obj") data.obj() else data.array())
                        }, {
                            writeLogs(activity, url, fileName, response, isError = true)
                            deferred.reject(response)
                        })
                    }
            }
            "GET" -> {
                url.httpGet().header(headers)
                    .responseJson { _, response, result ->
                        result.fold({ data ->
                            writeLogs(activity, url, fileName, response)
                            deferred.resolve(if (responseType == "obj") data.obj() else data.array())
                        }, {
                            writeLogs(activity, url, fileName, response, isError = true)
                            deferred.reject(response)
                        })
                    }
            }
            "POST" -> {
               // dataArray!! throws when null is passed. A non-empty list is sent as form
               // parameters; an empty one falls back to the raw dataBodyString body.
               if (dataArray!!.isNotEmpty()){
                   url.httpPost(dataArray).header(headers)
                       .responseJson { _, response, result ->
                           result.fold({ data ->
                               writeLogs(activity, url, fileName, response)
                               deferred.resolve(if (responseType == "obj") data.obj() else data.array())
                           }, {
                               // The request data is written only to error logs; success logs
                               // contain just the url, the file name and the status.
                               writeLogs(activity, url, fileName, response, isError = true, postData = dataArray)
                               deferred.reject(response)
                           })
                       }
               }else{
                   url.httpPost().header(headers).body(dataBodyString)
                       .responseJson { _, response, result ->
                           result.fold({ data ->
                               writeLogs(activity, url, fileName, response)
                               deferred.resolve(if (responseType == "obj") data.obj() else data.array())
                           }, {
                               writeLogs(activity, url, fileName, response, isError = true, postData = dataBodyString)
                               deferred.reject(response)
                           })
                       }
               }
            }
            "DELETE" -> {
                url.httpDelete().header(headers)
                    .responseJson { _, response, result ->
                        result.fold({ data ->
                            writeLogs(activity, url, fileName, response)
                            deferred.resolve(if (responseType == "obj") data.obj() else data.array())
                        }, {
                            writeLogs(activity, url, fileName, response, isError = true)
                            deferred.reject(response)
                        })
                    }
            }
        }

        return deferred.promise
    }

    /**
     * Fetches the invoice, then downloads its PDF and opens it (InvoicePdfDownloader).
     * onSuccess receives no data; an exception is logged and passed to onException.
     */
    fun downloadInvoice(activity: FragmentActivity?, globalVariableClass: GlobalVariableClass, invoiceId: Int, fileName: String, onSuccess: () -> Unit, onException: (Exception) -> Unit, onError: (Response) -> Unit) {
        // The request runs on a context-free instance, since doPromise uses only the activity
        // passed to it.
        val uc = UtilsClass()
        val url = "https://service.example/api/parents/invoices/$invoiceId"
        activity?: throw NullPointerException()
        // The log name is fixed here; the fileName parameter is used only when
        // InvoicePdfDownloader logs an exception.
        uc.doPromise(activity, mapOf("token" to globalVariableClass.userToken), "NotificationFragment", url)
            .success(InvoicePdfDownloader(activity, onSuccess, onException, fileName))
            .fail(ErrorForwarder(onError))

    }

    /**
     * Fetches the configuration, lets SupportEmailSaver store its support e-mail, then passes the
     * JSON to onSuccess; the default "obj" response type makes the JSONObject cast hold.
     */
    fun getConfigData(activity: FragmentActivity?, user: UserInfoModel?, fileName: String, db : UserInfoInterface, globalVariableClass: GlobalVariableClass, onSuccess: (JSONObject) -> Unit, onError: (Response) -> Unit = {}) {
        val uc = UtilsClass()
        val url = "https://service.example/api/configs"

        activity?:throw NullPointerException()
        uc.doPromise(activity, mapOf("token" to globalVariableClass.userToken), fileName, url)
            .success(SupportEmailSaver(uc, user, db, globalVariableClass, activity) { data -> onSuccess(data as JSONObject) })
            .fail { onError(it) }
    }

    /**
     * A Fuel responseJson handler that settles a Deferred and logs the outcome. Failures are
     * logged on a background thread via doAsync, while successes are logged on the thread that
     * runs the handler.
     */
    class PromiseSettler(val utils:UtilsClass, val responseType:String, val deferred:Deferred<Any, Any>, val activity: FragmentActivity, val url:String, val fileName:String): (Request, Response, Result<FuelJson, FuelError>) -> Unit {
        override fun invoke(request:Request, response:Response, result:Result<FuelJson, FuelError>) {
            try {
                // Exactly one of the value and the error is non-null, which decides the branch
                // below.
                var (json, err) = result
                if (err == null) {
                    // responseType selects how the JSON body is handed to the promise
                    when (responseType) {
                        "obj" -> deferred.resolve(json!!.obj())
                        "array" -> deferred.resolve(json!!.array())
                        "none" -> deferred.resolve(JSONObject())
                    }
                    // A responseType other than the three handled values leaves the deferred
                    // unsettled, yet the success line is still logged.
                    UtilsClass.writeLogs(activity, url, fileName, response)
                } else {
                    // Rejects with the response carried by the FuelError rather than the handler's
                    // response argument.
                    deferred.reject(err.response)
                    utils.doAsync {
                        UtilsClass.writeLogs(activity, url, fileName, response, true)
                    }
                }
            }catch (e:Exception){
                // Reached, for example, when obj() meets an array body; the url is non-empty, so
                // writeLogs records the full exception block.
                deferred.reject(response)
                utils.doAsync {
                    UtilsClass.writeLogs(activity, url, fileName, response, false, exception = e)
                }
            }
        }
    }

    /**
     * Same handling as PromiseSettler, with the background logging tasks held in named classes.
     */
    class PromiseSettlerWithLogTasks(val utils: UtilsClass, val responseType:String, val deferred:Deferred<Any, Any>, val activity: FragmentActivity, val url:String, val fileName:String): (Request, Response, Result<FuelJson, FuelError>) -> Unit {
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
                    deferred.reject(err.response)
                    // FailedResponseLogTask reads activity, url and fileName back from this
                    // settler.
                    utils.doAsync(task = FailedResponseLogTask(this, response))
                }
            }catch (e:Exception){
                deferred.reject(response)
                utils.doAsync(task = ExceptionLogTask(this, response, e))
            }
        }
    }

    /**
     * Background task that logs a FuelError response, passing true as PromiseSettler does.
     */
    class FailedResponseLogTask(private val outer:PromiseSettlerWithLogTasks, private val response:Response): (AnkoAsyncContext<UtilsClass>) -> Unit {
        override fun invoke(context:AnkoAsyncContext<UtilsClass>) {
            UtilsClass.writeLogs(outer.activity,outer.url, outer.fileName, response, true)
        }
    }

    /**
     * Logs the exception through writeLogs' exception branch, reading activity, url and fileName
     * from the outer settler.
     */
    class ExceptionLogTask(private val outer:PromiseSettlerWithLogTasks, private val response:Response, private val e: Exception): (AnkoAsyncContext<UtilsClass>) -> Unit {
        override fun invoke(context:AnkoAsyncContext<UtilsClass>) {
            UtilsClass.writeLogs(outer.activity,outer.url, outer.fileName, response, false, exception = e)
        }
    }

    /**
     * Expects a JSONObject with attributes.link. It ensures a Files folder exists under Media,
     * downloads the link into a temporary file, and hands the bytes to InvoicePdfSaver.
     */
    class InvoicePdfDownloader(val activity: FragmentActivity, val onSuccess:()->Unit, val onException:(Exception)->Unit, val fileName:String): (Any)->Unit {
        override fun invoke(item:Any) {
            try {
                // createMainFolders needs a context, so a new instance is built around the same
                // activity.
                var fileFolder = File(UtilsClass(activity).createMainFolders()+"/Files")
                if (!fileFolder.exists()) {
                    fileFolder.mkdir()
                }
                // A missing "attributes" object yields null from optJSONObject, and the following
                // call throws; that lands in the catch below.
                Fuel.download(((item as JSONObject)).optJSONObject("attributes").optString("link")!!)
                    .fileDestination(TempFileDestination)
                    .response(InvoicePdfSaver(this, fileFolder, item))
            } catch (e:Exception) {
                onException(e)
                // The empty url makes writeLogs record only the exception message.
                UtilsClass.writeLogs(activity, "", fileName, null, false, null, e)
            }
        }
    }

    /**
     * Gives each download a new file in the system temp directory; nothing in this document
     * deletes it afterwards.
     */
    object TempFileDestination:(Response, Request)->File {
        override fun invoke(response:Response, request:Request): File {
            return File.createTempFile("temp", ".tmp")
        }
    }

    /**
     * Writes the downloaded bytes to <Files>/<md5 of link>.pdf, so the same link always maps to
     * the same file and overwrites it, and then opens that file as a PDF.
     */
    class InvoicePdfSaver(val outer:InvoicePdfDownloader, val fileFolder:File, val item:Any): (Request, Response, Result<ByteArray, FuelError>)->Unit {
        override fun invoke(request:Request, response:Response, result:Result<ByteArray, FuelError>) {
            try {
                // The PDF is stored under the MD5 of its link
                val output = File(fileFolder.absolutePath+"/"+UtilsClass(outer.activity).md5(((item as JSONObject)).optJSONObject("attributes").optString("link")!!)+".pdf")
                // component1() is null on a failed download, so !! throws before the file is created and the
                // catch path reports it.
                val data = result.component1()!!
                // The stream is closed only on success; a write failure skips close and goes
                // straight to the catch.
                val os = BufferedOutputStream(FileOutputStream(output))
                os.write(data)
                os.flush()
                os.close()
                UtilsClass.handleFileProvider(outer.activity,output.absolutePath,"application/pdf")
                // onSuccess runs after the viewer intent has been started, or skipped when no app
                // can open PDFs, since handleFileProvider swallows its errors.
                outer.onSuccess()
            } catch (e:Exception) {
                outer.onException(e)
                // onException runs on the download callback thread, and the dialog is then posted
                // to the UI thread.
                outer.activity.runOnUiThread(DownloadErrorDialog(this, result))
            }
        }
    }

    /**
     * Shows, on the UI thread, an error naming the invoice link and the downloaded bytes' toString(),
     * or the error's when the download failed.
     */
    class DownloadErrorDialog(private val outer:InvoicePdfSaver, private val result:Result<ByteArray, FuelError>): Runnable {
        override fun run() {
            UtilsClass(outer.outer.activity).showError(((outer.item as JSONObject)).optJSONObject("attributes").optString("link")!!,(result.component1() ?: result.component2()).toString())
        }
    }

    /**
     * Passes the rejected Response to onError unchanged.
     */
    class ErrorForwarder(private val onError:(Response)->Unit): (Response)->Unit {
        override fun invoke(response:Response) {
            onError(response)
        }
    }

    /**
     * Runs as the promise's success handler. It stores the config's support e-mail for the current
     * user in the background, then delivers the config on the UI thread.
     */
    class SupportEmailSaver(val utils: UtilsClass, private val user: UserInfoModel?, val db:UserInfoInterface, val globalVariableClass:GlobalVariableClass, val activity: FragmentActivity, private val onSuccess: (Any)-> Unit):(Any)->Unit {
        override fun invoke(item:Any) {
            // Copy of the current user with the support e-mail taken from the config; with no user read yet
            // there is nothing to copy.
            if (user != null) {
                // The arguments follow UserInfoModel's constructor order, and only the last one is
                // new; a missing "mobile_support_email" gives "", while a missing "data" object
                // throws out of this handler.
                var userData = UserInfoModel(user.userId,user.userName,user.userKey,user.userEmail,user.userMobile,user.userLanguage,
                    user.userImage,user.userLastIP,user.userLastLoginAt,user.userPushToken,user.userCreatAt,
                    user.userJobTitle,user.userToken,user.daycareCode,((((item as JSONObject)).optJSONObject("data").optString("mobile_support_email", "")))!!)
                utils.doAsync(task = UserSaveTask(this, userData))
            }

            // onSuccess runs even when user is null, and it can run before UserSaveTask has
            // finished writing.
            activity.runOnUiThread {
                onSuccess(item)
            }
        }
    }

    /**
     * Saves the user first, then copies its fields into GlobalVariableClass. Each !! throws on a
     * null field; the database update has already happened by then, and the later globals keep
     * their old values.
     */
    class UserSaveTask(private val outer:SupportEmailSaver, private val userData:UserInfoModel): (AnkoAsyncContext<UtilsClass>) -> Unit {
        override fun invoke(context:AnkoAsyncContext<UtilsClass>) {
            outer.db.updateUser(userData)
            var g = outer.globalVariableClass
            g.dayCareCode = userData.daycareCode!!
            g.userToken = userData.userToken!!
            g.userImage = userData.userImage!!
            g.userName = userData.userName!!
            g.userJobTitle = userData.userJobTitle!!
            g.userEmail = userData.userEmail!!
            g.userKey = userData.userKey!!
            g.userMobile = userData.userMobile!!
        }
    }
}
