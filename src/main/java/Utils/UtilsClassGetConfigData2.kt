package Utils

import Models.UserInfoInterface
import Models.UserInfoModel
import androidx.fragment.app.FragmentActivity
import com.valnovia.app4daycareparentapp.GlobalVariableClass
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Config callback that copies the support e-mail onto the current user, then hands the raw config
 * item to onSuccess.
 */
class UtilsClassGetConfigData2(val utils: UtilsClass, private val user: UserInfoModel?, val db:UserInfoInterface, val globalVariableClass:GlobalVariableClass, val activity: FragmentActivity, private val onSuccess: (Any)-> Unit):(Any)->Unit {
override fun invoke(item:Any) {
// Copy of the current user with the support e-mail taken from the config; with no user read yet
// there is nothing to copy.
if (user != null) {
var userData = UserInfoModel(user.userId,user.userName,user.userKey,user.userEmail,user.userMobile,user.userLanguage,
                user.userImage,user.userLastIP,user.userLastLoginAt,user.userPushToken,user.userCreatAt,
                user.userJobTitle,user.userToken,user.daycareCode,((((item as JSONObject)).optJSONObject("data").optString("mobile_support_email", "")))!!)
utils.doAsync(task = UtilsClassGetConfigData21(this, userData))
}
    
// Posted without waiting for the background save, so onSuccess can run before the globals are
// updated.
activity.runOnUiThread {
            onSuccess(item)
        }
}
}
