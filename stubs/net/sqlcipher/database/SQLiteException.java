/*
 * Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android (its native
 * library does not load on a desktop JVM). Unchecked, as in SQLCipher. The other stand-ins turn
 * the android.database.sqlite.SQLiteException of the database they hand on to into this one, so
 * the app's catch blocks see the same type as with SQLCipher.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(String error) {
        super(error);
    }

    static SQLiteException from(android.database.sqlite.SQLiteException e) {
        SQLiteException exception = new SQLiteException(e.getMessage());
        exception.initCause(e);
        return exception;
    }
}
