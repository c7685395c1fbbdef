/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabaseHook of SQLCipher for Android. There is no
 * key here: the stand-in SQLiteOpenHelper calls preKey then postKey each time it configures the
 * database connection, before onCreate/onUpgrade.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
