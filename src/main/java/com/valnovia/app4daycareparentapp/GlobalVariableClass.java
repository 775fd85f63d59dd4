/*
 * Keeps the signed-in user's values in memory as plain String fields with getters and setters, for
 * every screen to read. Fragments reach it by casting activity?.application to this class, so that
 * cast only works while this class is the app's registered Application.
 */
package com.valnovia.app4daycareparentapp;

import android.app.Application;

/**
 * The app's Application: holds the logged-in user's values for every screen. A Java class, so
 * Kotlin reads them both as properties (userToken) and as getters (getUserToken()).
 */
public class GlobalVariableClass extends Application {
    /**
     * Every value starts as "" rather than null, and nothing here is written to storage, so all
     * values are gone when the process ends.
     */
    private String userToken = "";
    private String dayCareCode = "";
    private String userImage = "";
    private String userName = "";
    private String userJobTitle = "";
    private String userEmail = "";
    private String userKey = "";
    private String userMobile = "";

    /**
     * The fragments pass this token to UtilsClass.doPromise under the key "token" with each
     * request.
     */
    public String getUserToken() { return userToken; }
    public void setUserToken(String userToken) { this.userToken = userToken; }
    /**
     * Used as one path segment of the image URLs that NewsDetailsFragment and
     * ParentDetailsFragment build.
     */
    public String getDayCareCode() { return dayCareCode; }
    public void setDayCareCode(String dayCareCode) { this.dayCareCode = dayCareCode; }
    public String getUserImage() { return userImage; }
    public void setUserImage(String userImage) { this.userImage = userImage; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserJobTitle() { return userJobTitle; }
    public void setUserJobTitle(String userJobTitle) { this.userJobTitle = userJobTitle; }
    public String getUserEmail() { return userEmail; }
    public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
    public String getUserKey() { return userKey; }
    public void setUserKey(String userKey) { this.userKey = userKey; }
    public String getUserMobile() { return userMobile; }
    public void setUserMobile(String userMobile) { this.userMobile = userMobile; }

    /**
     * Empties every value, as at start; called on logout.
     */
    public void clearGlobalUser() {
        userToken = "";
        dayCareCode = "";
        userImage = "";
        userName = "";
        userJobTitle = "";
        userEmail = "";
        userKey = "";
        userMobile = "";
    }
}
