package Utils

import Models.UserInfoModel
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Background task that saves the user first, then copies its fields into the globals; a null field
 * throws at its !! and skips the later assignments.
 */
class UtilsClassGetConfigData21(private val outer:UtilsClassGetConfigData2, private val userData:UserInfoModel): (AnkoAsyncContext<UtilsClass>) -> Unit {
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
