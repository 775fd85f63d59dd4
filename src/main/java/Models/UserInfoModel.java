/*
 * Room maps each public field to a column of the same name and creates rows through the
 * constructor, whose parameter names match the fields. One row stands for the logged-in user, and
 * the DAO's query reads only the first row.
 */
package Models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The logged-in user as Room stores it in the user_info table; fields are public and writable.
 */
@Entity(tableName = "user_info")
public class UserInfoModel {
    /**
     * The primary key. Update and delete find the row by it, and an insert with a repeated value
     * fails.
     */
    @PrimaryKey
    @NonNull
    public Integer userId;
    public String userName;
    public String userKey;
    public String userEmail;
    public String userMobile;
    public String userLanguage;
    /**
     * Replaced with the uploaded file's name after a new profile picture is saved.
     */
    public String userImage;
    public String userLastIP;
    public String userLastLoginAt;
    public String userPushToken;
    public String userCreatAt;
    public String userJobTitle;
    public String userToken;
    /**
     * Sent, together with the name, userKey, e-mail and mobile, in the user details of the log
     * e-mail.
     */
    public String daycareCode;
    public String adminSupportEmail;

    public UserInfoModel(Integer userId, String userName, String userKey, String userEmail, String userMobile,
                         String userLanguage, String userImage, String userLastIP, String userLastLoginAt,
                         String userPushToken, String userCreatAt, String userJobTitle, String userToken,
                         String daycareCode, String adminSupportEmail) {
        this.userId = userId;
        this.userName = userName;
        this.userKey = userKey;
        this.userEmail = userEmail;
        this.userMobile = userMobile;
        this.userLanguage = userLanguage;
        this.userImage = userImage;
        this.userLastIP = userLastIP;
        this.userLastLoginAt = userLastLoginAt;
        this.userPushToken = userPushToken;
        this.userCreatAt = userCreatAt;
        this.userJobTitle = userJobTitle;
        this.userToken = userToken;
        this.daycareCode = daycareCode;
        this.adminSupportEmail = adminSupportEmail;
    }
}
