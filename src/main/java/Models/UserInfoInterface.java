/*
 * Room generates the implementation and by default refuses these calls on the main thread.
 */
package Models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

/**
 * Room DAO of the stored user. A Java interface, so Kotlin reads getUser() also as `user`.
 */
@Dao
public interface UserInfoInterface {
    /** The stored user, or null when nobody is logged in. */
    @Query("SELECT * FROM user_info LIMIT 1")
    UserInfoModel getUser();

    /**
     * Room's default conflict rule aborts when a row with this userId already exists.
     */
    @Insert
    void insertUser(UserInfoModel user);

    /**
     * Finds the row by userId, and with no such row nothing changes.
     */
    @Update
    void updateUser(UserInfoModel user);

    /** Deletes the row with the same userId. */
    @Delete
    void delete(UserInfoModel user);
}
