/*
 * Stand-in for net.zetetic.database.sqlcipher.SQLiteDatabase (SQLCipher for Android), whose native library cannot
 * load on the JVM. It has only the members the app calls and hands each on to android.database.sqlite.SQLiteDatabase
 * (Robolectric runs real SQLite).
 *
 * Keys: the stand-in does not encrypt. It keeps SQLCipher's rule for passphrases: a database created or attached
 * with a non-empty key records a tag of that key in the SQLite header (PRAGMA application_id, which the app never
 * uses), and opening or attaching checks it: a keyed file opens only with its key, a plain file only with an empty
 * key; otherwise an SQLiteException ("file is not a database", as SQLite reports a wrong key). An empty file takes
 * any key, as in SQLCipher. The SQLCipher-only statements the app runs through rawExecSQL
 * ("ATTACH DATABASE '<file>' AS <name> KEY '<key>'" and "SELECT sqlcipher_export('<name>')") are carried out in
 * plain SQL: attach and key the file; copy the schema, the rows and user_version of main into it.
 *
 * Native library: there is none. The app loads "sqlcipher" through its own loader
 * (nativeloader.NativeLibraryLoader, i.e. System.loadLibrary). Runs and tests list that package in
 * src/test/resources/robolectric.properties (instrumentedPackages=nativeloader), so Robolectric's sandbox treats
 * the System.loadLibrary call there as it treats those in Android's own classes: as a no-op.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final Pattern ATTACH_KEY = Pattern.compile(
            "\\s*ATTACH\\s+DATABASE\\s+'([^']*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'([^']*)'\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile(
            "\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE = Pattern.compile(
            "^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+)", Pattern.CASE_INSENSITIVE);

    final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
                                              SQLiteDatabaseHook hook) {
        android.database.sqlite.SQLiteDatabase db =
                android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags, null);
        applyKey(db, password, hook);
        return new SQLiteDatabase(db);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
                                                      DatabaseErrorHandler errorHandler, SQLiteDatabaseHook hook) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                file.getPath(), factory, android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler);
        applyKey(db, password, hook);
        return new SQLiteDatabase(db);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory,
                                                      DatabaseErrorHandler errorHandler) {
        return openOrCreateDatabase(file, password, factory, errorHandler, null);
    }

    /** Checks (or, on an empty database, records) the key of schema "main" of a freshly opened database. */
    private static void applyKey(android.database.sqlite.SQLiteDatabase db, String password, SQLiteDatabaseHook hook) {
        boolean keyed = password != null && !password.isEmpty();
        SQLiteConnection connection = new SQLiteConnection(db);
        if (keyed && hook != null) hook.preKey(connection);
        try {
            checkKey(db, "main", password);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        if (keyed && hook != null) hook.postKey(connection);
    }

    static void checkKey(android.database.sqlite.SQLiteDatabase db, String schema, String password) {
        int tag = keyTag(password);
        // Android adds its android_metadata table to every database it opens, so a database holding
        // nothing else counts as new.
        if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + schema
                + ".sqlite_master WHERE name != 'android_metadata'", null) == 0) {
            if (tag != 0) db.execSQL("PRAGMA " + schema + ".application_id = " + tag);
        } else if (DatabaseUtils.longForQuery(db, "PRAGMA " + schema + ".application_id", null) != tag) {
            throw new SQLiteDatabaseCorruptException("file is not a database");
        }
    }

    private static int keyTag(String password) {
        if (password == null || password.isEmpty()) return 0;
        int hash = password.hashCode();
        return hash == 0 ? 1 : hash;
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            database.execSQL("ATTACH DATABASE ? AS " + attach.group(2), new Object[]{attach.group(1)});
            try {
                checkKey(database, attach.group(2), attach.group(3));
            } catch (RuntimeException e) {
                database.execSQL("DETACH DATABASE " + attach.group(2));
                throw e;
            }
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            database.execSQL(sql);
        }
    }

    /** sqlcipher_export: copies the schema, the rows and user_version of "main" into the attached schema. */
    private void export(String target) {
        StringBuilder tables = new StringBuilder();
        try (Cursor schema = database.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND name NOT LIKE 'sqlite_%' ORDER BY type = 'table' DESC, rowid", null)) {
            while (schema.moveToNext()) {
                database.execSQL(CREATE.matcher(schema.getString(2)).replaceFirst("$1" + target + "."));
                if ("table".equals(schema.getString(0))) tables.append(schema.getString(1)).append('\n');
            }
        }
        for (String table : tables.toString().split("\n")) {
            if (table.isEmpty()) continue;
            String name = "\"" + table.replace("\"", "\"\"") + "\"";
            database.execSQL("INSERT INTO " + target + "." + name + " SELECT * FROM main." + name);
        }
        if (DatabaseUtils.longForQuery(database,
                "SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null) > 0) {
            database.execSQL("INSERT INTO " + target + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
        }
        database.execSQL("PRAGMA " + target + ".user_version = "
                + DatabaseUtils.longForQuery(database, "PRAGMA main.user_version", null));
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues,
                                     int conflictAlgorithm) {
        return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    public boolean enableWriteAheadLogging() {
        return database.enableWriteAheadLogging();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void close() {
        database.close();
    }
}
