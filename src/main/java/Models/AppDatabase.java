/*
 * Room generates the implementation. Version 1 holds only the UserInfoModel entity, reached
 * through userDao, and exports no schema.
 */
package Models;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The app's Room database ("user_info"), holding the logged-in user.
 */
@Database(entities = {UserInfoModel.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract UserInfoInterface userDao();
}
