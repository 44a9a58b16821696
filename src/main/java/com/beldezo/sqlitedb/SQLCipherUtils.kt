/*
 * Converts the plain dashboard database into an SQLCipher-encrypted file and puts that file in its
 * place. After loading the native library, it fetches or creates a passphrase in SecurePrefs,
 * attaches a new encrypted database to the plain one, exports into it, deletes the plain file,
 * sets the isDBEncrypted flag and renames the encrypted file to the original database name. Any
 * exception is logged rather than thrown, and a failed export returns before anything is deleted.
 */
package com.beldezo.sqlitedb

import nativeloader.NativeLibraryLoader
import android.content.Context
import app.prefs.SecurePrefs
import kotlinx.coroutines.runBlocking
import net.zetetic.database.sqlcipher.SQLiteDatabase
import timber.log.Timber
import java.util.UUID

object SQLCipherUtils {

    private const val TAG = "SQLCipherUtils"
    private const val ENC_DB_NAME = "iDee_enc.db"

    fun encrypt(ctx: Context) {
        try {

            NativeLibraryLoader.loadLibrary(ctx, "sqlcipher")
            // The passphrase is settled before any file work and saved when first generated, so
            // later runs reuse the same key; runBlocking holds the calling thread until the block
            // yields it.
            val passphrase = runBlocking {
                var existingPass = SecurePrefs.create(ctx).getString("DBPassPhrase", "")
                Timber.tag(TAG).d("Existing passphrase found: ${!existingPass.isNullOrEmpty()}")
                if(existingPass.isNullOrEmpty()) {
                    // Generate a new passphrase if none exists
                    existingPass = UUID.randomUUID().toString()
                    SecurePrefs.create(ctx).putString("DBPassPhrase", existingPass)
                    Timber.tag(TAG).d("Generated new passphrase")
                } else {
                    Timber.tag(TAG).d("Using existing passphrase")
                }
                existingPass
            }

            val plainDb = ctx.getDatabasePath(DatabaseHelperDashBoardInfo.DATABASE_NAME)
            val encDb = ctx.getDatabasePath(ENC_DB_NAME)

            if(plainDb.exists() && !plainDb.isDirectory) {
                Timber.tag(TAG).d("Unencrypted DB exists: ${plainDb.absolutePath}")
                val src = SQLiteDatabase.openOrCreateDatabase(plainDb, "", null, null)
                // The schema alias is the file name up to the first dot, so "iDee_enc.db" gives
                // "iDee_enc".
                val key = (ENC_DB_NAME.substringBefore("."))
                try {
                    // ATTACH with KEY creates the encrypted file under the alias, sqlcipher_export
                    // copies the plain schema and data into it, and DETACH releases it before the
                    // source is closed.
                    src.rawExecSQL("ATTACH DATABASE '" + encDb.absolutePath + "' AS $key KEY '$passphrase'")
                    src.rawExecSQL("SELECT sqlcipher_export('$key')")
                    src.rawExecSQL("DETACH DATABASE $key")
                }catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Error migrating DB to encrypted format")
                    return
                } finally {
                    src.close()
                }

            }

            // Runs even when no plain file existed; a failed export returns before this point, so
            // the flag below is set only after a successful migration or when there was nothing
            // to move.
            val isDeleted = plainDb.delete()
            Timber.tag(TAG).d("Unencrypted DB deleted: $isDeleted")
            SecurePrefs.create(ctx).putBoolean("isDBEncrypted", true)

            try {
                // Taking the original name lets code that opens DATABASE_NAME find the encrypted
                // file; the rename result is only logged.
                val isRenamed = encDb.renameTo(ctx.getDatabasePath(DatabaseHelperDashBoardInfo.DATABASE_NAME))
                Timber.tag(TAG).d("Encrypted DB renamed to original: $isRenamed")
            }catch (e: Exception) {
                Timber.tag(TAG).e(e, "Failed to rename encrypted DB")
            }


        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Database encryption failed")
        }
    }
}
