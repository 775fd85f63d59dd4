/*
 * Every write appends one line to the same file, so entries build up across runs. The first
 * append, or sendEmail, creates the file. sendEmail hands the file to a mail app as a content URI,
 * not as a file path.
 */
package Utils

import Models.UserInfoModel
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log file (log.txt in the app's files folder): error and info append dated lines, and
 * sendEmail mails it. With a null context nothing is written or sent.
 */
class LogFileClass(private val context: Context?) {
    /**
     * Null only when context is null, and then write and sendEmail do nothing.
     */
    private val logFile: File? = context?.let { File(it.filesDir, "log.txt") }

    fun error(message: String) = write("ERROR", message)

    fun info(message: String) = write("INFO", message)

    private fun write(level: String, message: String) {
        // Locale.ROOT keeps the digits the same on every device. Each line reads as date, time,
        // level and then the message.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
        logFile?.appendText("$date $level $message\n")
    }

    /**
     * Starts an e-mail to the given addresses with the log file attached; the user's details, when
     * given, follow the body.
     */
    fun sendEmail(emails: Array<String> = arrayOf(), subject: String = "", body: String = "", user: UserInfoModel? = null) {
        if (context == null || logFile == null) return
        // An empty file is created so the attachment exists even before anything has been logged.
        if (!logFile.exists()) logFile.createNewFile()
        val text = if (user == null) body else
            "$body\n\nName: ${user.userName}\nUsername: ${user.userKey}\nE-mail: ${user.userEmail}\nMobile: ${user.userMobile}\nDaycare: ${user.daycareCode}"
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, emails)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The authority must match the FileProvider declared for the app, and the read grant below
        // lets the chosen mail app open the file.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.valnovia.app4DaycareParentApp.fileprovider", logFile))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, null))
    }
}
