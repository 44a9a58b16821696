/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteConnection (SQLCipher for Android), whose native part cannot
 * load on the JVM. The app names it only as the parameter type of SQLiteDatabaseHook.preKey/postKey. Here it is the
 * connection being keyed: the android.database.sqlite database the stand-in SQLiteDatabase hands on to.
 */
package net.zetetic.database.sqlcipher;

public final class SQLiteConnection {
    final android.database.sqlite.SQLiteDatabase database;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }
}
