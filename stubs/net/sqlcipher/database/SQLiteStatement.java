/*
 * Stand-in for net.sqlcipher.database.SQLiteStatement of SQLCipher for Android: hands the work on
 * to android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    /**
     * Throws SQLiteException (from SQLiteDoneException) when the query returns no row.
     */
    public long simpleQueryForLong() {
        try {
            return statement.simpleQueryForLong();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    /**
     * A NULL result gives null; no row throws SQLiteException.
     */
    public String simpleQueryForString() {
        try {
            return statement.simpleQueryForString();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public void close() {
        statement.close();
    }
}
