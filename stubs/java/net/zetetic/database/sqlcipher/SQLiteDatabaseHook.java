/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteDatabaseHook (SQLCipher for Android): called before and after
 * the key is applied to a connection that is opened with a non-empty passphrase, as SQLCipher does.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
