/*
 * Checks how DatabaseHelperDashBoardInfo tells encrypted files from plain ones, how its first
 * start creates the database, and how SQLCipherUtils.encrypt moves a plain database under a stored
 * passphrase. Before each test, setUp lets the app's own start finish, closes the helper, clears
 * its singleton and deletes the file. Each test therefore begins with no database at all. The
 * passphrase and flags are read back from SecurePrefs, and each test checks the file by opening it
 * with SQLCipher.
 */
package com.beldezo.sqlitedb

import android.database.sqlite.SQLiteException
import app.prefs.SecurePrefs
import com.dorbedex.dorbedex.StartupTest
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The database encryption check of the start (Id123Application.encryptDatabaseIfNeeded) and SQLCipherUtils.encrypt. */
@RunWith(RobolectricTestRunner::class)
class DatabaseEncryptionTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var file: File

    @Before
    fun setUp() {
        // The Application's start-up opens the database: let it finish, then start from no file.
        StartupTest.settle()
        // The start-up's open helper is closed before its file is deleted.
        DatabaseHelperDashBoardInfo.getInstance(app).close()
        // Clearing the private static instance makes the next getInstance build a new helper.
        DatabaseHelperDashBoardInfo::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase(DatabaseHelperDashBoardInfo.DATABASE_NAME)
        file = app.getDatabasePath(DatabaseHelperDashBoardInfo.DATABASE_NAME)
        // The parent directory is made so that create() can write the file at this path.
        file.parentFile!!.mkdirs()
    }

    /**
     * Writes one table t with the single row "kept", then closes it, so the code under test opens
     * the file itself.
     */
    private fun create(key: String) =
        SQLiteDatabase.openOrCreateDatabase(file, key, null, null).apply {
            execSQL("CREATE TABLE t(v TEXT)")
            execSQL("INSERT INTO t VALUES (?)", arrayOf("kept"))
            close()
        }

    @Test
    fun aMissingFileCountsAsEncrypted() {
        assertTrue(DatabaseHelperDashBoardInfo.isDatabaseEncrypted(file))
    }

    @Test
    fun aPlainFileCountsAsNotEncrypted() {
        create("")
        assertFalse(DatabaseHelperDashBoardInfo.isDatabaseEncrypted(file))
    }

    @Test
    fun theFirstStartCreatesTheDatabaseUnderANewStoredPassphrase() {
        // Building the helper with no file must create the database and store its passphrase.
        DatabaseHelperDashBoardInfo.getInstance(app)

        val passphrase = SecurePrefs.create(app).getString("DBPassPhrase").orEmpty()
        assertTrue(passphrase.isNotEmpty())
        assertTrue(file.exists())
        assertTrue(DatabaseHelperDashBoardInfo.isDatabaseEncrypted(file))
        // Opening read-write with the stored passphrase proves it is the file's key; an exception
        // here fails the test.
        SQLiteDatabase.openDatabase(file.path, passphrase, null, SQLiteDatabase.OPEN_READWRITE, null).close()
    }

    @Test
    fun encryptMovesAPlainDatabaseUnderTheStoredPassphrase() {
        create("")

        SQLCipherUtils.encrypt(app)

        val passphrase = SecurePrefs.create(app).getString("DBPassPhrase").orEmpty()
        assertTrue(passphrase.isNotEmpty())
        assertTrue(SecurePrefs.create(app).getBoolean("isDBEncrypted"))
        // The key the file was created with must no longer open it.
        assertThrows(SQLiteException::class.java) {
            SQLiteDatabase.openDatabase(file.path, "", null, SQLiteDatabase.OPEN_READWRITE, null)
        }
        val db = SQLiteDatabase.openDatabase(file.path, passphrase, null, SQLiteDatabase.OPEN_READWRITE, null)
        // The row written before encryption must survive it.
        db.rawQuery("SELECT v FROM t", null).use {
            assertTrue(it.moveToFirst())
            assertEquals("kept", it.getString(0))
        }
        db.close()
    }
}
