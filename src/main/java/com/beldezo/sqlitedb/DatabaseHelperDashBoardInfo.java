/*
 * Keeps the app's dashboard data in one SQLite file opened through SQLCipher: cards and their
 * cached images, card field JSON, devices, one user row per region, notifications, invitations,
 * access-control entries, SSO tokens and the region list. A single helper, normally reached
 * through getInstance, opens the file in its constructor with a passphrase from PreferenceStore.
 * The constructor then creates any missing tables and runs onUpgrade when the schema version saved
 * in preferences is below DATABASE_VERSION. Every reader and writer then shares the one db field,
 * and most catch and log their own errors and return empty, null or default values. Most inserts
 * use CONFLICT_REPLACE, so whether a write updates a row or appends one depends on each table's
 * primary key and UNIQUE columns set in onCreate.
 */
package com.beldezo.sqlitedb;

import nativeloader.NativeLibraryLoader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import androidx.annotation.NonNull;

import app.prefs.PreferenceStore;

import com.lanleria.model.submodel.LanleRia;
import com.telsanor.model.submodel.AccessControlCardInfo;
import com.telsanor.model.submodel.Card;
import com.telsanor.model.submodel.Device;
import com.telsanor.model.submodel.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.dorbedex.dorbedex.Id123Application;
import com.login.SsoProvider;
import com.notification.model.Notification;
import com.zalvenor.model.Domains;
import com.zalvenor.model.Region;
import com.utilities.SsoDetails;
import com.utilities.Utils;
import com.utilities.WordUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONArray;

import timber.log.Timber;

/**
 * Extends the SQLCipher open helper but does not rely on its lazy open: the constructor opens the
 * file itself and keeps the connection in db. The inherited getWritableDatabase is reached only
 * from insertRegionTable, when that field is null or closed.
 */
public class DatabaseHelperDashBoardInfo extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelperDashBoard";
    public String PASS_PHRASE;
    /**
     * Resolved through Context.getDatabasePath in the constructor, both to decide whether a fresh
     * passphrase is needed and to open the file.
     */
    public static String DATABASE_NAME = "iDee.db";
    /**
     * The table names from here down are concatenated straight into SQL text, so they must remain
     * plain identifiers. deleteRecordFromTable, getRowCount and isColumnValuePresent take a table
     * name argument and expect one of these constants.
     */
    public static final String USER_TABLE = "iDeeDashboardUserInfo";
    public static final String CARD_TABLE = "iDeeDashboardCardInfo";
    public static final String CARD_FIELDS_JSON_TABLE = "iDeeDashboardCardFieldsJsonInfo";
    public static final String NOTIFICATION_TABLE = "iDeeDashboardNotificationInfo";
    public static final String CARD_IMAGE_CACHE_TABLE = "iDeeDashboardCardImageCache";
    public static final String CARD_IMAGE_LOGO_TABLE = "iDeeDashboardCardImageLogoCache";
    public static final String CARD_IMAGE_RECTANGLE_LOGO_TABLE = "iDeeDashboardCardImageRectangleLogoCache";
    public static final String CARD_INVITATION_TABLE = "iDeeDashboardLanleRiaInfo";
    public static final String BARCODE_IMAGE_CACHE_TABLE = "iDeeDashboardBarCodeImageCache";
    public static final String DEVICE_TABLE = "iDeeDashboardDeviceInfo";
    public static final String REGION_TABLE = "iDeeRegion";
    /**
     * Keyed by card_id, so insertAccessControlInfo keeps at most one row per card. onUpgrade adds
     * the status column to files whose table was created without it.
     */
    public static final String ACCESS_CONTROL = "tb_access_control";
    /**
     * Each row is one login token; the two partial unique indexes built in onCreate and onUpgrade
     * decide when an insert replaces an earlier row instead of adding one.
     */
    public static final String SSO_DETAILS_TABLE = "iDeeSSODetails";

    /**
     * Passed to the parent helper and compared in the constructor with the version stored in
     * preferences under PREF_DB_VERSION. Raising it makes the next construction run onUpgrade once
     * on an existing file.
     */
    private static final int DATABASE_VERSION = 48;
    /**
     * Holds the shared helper that getInstance builds from the application context; getInstance
     * rebuilds it whenever it is null or its db field is null.
     */
    @SuppressLint("StaticFieldLeak")
    private static DatabaseHelperDashBoardInfo instance;

    /**
     * The one connection every query and insert here uses, opened by the constructor. It stays
     * null if opening throws, and insertRegionTable may replace it with the result of the
     * inherited getWritableDatabase.
     */
    private SQLiteDatabase db;
    /**
     * Set by every constructor call to the resolved path of the database file; it stays null until
     * the first helper is built.
     */
    public static File dbFile;

    /**
     * Column names below are shared by every table that uses the same constant. card_id is the
     * primary key of the access-control and image cache tables but a plain, non-unique column of
     * the card table.
     */
    public static final String ACCESS_TOKEN = "access_token";

    public static final String CARD_ID = "card_id";
    public static final String APP_LINK = "app_link";

    public static final String VENDOR_NAME = "vendor_name";
    public static final String TOKEN = "token";
    public static final String STATUS = "status";
    /**
     * Most tables carry this column. deleteRecordFromTable(table, region) writes the literal name
     * region rather than this constant, so the two must stay equal.
     */
    public static final String REGION = "region";
    public static final String IID = "iid";
    public static final String STATE = "state";
    public static final String TOKEN_TIME_STAMP = "token_time_stamp";
    public static final String TOKEN_STATUS = "token_status";
    private static final String CARD_NAME = "card_name";
    private static final String CARD_TEMP_ID = "card_tempId";
    private static final String CARD_URL = "card_url";
    private static final String CARD_EDITABLE = "card_editable";
    private static final String CARD_FEED_BACK = "card_feed_back";
    private static final String CARD_TERMS_URL = "card_terms_url";
    private static final String CARD_CREDENTIAL = "card_credential";
    private static final String CARD_CREATED_AT = "card_created_at";
    private static final String CARD_EXPIRATION_DATE = "card_expiration_date";
    private static final String CARD_BOOLEAN_EXPIRED = "card_expired";
    private static final String CARD_EXPIRATION_TIME_ZONE = "card_expiration_time_zone";
    private static final String CARD_LAST_UPDATE = "card_last_update";
    private static final String CARD_BAR_CODE_TYPE = "card_bar_code_type";
    private static final String CARD_BAR_CODE_IMAGE_URL = "card_bar_code_image_url";
    private static final String CARD_API_TOKEN = "card_apiToken";
    private static final String CARD_TYPE = "card_type";
    private static final String CARD_TITLE = "card_title";
    private static final String CARD_ORGANIZATION = "card_organization";
    private static final String CARD_FIELD_JSON_ARRAY = "field_Json_array";
    private static final String CARD_INVITATION_ID = "card_invitation_id";
    private static final String CARD_INVITATION_TEMPLATE_ID = "card_invitation_template_id";
    private static final String CARD_INVITATION_INSTITUTION_NAME = "card_invitation_institution_name";
    private static final String CARD_INVITATION_INSTITUTION_ID = "card_invitation_institution_id";
    private static final String CARD_INVITATION_EMAIL = "card_invitation_email";
    private static final String CARD_INVITATION_STATUS = "card_invitation_status";
    private static final String CARD_INVITATION_SENT_ON = "card_invitation_sent_on";
    private static final String CARD_INVITATION_EXPIRATION_DATE = "card_invitation_expiration_date";
    private static final String CARD_INVITATION_COLUMN_ID = "card_invitation_column_id";
    private static final String CARD_INVITATION_LINK = "card_invitation_link";
    private static final String CARD_INVITATION_META = "card_invitation_meta";

    /**
     * Filled from System.currentTimeMillis in a TEXT column, so SQLite stores the number as text.
     * getToken sorts on it descending, which matches numeric order as long as the values have the
     * same count of digits.
     */
    private static final String TOKEN_CREATED_AT = "created_at";

    public static final String BARCODE_IMAGE_URL = "barcode_photo_url";
    public static final String BARCODE_IMAGE_URL_BYTE_ARRAY = "barcode_image_url_byte_array";

    /**
     * Autoincrement key of the card table. Inserts never set it, and the card table has no other
     * unique column, so CONFLICT_REPLACE finds nothing to replace there and each insert adds a
     * row.
     */
    private static final String COLUMN_CARD_ID = "column_id";
    public static final String IMAGE_LOCATION = "image_location";
    private static final String COLUMN_CARD_FIELDS_JSON_ID = "column_card_fields_Json_id";
    private static final String COLUMN_NOTIFICATION_ID = "notification_column_id";

    public static final String IMAGE_TYPE = "image_type";
    public static final String IMAGE_URL = "photo_url";
    public static final String IMAGE_LOGO_URL = "logo_photo_url";
    public static final String IMAGE_RECTANGLE_LOGO_URL = "rectangle_logo_photo_url";
    public static final String IMAGE_URL_LOGO_BYTE_ARRAY = "logo_photo_url_byte_array";
    public static final String IMAGE_URL_BYTE_ARRAY = "image_url_byte_array";
    public static final String IMAGE_URL_RECTANGLE_LOGO_BYTE_ARRAY = "rectangle_logo_photo_url_byte_array";

    public static final String NOTIFICATION_FULL_MESSAGE = "notification_full_message";
    public static final String NOTIFICATION_READ_LOCAL = "notification_read_local";
    private static final String NOTIFICATION_TITLE = "notification_title";
    private static final String NOTIFICATION_MESSAGE = "notification_message";

    private static final String NOTIFICATION_VIEW_URL_OPTION = "notification_view_url_option";
    private static final String NOTIFICATION_REDIRECT_URL = "notification_redirect_url";
    private static final String NOTIFICATION_READ = "notification_read";
    private static final String NOTIFICATION_SEND_AT = "notification_send_at";
    private static final String NOTIFICATION_READ_AT = "notification_read_at";
    private static final String NOTIFICATION_MEDIA = "notification_media";
    private static final String NOTIFICATION_DEVICE = "notification_device";
    private static final String NOTIFICATION_ID = "notification_id";
    private static final String NOTIFICATION_CATEGORY = "notification_category";

    private static final String COLUMN_DEVICE_ID = "column_device_id";
    private static final String COLUMN_USER_ID = "column_user_id";
    /**
     * Same text as REGION, so either constant names the region column in queries.
     */
    public static final String COLUMN_REGION = "region";
    private static final String DEVICE_MAKE = "device_make";
    private static final String DEVICE_MODEL = "device_model";
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_REGISTERED = "device_registered";

    public static final String FULL_NAME = "full_name";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String USER_GENDER = "user_gender";
    public static final String USER_DOB = "user_dob";
    public static final String USER_STREET = "user_street";
    public static final String USER_CITY = "user_city";
    public static final String USER_ZIP = "user_zip";
    public static final String USER_STATE = "user_state";
    public static final String USER_COUNTRY = "user_country";
    public static final String USER_COUNTRY_CODE = "user_country_code";
    public static final String USER_PHOTO = "user_photo";
    public static final String USER_PHOTO_BYTE_ARRAY = "user_photo_byte_array";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_PHONE = "user_phone";
    public static final String USER_COUNTRY_SHORT_NAME = "user_country_short_name";
    public static final String USER_PHONE_COUNTRY_SHORT_NAME = "user_phone_country_short_name";
    public static final String USER_TOKEN = "user_token";
    /**
     * Holds a JSON array of strings. getAllEmailList decodes it with Gson after skipping null,
     * empty and the literal [] values.
     */
    public static final String ALTERNATE_EMAILS = "alternate_emails";

    public static final String EMAIL = "email";
    /**
     * Column of the region table's display name, matched by isAvailableInDB and getRegionFromName;
     * the table's primary key is REGION_ABBR.
     */
    public static final String REGION_NAME = "name";
    public static final String REGION_ABBR = "abbr";
    public static final String REGION_WEB_DOMAIN = "web_domain";
    public static final String REGION_API_DOMAIN = "api_domain";
    private static final String DEVICE_ID = "device_id";
    /**
     * The SSO table's CHECK constraint allows only custom, google and microsoft in this column. An
     * insert with any other value fails, and insertIntoSOSDetailTable only logs the failure.
     */
    public static final String SOURCE_IDP = "source_idp";

    /**
     * Kept so onUpgrade can write the schema version to preferences after it changes the tables.
     */
    private final Context context;

    /**
     * Does all setup eagerly: it picks or creates the passphrase, opens the file into db, creates
     * missing tables and runs the upgrade when needed. Any exception is logged and swallowed,
     * leaving db null, which getInstance treats as a reason to build a new helper on its next
     * call.
     */
    public DatabaseHelperDashBoardInfo(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        try {
            Timber.tag(TAG).d("Initializing DatabaseHelperDashBoardInfo...");
            // The passphrase is read from secure preferences on every construction, so the stored
            // value has to stay unchanged for the file to reopen with the key it was created with.
            PreferenceStore preferenceStore = new PreferenceStore();
            String passPhrase = preferenceStore.getSecureString(context, "DBPassPhrase");
            // A file that is already there (a plain database from before) keeps its empty key until
            // SQLCipherUtils.encrypt moves it.
            if (passPhrase.trim().isEmpty() && !context.getDatabasePath(DATABASE_NAME).exists()) {
                Timber.tag(TAG).d("Database passphrase is empty. Setting a new random passphrase.");
                // A random UUID string is generated only when the file does not exist yet. It is
                // saved before the open, so the next construction reads back the same key.
                passPhrase = UUID.randomUUID().toString();
                preferenceStore.putString(context, "DBPassPhrase", passPhrase);
            }
            Timber.tag(TAG).d("PASS_PHRASE retrieved successfully.");
            // Both hook callbacks are empty, so no extra statements run before or after the key is
            // applied.
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                public void preKey(SQLiteConnection connection) {
                }

                public void postKey(SQLiteConnection connection) {
                }
            };
            // Stored in the static field so other code can see which file this helper opened; the
            // exists check below only chooses which line is logged.
            dbFile = context.getDatabasePath(DATABASE_NAME);
            if (!dbFile.exists()) {
                Timber.tag(TAG).w("DB file does not exist. A new encrypted DB will be created.");
            } else {
                Timber.tag(TAG).d("DB file found: %s (Size: %d bytes)", dbFile.getAbsolutePath(), dbFile.length());
            }
            // openOrCreateDatabase creates the file when it is missing, keyed with passPhrase. If
            // this call throws, the catch at the end leaves db null and skips table creation and
            // the upgrade.
            this.db = SQLiteDatabase.openOrCreateDatabase(dbFile, passPhrase, null, null, hook);
            // WAL is turned on for this connection, and setWriteAheadLoggingEnabled also requests
            // it for any connection the inherited helper opens later.
            db.enableWriteAheadLogging();
            setWriteAheadLoggingEnabled(true);
            // onCreate is called by hand on every construction because this connection is not
            // opened through the helper. Its CREATE ... IF NOT EXISTS statements leave existing
            // tables and their data alone on repeat runs.
            onCreate(db);
            // The schema version is tracked in preferences, not in the file, so clearing
            // preferences makes the next start treat an existing file as outdated and run
            // onUpgrade again.
            int lastDbVersion = preferenceStore.getInt(context, PREF_DB_VERSION);
            Timber.tag(TAG).d("Last DB version from SharedPreferences: %d", lastDbVersion);
            // Example: a stored 47 is below 48, so onUpgrade runs with 47 and 48 and the stored
            // value becomes 48. A stored 48 skips this block.
            if (lastDbVersion < DATABASE_VERSION) {
                Timber.tag(TAG).d("Upgrading DB from version %d to %d", lastDbVersion, DATABASE_VERSION);
                onUpgrade(db, lastDbVersion, DATABASE_VERSION);
                preferenceStore.putInt(context, PREF_DB_VERSION, DATABASE_VERSION);
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error initializing DatabaseHelperDashBoardInfo");
        }
    }

    /**
     * Synchronized so that concurrent first calls do not build two helpers. Returns null for a
     * null context. When loading the native library or construction throws, it returns whatever
     * instance already holds, which may be null.
     */
    public static synchronized DatabaseHelperDashBoardInfo getInstance(Context context) {
        if (context == null) {
            Timber.tag(TAG).e("Context passed to getInstance is NULL");
            return null;
        }

        // A helper whose constructor failed keeps db null, so it is replaced on the next call
        // instead of being reused.
        if (instance == null || instance.db == null) {
            try {
                // The native SQLCipher library is loaded before construction because the
                // constructor opens the database at once.
                NativeLibraryLoader.loadLibrary(context, "sqlcipher");
                Timber.tag(TAG).d("Loaded SQLCipher library via ReLinker");
                // The application context outlives any activity, which lets the static field hold
                // this helper across screens.
                instance = new DatabaseHelperDashBoardInfo(context.getApplicationContext());
                Timber.tag(TAG).d("DatabaseHelperDashBoardInfo instance created");
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Error creating DatabaseHelperDashBoardInfo instance");
            }
        }
        return instance;
    }

    /**
     * Preference key for the schema version last applied to the file; both the constructor and
     * onUpgrade write it.
     */
    private static final String PREF_DB_VERSION = "pref_db_version";

    private boolean isColumnExists(SQLiteDatabase db, String table, String column) {
        try {
            String query = "PRAGMA table_info(" + table + ")";
            try (Cursor cursor = db.rawQuery(query, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        if (column.equalsIgnoreCase(columnName)) {
                            return true;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error checking if column exists: %s", column);
        }
        return false;
    }

    /**
     * Opens the file with an empty key and reports false only when that open succeeds. Any SQLite
     * or other failure is reported as true, so an unreadable file counts as encrypted.
     */
    public static boolean isDatabaseEncrypted(File dbFile) {
        try {
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                public void preKey(SQLiteConnection connection) {
                }

                public void postKey(SQLiteConnection connection) {
                }
            };
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE, hook);
            // The probe uses its own connection and closes it at once; the helper's shared db
            // field is not touched.
            db.close();
            Timber.tag(TAG).d("DB_CHECK Database is not encrypted.");
            return false; // Database is NOT encrypted
        } catch (SQLiteException e) {
            Timber.tag(TAG).d("DB_CHECK Database is encrypted or unreadable.");
            return true;  // Database IS encrypted
        } catch (Exception ignored) {
            Timber.tag(TAG).d("Error checking if database is encrypted");
            return true;
        }
    }

    /**
     * Builds every table and index with IF NOT EXISTS, so the constructor can call it on each
     * start. All statements share one try, so a failure skips the statements after it, and the
     * exception is swallowed without logging.
     */
    public void onCreate(SQLiteDatabase db) {
        Timber.tag(TAG).d("onCreate");
        try {
            // card_id is the primary key here, so CONFLICT_REPLACE in insertAccessControlInfo
            // overwrites the row of a card that is already stored.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + ACCESS_CONTROL + " (" + CARD_ID + " TEXT PRIMARY KEY, " +
                    VENDOR_NAME + " TEXT, " + ACCESS_TOKEN + " TEXT, " +
                    APP_LINK + " TEXT, " + STATUS + " TEXT)");

            // Only column_id is unique in the card table; card_id and card_tempId are plain
            // columns. The same card id can therefore appear in several rows, and getCardInfoData
            // folds those rows when reading.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CARD_TABLE + "( " + COLUMN_CARD_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CARD_NAME + " text," + CARD_TEMP_ID + " text,"
                    + CARD_API_TOKEN + " text," + CARD_ID + " text," + CARD_TYPE + " text,"
                    + CARD_ORGANIZATION + " text," + CARD_TITLE + " text," + CARD_URL + " text,"
                    + CARD_FEED_BACK + " text," + CARD_BAR_CODE_IMAGE_URL + " text,"
                    + CARD_BAR_CODE_TYPE + " text," + CARD_TERMS_URL + " text,"
                    + CARD_CREDENTIAL + " text," + CARD_CREATED_AT + " text,"
                    + CARD_BOOLEAN_EXPIRED + " text," + CARD_EXPIRATION_DATE + " text,"
                    + CARD_EXPIRATION_TIME_ZONE + " text," + CARD_EDITABLE + " text," + REGION + " text,"+ CARD_LAST_UPDATE + " text"
                    + ")");
            // Holds whole card field lists as JSON text with a region tag. With no unique column
            // besides the autoincrement key, each insertCardJsonInfo call adds a row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CARD_FIELDS_JSON_TABLE + "( " + COLUMN_CARD_FIELDS_JSON_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + REGION + " text," + CARD_FIELD_JSON_ARRAY
                    + " text" + ")");

            // The device table also has no unique column besides its key, so each insertDeviceInfo
            // call adds rows rather than updating earlier ones.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DEVICE_TABLE + "( " + COLUMN_DEVICE_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DEVICE_MAKE + " text,"
                    + DEVICE_MODEL + " text," + DEVICE_TYPE + " text," + DEVICE_REGISTERED
                    + " text," + REGION + " text," + DEVICE_ID + " text" + ")");

            // region is UNIQUE here, so the table keeps one user row per region. insertUserInfo
            // with CONFLICT_REPLACE replaces the row of a region that is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + USER_TABLE + "( " + COLUMN_USER_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FULL_NAME + " text," + FIRST_NAME + " text,"
                    + LAST_NAME + " text," + USER_GENDER + " text," + USER_DOB + " text,"
                    + USER_STREET + " text," + USER_CITY + " text," + USER_ZIP + " text,"
                    + USER_STATE + " text," + USER_COUNTRY + " text," + USER_COUNTRY_CODE
                    + " text," + USER_PHOTO + " text," + USER_PHOTO_BYTE_ARRAY + " text," + USER_EMAIL + " text,"
                    + USER_PHONE + " text," + USER_COUNTRY_SHORT_NAME + " text,"
                    + USER_PHONE_COUNTRY_SHORT_NAME + " text," + USER_TOKEN + " text," + REGION
                    + " text UNIQUE," + ALTERNATE_EMAILS + " text" + ")");

            // notification_id is UNIQUE, so inserting a notification whose id is already stored
            // replaces the old row, including its local read flag.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + NOTIFICATION_TABLE + "( " + COLUMN_NOTIFICATION_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NOTIFICATION_ID + " text UNIQUE,"
                    + NOTIFICATION_TITLE + " text," + NOTIFICATION_MESSAGE + " text,"
                    + NOTIFICATION_FULL_MESSAGE + " text," + NOTIFICATION_VIEW_URL_OPTION + " text,"
                    + NOTIFICATION_REDIRECT_URL + " text," + NOTIFICATION_READ + " text,"
                    + NOTIFICATION_READ_LOCAL + " text," + NOTIFICATION_SEND_AT + " text,"
                    + NOTIFICATION_READ_AT + " text," + REGION + " text," + NOTIFICATION_MEDIA
                    + " text," + NOTIFICATION_DEVICE + " text," + NOTIFICATION_CATEGORY + " text"
                    + ")");

            // card_invitation_id is UNIQUE, which makes insertLanleRiaInfo an upsert keyed by
            // invitation id.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CARD_INVITATION_TABLE + "( " + CARD_INVITATION_COLUMN_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CARD_INVITATION_ID + " text UNIQUE,"
                    + CARD_INVITATION_TEMPLATE_ID + " text," + CARD_INVITATION_INSTITUTION_NAME + " text,"
                    + CARD_INVITATION_INSTITUTION_ID + " text," + CARD_INVITATION_EMAIL + " text,"
                    + CARD_INVITATION_LINK + " text," + CARD_INVITATION_STATUS + " text,"
                    + CARD_INVITATION_SENT_ON + " text," + CARD_INVITATION_EXPIRATION_DATE + " text,"
                    + REGION + " text," + CARD_INVITATION_META + " text" + ")");

            // This table, the logo table and the two image cache tables below are keyed by
            // card_id, so each holds at most one image row per card.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CARD_IMAGE_RECTANGLE_LOGO_TABLE + "( "
                    + CARD_ID + " text PRIMARY KEY, " + IMAGE_RECTANGLE_LOGO_URL + " text,"
                    + IMAGE_URL_RECTANGLE_LOGO_BYTE_ARRAY + " text" + ")");

            // Although the table stores an image_type column, its key is card_id alone. Storing a
            // logo of one type for a card therefore replaces a logo of any other type for that
            // card.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CARD_IMAGE_LOGO_TABLE + "( " + CARD_ID
                    + " text PRIMARY KEY, " + IMAGE_LOGO_URL + " text,"
                    + IMAGE_URL_LOGO_BYTE_ARRAY + " text," + IMAGE_TYPE + " text," +
                    IMAGE_LOCATION + " text" + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + CARD_IMAGE_CACHE_TABLE + "( " + CARD_ID
                    + " text PRIMARY KEY, " + IMAGE_URL + " text," + IMAGE_URL_BYTE_ARRAY + " text" + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + BARCODE_IMAGE_CACHE_TABLE + "( " + CARD_ID
                    + " text PRIMARY KEY, " + BARCODE_IMAGE_URL + " text,"
                    + BARCODE_IMAGE_URL_BYTE_ARRAY + " text" + ")");

            // id is only a surrogate key; uniqueness comes from the two partial indexes that
            // follow, and source_idp decides which of them applies to a row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SSO_DETAILS_TABLE + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    IID + " TEXT, " +
                    EMAIL + " TEXT NOT NULL, " +
                    TOKEN + " TEXT NOT NULL, " +
                    TOKEN_STATUS + " TEXT, " +
                    TOKEN_TIME_STAMP + " TEXT, " +
                    STATE + " TEXT, " +
                    SOURCE_IDP + " TEXT NOT NULL CHECK(" + SOURCE_IDP + " IN ('custom', 'google', 'microsoft')), " +
                    REGION + " TEXT, " +
                    TOKEN_CREATED_AT + " TEXT)");

            // For custom rows the key is the triple iid, region, email. SQLite treats NULLs in a
            // unique index as distinct, so custom rows stored with a NULL iid do not replace one
            // another.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_custom_iid_region_email " +
                    "ON " + SSO_DETAILS_TABLE + " (" + IID + ", " + REGION + ", " + EMAIL + ") " +
                    "WHERE " + SOURCE_IDP + " = 'custom'");

            // For google and microsoft rows the key is provider plus email, so a new token for the
            // same address and provider replaces the old row under CONFLICT_REPLACE.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_social_email " +
                    "ON " + SSO_DETAILS_TABLE + " (" + SOURCE_IDP + ", " + EMAIL + ") " +
                    "WHERE " + SOURCE_IDP + " IN ('google', 'microsoft')");

            // abbr is the primary key, so insertRegionTable updates a region in place when its
            // abbreviation already exists.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + REGION_TABLE + "( " + REGION_ABBR + " text PRIMARY KEY, "
                    + REGION_NAME + " text," + REGION_API_DOMAIN + " text," + REGION_WEB_DOMAIN + " text" + ")");
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Timber.tag(TAG).d("onOpen");
    }

    // Works on the helper's own database field rather than the passed-in one
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Timber.tag(TAG).d("onUpgrade");
        try {
            Timber.tag(TAG).d("onUpgrade: oldVersion: " + oldVersion + " newVersion: " + newVersion);
            // Only a lower old version triggers work. The body does not branch on the exact old
            // value, so every upgrade runs the same steps.
            if (oldVersion < newVersion) {
                Timber.tag(TAG).d("Upgrading database from version %d to %d", oldVersion, newVersion);
                if (!isColumnExists(db, ACCESS_CONTROL, STATUS)) {
                    db.execSQL("ALTER TABLE " + ACCESS_CONTROL +
                            " ADD COLUMN " + STATUS + " TEXT");
                }
                // The SSO table is dropped and rebuilt, so every stored token is deleted on
                // upgrade and the table is empty afterwards.
                db.execSQL("DROP TABLE IF EXISTS " + SSO_DETAILS_TABLE);

                // The definition and indexes match those in onCreate, so fresh installs and
                // upgraded files end up with the same SSO schema.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + SSO_DETAILS_TABLE + " (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        IID + " TEXT, " +
                        EMAIL + " TEXT NOT NULL, " +
                        TOKEN + " TEXT NOT NULL, " +
                        TOKEN_STATUS + " TEXT, " +
                        TOKEN_TIME_STAMP + " TEXT, " +
                        STATE + " TEXT, " +
                        SOURCE_IDP + " TEXT NOT NULL CHECK(" + SOURCE_IDP + " IN ('custom', 'google', 'microsoft')), " +
                        REGION + " TEXT, " +
                        TOKEN_CREATED_AT + " TEXT)");

                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_custom_iid_region_email " +
                        "ON " + SSO_DETAILS_TABLE + " (" + IID + ", " + REGION + ", " + EMAIL + ") " +
                        "WHERE " + SOURCE_IDP + " = 'custom'");

                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS unique_social_email " +
                        "ON " + SSO_DETAILS_TABLE + " (" + SOURCE_IDP + ", " + EMAIL + ") " +
                        "WHERE " + SOURCE_IDP + " IN ('google', 'microsoft')");
                Timber.tag(TAG).d("Database upgraded: %s column added and updated.", TOKEN_CREATED_AT);
                // The new version is saved here as well as in the constructor, so an upgrade
                // started by the inherited helper also records it.
                PreferenceStore saveSharedSetting = new PreferenceStore();
                saveSharedSetting.putInt(context, PREF_DB_VERSION, newVersion);
            } else {
                Timber.tag(TAG).d("Database already at latest version: %d", newVersion);
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error during database upgrade");
        }
    }

    /**
     * Upserts the card's cached image: card_id is the table key, so a second call for the same
     * card replaces both the URL and the bytes. The bytes go into a column declared text, but
     * SQLite keeps a BLOB as a BLOB under any column affinity.
     */
    public void insertIntoCardCacheTable(String cardId, String imageURL, byte[] image) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CARD_ID, cardId);
            contentValues.put(IMAGE_URL, imageURL);
            contentValues.put(IMAGE_URL_BYTE_ARRAY, image);

            db.insertWithOnConflict(
                    CARD_IMAGE_CACHE_TABLE,
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
        } catch (Exception e) {
            Timber.e(e, "Error inserting into card cache table. Card ID: %s, Image URL: %s", cardId, imageURL);
        }
    }

    /**
     * Upserts the single logo row for a card. Image type and location are stored with it, and
     * getCardLogoByteArray later needs both the card id and the type to match.
     */
    public void insertIntoCardLogo(String cardId, String imageURL, byte[] image, String imageType, String imageLocation) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(CARD_ID, cardId);
            contentValues.put(IMAGE_LOGO_URL, imageURL);
            contentValues.put(IMAGE_URL_LOGO_BYTE_ARRAY, image);
            contentValues.put(IMAGE_TYPE, imageType);
            contentValues.put(IMAGE_LOCATION, imageLocation);

            db.insertWithOnConflict(
                    CARD_IMAGE_LOGO_TABLE,
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
        } catch (Exception e) {
            Timber.e(e, "Error inserting card logo. Card ID: %s, Image URL: %s", cardId, imageURL);
        }
    }

    /**
     * Returns the stored logo bytes only when the card's row carries the requested type; a missing
     * card, a different type or a query error gives null. Example: after insertIntoCardLogo stores
     * type A for a card, a call with type B returns null.
     */
    @SuppressLint("Range")
    public byte[] getCardLogoByteArray(String cardId, String logoType) {
        byte[] imgByte = null;
        Cursor cursor = null;
        try {
            String query = "SELECT " + IMAGE_URL_LOGO_BYTE_ARRAY +
                    " FROM " + CARD_IMAGE_LOGO_TABLE +
                    " WHERE " + CARD_ID + " = ?" +
                    " AND " + IMAGE_TYPE + " = ?" +
                    " LIMIT 1";

            cursor = db.rawQuery(query, new String[]{cardId, logoType});

            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 for an unknown column, so the index is checked before
                // reading.
                int index = cursor.getColumnIndex(IMAGE_URL_LOGO_BYTE_ARRAY);
                if (index >= 0) {
                    imgByte = cursor.getBlob(index);
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return imgByte;
    }

    /**
     * Returns the URL cached with the card's image. Gives an empty string when no row exists or
     * the query fails, and null when the row holds a NULL URL.
     */
    @SuppressLint("Range")
    public String getCardPreviousImageURL(String cardId){
        String cardTempImageURL = "";
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT " + IMAGE_URL +
                    " FROM " + CARD_IMAGE_CACHE_TABLE +
                    " WHERE " + CARD_ID + " = ?";
            cursor = db.rawQuery(selectQuery, new String[]{cardId});
            // The query selects a single column, so index 0 is that URL.
            if (cursor.moveToFirst()) {
                cardTempImageURL = cursor.getString(0);
            }
        } catch (Exception e) {
            Timber.e(e, "Error retrieving previous image URL for card ID: %s", cardId);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cardTempImageURL;
    }

    /**
     * Writes all notifications in one transaction, with REPLACE keyed on the unique
     * notification_id. If any insert throws, the transaction ends without being marked successful
     * and nothing from the batch is kept. Does nothing for a closed connection or a null or empty
     * list.
     */
    public void insertNotificationInfo(String type, ArrayList<Notification> notificationArrayList, String region) {
        if (db == null || !db.isOpen()) {
            Timber.tag(TAG).w("Database is null or not open. Aborting insert.");
            return;
        }

        if (notificationArrayList == null || notificationArrayList.isEmpty()) {
            Timber.tag(TAG).d("No notifications to insert.");
            return;
        }

        try {
            db.beginTransaction();

            for (Notification notification : notificationArrayList) {
                // Null entries are skipped without failing the batch.
                if (notification == null) continue;
                ContentValues contentValues = getContentValues(type, region, notification);
                db.insertWithOnConflict(NOTIFICATION_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Marked successful only after the loop finishes, so endTransaction commits only a
            // complete batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error inserting notification info into table: %s", NOTIFICATION_TABLE);
        } finally {
            // endTransaction runs in finally so the connection is not left inside a transaction
            // after an exception; a failure of endTransaction itself is logged, not thrown.
            try {
                db.endTransaction();
            } catch (IllegalStateException e) {
                Timber.tag(TAG).w(e, "Transaction end failed \u2014 possibly wasn't started.");
            }
        }
    }

    /**
     * Maps one notification to a row. The category column takes the type argument rather than a
     * field of the notification, so getNotificationInfoData must filter by the same type string.
     */
    @NonNull
    private static ContentValues getContentValues(String type, String region, Notification notification) {
        ContentValues con = new ContentValues();
        con.put(NOTIFICATION_ID, notification.getId());
        con.put(NOTIFICATION_TITLE, notification.getTitle());
        con.put(NOTIFICATION_MESSAGE, notification.getMessage());
        con.put(NOTIFICATION_FULL_MESSAGE, notification.getFullMessage());
        con.put(NOTIFICATION_VIEW_URL_OPTION, notification.getViewUrlOption());
        con.put(NOTIFICATION_REDIRECT_URL, notification.getRedirectUrl());
        con.put(NOTIFICATION_READ, notification.getRead());
        // The local read column starts with the server read value, so re-inserting a notification
        // drops any local change made by updateNotification.
        con.put(NOTIFICATION_READ_LOCAL, notification.getRead());
        con.put(NOTIFICATION_SEND_AT, notification.getSentAt());
        con.put(NOTIFICATION_READ_AT, notification.getReadAt());
        con.put(NOTIFICATION_MEDIA, notification.getMedia());
        con.put(NOTIFICATION_DEVICE, notification.getDevice());
        con.put(NOTIFICATION_CATEGORY, type);
        con.put(REGION, region);
        return con;
    }


    /**
     * Turns the region's stored card field JSON into Card objects with Gson. Duplicates are
     * dropped through a LinkedHashSet, which relies on Card's equals and hashCode and keeps the
     * first copy in list order. When getCardJsonInfoData returns null, toString throws, and the
     * caught exception leaves the list empty.
     */
    public ArrayList<Card> getCardFieldsData(String region) {
        ArrayList<Card> cards = new ArrayList<>();
        try {
            JSONArray cardsArray = getCardJsonInfoData(region);
            Gson gson = new Gson();
            // The TypeToken carries the generic element type, so Gson builds Card objects rather
            // than generic maps.
            List<Card> cardList = gson.fromJson(cardsArray.toString(), new TypeToken<ArrayList<Card>>() {
            }.getType());
            cards.clear();
            cards.addAll(cardList);
            Set<Card> uniqueCards = new LinkedHashSet<>(cards);
            cards.clear();
            cards.addAll(uniqueCards);
        } catch (Exception e) {
            Timber.d(e);
        }
        return cards;
    }

    /**
     * Reads all cards of a region, sorts them by last update with the newest first and removes
     * repeated card ids. Returns an empty list when db is null. On a read error it returns the
     * cards read so far, without sorting or dedup.
     */
    @SuppressLint("Range")
    public ArrayList<Card> getCardInfoData(String region) {
        ArrayList<Card> cards = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (db == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return cards;
            }
            // Repeats the constructor's WAL switch on the shared connection before reading; the
            // same call recurs in most methods below.
            db.enableWriteAheadLogging();

            String query = "SELECT * FROM " + CARD_TABLE +
                    " WHERE " + REGION + " = ?";

            cursor = db.rawQuery(query, new String[]{region});

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Card card = new Card();
                    card.setCardName(cursor.getString(cursor.getColumnIndex(CARD_NAME)));
                    card.setCardTemplateId(cursor.getString(cursor.getColumnIndex(CARD_TEMP_ID)));
                    card.setApiToken(cursor.getString(cursor.getColumnIndex(CARD_API_TOKEN)));
                    card.setCardId(cursor.getString(cursor.getColumnIndex(CARD_ID)));
                    card.setType(cursor.getString(cursor.getColumnIndex(CARD_TYPE)));
                    card.setOrganization(cursor.getString(cursor.getColumnIndex(CARD_ORGANIZATION)));
                    card.setCardTitle(cursor.getString(cursor.getColumnIndex(CARD_TITLE)));
                    card.setCardUrl(cursor.getString(cursor.getColumnIndex(CARD_URL)));
                    card.setCardFeedbackUrl(cursor.getString(cursor.getColumnIndex(CARD_FEED_BACK)));
                    card.setBarcodeType(cursor.getString(cursor.getColumnIndex(CARD_BAR_CODE_TYPE)));

                    // Null becomes an empty string here and in the two expiry fields below; the
                    // other text fields keep a NULL column as null.
                    String termsUrl = cursor.getString(cursor.getColumnIndex(CARD_TERMS_URL));
                    card.setCardTermsUrl(termsUrl != null ? termsUrl : "");

                    card.setCardCredential(cursor.getString(cursor.getColumnIndex(CARD_CREDENTIAL)));
                    card.setCreatedAt(cursor.getString(cursor.getColumnIndex(CARD_CREATED_AT)));
                    card.setExpired(cursor.getString(cursor.getColumnIndex(CARD_BOOLEAN_EXPIRED)));

                    String expDate = cursor.getString(cursor.getColumnIndex(CARD_EXPIRATION_DATE));
                    card.setExpirationDate(expDate != null ? expDate : "");

                    String expTimeZone = cursor.getString(cursor.getColumnIndex(CARD_EXPIRATION_TIME_ZONE));
                    card.setExpirationTimeZone(expTimeZone != null ? expTimeZone : "");

                    card.setLastUpdated(cursor.getString(cursor.getColumnIndex(CARD_LAST_UPDATE)));
                    // parseBoolean gives true only for the text true, in any letter case; NULL or
                    // any other stored text reads as false.
                    card.setCardEditable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(CARD_EDITABLE))));

                    cards.add(card);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Timber.tag(TAG).e("Error retrieving card info data: %s", e.getMessage());
            // Returning from the catch skips the sort and the id dedup below, while the finally
            // still closes the cursor.
            return cards;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        try {
            // Compares the last-update values as plain text in reverse order, so a later value in
            // the same fixed-width format sorts first. A pair in which either value is empty
            // compares as equal.
            Collections.sort(cards, (o1, o2) -> {
                if (o1.getLastUpdated().isEmpty() || o2.getLastUpdated().isEmpty())
                    return 0;
                return o2.getLastUpdated().compareTo(o1.getLastUpdated());
            });
        } catch (Exception e) {
            Timber.tag(TAG).d("Error sorting cards: %s", e.getMessage());
        }

        // This list keeps insertion order and drops later cards whose id matches an earlier one
        // ignoring case, so the first copy after sorting is the one kept. Cards with a null or
        // empty id are always kept.
        Set<String> seenIds = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        List<Card> uniqueCards = new ArrayList<>();
        for (Card card : cards) {
            String id = card.getCardId();
            if (id == null || id.isEmpty() || seenIds.add(id)) {
                uniqueCards.add(card);
            }
        }
        cards.clear();
        cards.addAll(uniqueCards);
        return cards;
    }

    /**
     * Writes the cards of a region in one transaction, and any exception rolls back the whole
     * batch. The card table has no unique card id, so each call appends rows, and getCardInfoData
     * folds the duplicates when reading. A null db returns at once.
     */
    public void insertCardInfo(ArrayList<Card> cards, String region) {
        if (db == null) {
            Timber.e("Database is null in insertCardInfo");
            return;
        }

        try {
            db.beginTransaction();

            for (int i = 0; i < cards.size(); i++) {
                ContentValues values = new ContentValues();
                Card card = cards.get(i);

                values.put(CARD_NAME, card.getCardName());
                values.put(CARD_TEMP_ID, card.getCardTemplateId());
                values.put(CARD_API_TOKEN, card.getApiToken());
                values.put(CARD_ID, card.getCardId());
                values.put(CARD_TYPE, card.getType());
                values.put(CARD_ORGANIZATION, card.getOrganization());
                values.put(CARD_TITLE, card.getCardTitle());
                values.put(CARD_URL, card.getCardUrl());
                values.put(CARD_FEED_BACK, card.getCardFeedbackUrl());
                values.put(CARD_BAR_CODE_TYPE, card.getBarcodeType());
                // The terms column is filled from getCardTncUrl, while the readers put the value
                // back with setCardTermsUrl.
                values.put(CARD_TERMS_URL, card.getCardTncUrl());
                values.put(CARD_CREDENTIAL, card.getCardCredential());
                values.put(CARD_CREATED_AT, card.getCreatedAt());
                values.put(CARD_BOOLEAN_EXPIRED, card.getExpired());
                values.put(CARD_EXPIRATION_DATE, card.getExpirationDate());
                values.put(CARD_EXPIRATION_TIME_ZONE, card.getExpirationTimeZone());
                values.put(CARD_LAST_UPDATE, card.getLastUpdated());
                values.put(CARD_EDITABLE, card.getCardEditable());
                values.put(REGION, region);

                db.insertWithOnConflict(CARD_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e, "Error inserting card info into table: %s", CARD_TABLE);
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                Timber.e(e, "Error ending transaction in insertCardInfo");
            }
        }
    }

    /**
     * Upserts the access-control row keyed by card id. Unlike most writers in this helper it has
     * no null check and no catch, so any exception reaches the caller.
     */
    public void insertAccessControlInfo(String cardId, String vendorName, String accessToken, String appLink, String status) {
        db.enableWriteAheadLogging();
        ContentValues cd = new ContentValues();
        cd.put(CARD_ID, cardId);
        cd.put(VENDOR_NAME, vendorName);
        cd.put(ACCESS_TOKEN, accessToken);
        cd.put(APP_LINK, appLink);
        cd.put(STATUS, status);
        db.insertWithOnConflict(ACCESS_CONTROL, null, cd, SQLiteDatabase.CONFLICT_REPLACE);
        Timber.tag(TAG).d("insertAccessControlInfo: cardId: %s vendorName: %s appLink: %s", cardId, vendorName, appLink);
    }

    /**
     * Reads the single row keyed by card id and returns null for a null id, a missing row or a
     * query error. getColumnIndexOrThrow turns a missing column into an exception, which is caught
     * and logged.
     */
    @SuppressLint("Range")
    public AccessControlCardInfo getAccessControlCardInfo(String cardId) {
        if (cardId == null) return null;

        AccessControlCardInfo accessControlCardInfo = null;
        try (Cursor data = db.query(
                ACCESS_CONTROL,
                new String[]{VENDOR_NAME, ACCESS_TOKEN, APP_LINK, STATUS},
                CARD_ID + "=?",
                new String[]{cardId},
                null, null, null)) {

            if (data != null && data.moveToFirst()) {
                String vendorName = data.getString(data.getColumnIndexOrThrow(VENDOR_NAME));
                String accessToken = data.getString(data.getColumnIndexOrThrow(ACCESS_TOKEN));
                String appLink = data.getString(data.getColumnIndexOrThrow(APP_LINK));
                String status = data.getString(data.getColumnIndexOrThrow(STATUS));
                accessControlCardInfo = new AccessControlCardInfo(cardId, vendorName, appLink, accessToken, status);
            }

        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error retrieving access control card info for cardId: %s", cardId);
        }

        return accessControlCardInfo;
    }

    /**
     * Collects the distinct tokens of the region whose source_idp equals the value of
     * SsoProvider.SSO, in the order the cursor returns them. On an error it returns the tokens
     * read so far.
     */
    @SuppressLint("Range")
    public ArrayList<String> getAllCustomTokensByRegion(String region) {
        Timber.tag(TAG).d("getAllTokensBySourceIdpAndRegion for sourceIdp: %s, region: %s", SsoProvider.SSO.getValue(), region);
        ArrayList<String> tokens = new ArrayList<>();
        db.enableWriteAheadLogging();
        String query = "SELECT " + TOKEN + " FROM " + SSO_DETAILS_TABLE + " WHERE " + SOURCE_IDP + " = ? AND " + REGION + " = ?";
        try (Cursor cursor = db.rawQuery(query, new String[]{SsoProvider.SSO.getValue(), region})) {
            while (cursor.moveToNext()) {
                String token = cursor.getString(0);
                // contains is a linear scan per row, which removes repeats while keeping
                // first-seen order without a set.
                if (!tokens.contains(token)) {
                    tokens.add(token);
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Error retrieving SSO tokens for sourceIdp: %s and region: %s", SsoProvider.SSO.getValue(), region);
        }
        Timber.tag("DashboardNativeActivity").d("getAllTokensBySourceIdpAndRegion: %d", tokens.size());
        return tokens;
    }


    /**
     * Works like getAllCustomTokensByRegion without the region filter: it returns the distinct
     * tokens of the SSO provider value across all regions.
     */
    @SuppressLint("Range")
    public ArrayList<String> getAllSSOTokenBySourceIdp() {
        Timber.tag(TAG).d("getAllSSOTokenBySourceIdp");
        ArrayList<String> tokens = new ArrayList<>();
        db.enableWriteAheadLogging();

        String queryWithIdp = "SELECT " + TOKEN + " FROM " + SSO_DETAILS_TABLE +
                " WHERE " + SOURCE_IDP + " = ?";

        try (Cursor filterCursor = db.rawQuery(queryWithIdp, new String[]{SsoProvider.SSO.getValue()})) {
            while (filterCursor.moveToNext()) {
                String token = filterCursor.getString(0);
                if (!tokens.contains(token)) {
                    tokens.add(token);
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Error retrieving SSO tokens");
        }
        return tokens;
    }

    /**
     * Returns the distinct tokens of every provider and region; an empty table or a query error
     * gives an empty list.
     */
    public ArrayList<String> getAllSSOTokens() {
        ArrayList<String> tokens = new ArrayList<>();
        try {
            db.enableWriteAheadLogging();
            String query = "SELECT " + TOKEN + " FROM " + SSO_DETAILS_TABLE;

            try (Cursor filterCursor = db.rawQuery(query, null)) {
                if (filterCursor.moveToFirst()) {
                    do {
                        String token = filterCursor.getString(0);
                        if (!tokens.contains(token)) {
                            tokens.add(token);
                        }
                    } while (filterCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Timber.tag(TAG).e("getAllSSOTokens: catch: " + e);
        }
        return tokens;
    }

    /**
     * Reads email, provider and token for google and microsoft rows and skips any row with a NULL
     * in those columns. The unique index on provider and email allows at most one row per address
     * and provider.
     */
    @SuppressLint("Range")
    public List<SsoDetails> getTokensForGoogleAndMicrosoft() {
        List<SsoDetails> ssoDetails = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] columns = {EMAIL, SOURCE_IDP, TOKEN};
            String selection = SOURCE_IDP + " IN (?, ?)";
            String[] selectionArgs = new String[]{SsoProvider.GOOGLE.getValue(), SsoProvider.MICROSOFT.getValue()};
            Timber.tag("DashboardNativeActivity").d("Fetching only Google and Microsoft tokens");
            cursor = db.query(SSO_DETAILS_TABLE, columns, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String email = cursor.getString(cursor.getColumnIndexOrThrow(EMAIL));
                    String sourceIdp = cursor.getString(cursor.getColumnIndexOrThrow(SOURCE_IDP));
                    String token = cursor.getString(cursor.getColumnIndexOrThrow(TOKEN));
                    if (email != null && sourceIdp != null && token != null) {
                        ssoDetails.add(new SsoDetails(email, sourceIdp, token));
                        Timber.tag("DashboardNativeActivity").d("Added: email=%s, idp=%s", email, sourceIdp);
                    } else {
                        Timber.tag("DashboardNativeActivity").w("Skipping null row: email=%s, idp=%s", email, sourceIdp);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.tag("DashboardNativeActivity").e(e, "Error fetching Google/Microsoft tokens");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ssoDetails;
    }

    /**
     * Looks up the newest token for one login. Google and Microsoft rows match on email and
     * provider. The SSO provider value also needs a non-blank iid and matches on email, iid and
     * provider. Returns an empty string for blank input, an unsupported provider, no match or an
     * error.
     */
    @SuppressLint("Range")
    public String getToken(String iid, String source_idp, String email) {
        String token = "";
        String createdAt = "";

        if (email == null || email.trim().isEmpty() || source_idp == null || source_idp.trim().isEmpty()) {
            Timber.tag("DashboardNativeActivity").e("Invalid parameters: email=%s, sourceIdp=%s", email, source_idp);
            return token;
        }

        Cursor filterCursor = null;
        try {
            db.enableWriteAheadLogging();
            String query = "SELECT " + TOKEN + ", " + TOKEN_CREATED_AT + " FROM " + SSO_DETAILS_TABLE;
            String[] selectionArgs;

            if (source_idp.equalsIgnoreCase(SsoProvider.GOOGLE.getValue())
                    || source_idp.equalsIgnoreCase(SsoProvider.MICROSOFT.getValue())) {
                // ORDER BY created_at DESC LIMIT 1 picks the most recent insert when several rows
                // match.
                query += " WHERE " + EMAIL + " = ? AND "
                        + SOURCE_IDP + " = ? ORDER BY " + TOKEN_CREATED_AT + " DESC LIMIT 1";
                // The inputs are trimmed before binding, so they match only stored values that
                // carry no surrounding spaces.
                selectionArgs = new String[]{email.trim(), source_idp.trim()};
            } else if (source_idp.equalsIgnoreCase(SsoProvider.SSO.getValue())) {
                if (iid == null || iid.trim().isEmpty()) {
                    Timber.tag("DashboardNativeActivity").e("Invalid IID for SSO type: %s", iid);
                    return token;
                }
                query += " WHERE " + EMAIL + " = ? AND "
                        + IID + " = ? AND " + SOURCE_IDP + " = ? ORDER BY " + TOKEN_CREATED_AT + " DESC LIMIT 1";
                selectionArgs = new String[]{email.trim(), iid.trim(), source_idp.trim()};
            } else {
                Timber.tag("DashboardNativeActivity").e("Unsupported Source IDP: %s", source_idp);
                return token;
            }

            filterCursor = db.rawQuery(query, selectionArgs);
            if (filterCursor != null ) {
                token = "";
                createdAt = "";
                if (filterCursor.moveToFirst()) {
                    token = filterCursor.getString(0);
                    createdAt = filterCursor.getString(1);
                }
            }

        } catch (SQLiteException sqle) {
            Timber.e(sqle, "Database error while fetching token for email=%s, sourceIdp=%s", email, source_idp);
        } catch (Exception e) {
            Timber.e(e, "Unexpected error while fetching token for email=%s, sourceIdp=%s", email, source_idp);
        } finally {
            if (filterCursor != null) {
                filterCursor.close();
            }
        }

        if (!token.isEmpty()) {
            Timber.tag(TAG).d("Created At = %s", createdAt);
        } else {
            Timber.tag(TAG).w("No token found for email: %s, sourceIdp: %s", email, source_idp);
        }

        return token;
    }

    /**
     * Returns the value of the named column from rows holding this exact token; when several rows
     * match, the loop keeps the last one read. Gives null when no row matches or the query fails.
     * The column name is concatenated, so it must be one of the SSO column constants.
     */
    @SuppressLint("Range")
    public String getTokenDataFromTOKEN(String LOGIN_TOKEN, String USER_COLUMN) {
        String tokenData = null;
        try {
            db.enableWriteAheadLogging();
            String selectQuery = "select " + USER_COLUMN + " from " + SSO_DETAILS_TABLE + " WHERE " + TOKEN + " = ?";
            Cursor filterCursor = db.rawQuery(selectQuery, new String[]{LOGIN_TOKEN});
            if (filterCursor.moveToFirst()) {
                do {
                    tokenData = filterCursor.getString(0);
                } while (filterCursor.moveToNext());
            }
            if(!filterCursor.isClosed()) filterCursor.close();
        } catch (Exception ignored) {

        }
        return tokenData;
    }

    /**
     * Adds one device row per device for the region. The table has only an autoincrement key, so
     * CONFLICT_REPLACE finds no conflict and repeated calls add the same devices again. There is
     * no transaction, so a failure part way keeps the rows written before it.
     */
    public void insertDeviceInfo(ArrayList<Device> deviceArrayList, String region) {
        try {
            for (int i = 0; i < deviceArrayList.size(); i++) {
                db.enableWriteAheadLogging();
                ContentValues device_insert = new ContentValues();
                device_insert.put(DEVICE_MAKE, deviceArrayList.get(i).getDeviceMake());
                device_insert.put(DEVICE_MODEL, deviceArrayList.get(i).getDeviceModel());
                device_insert.put(DEVICE_TYPE, deviceArrayList.get(i).getDeviceType());
                device_insert.put(DEVICE_REGISTERED, deviceArrayList.get(i).getDeviceRegistered());
                device_insert.put(DEVICE_ID, deviceArrayList.get(i).getDeviceIdentifier());
                device_insert.put(REGION, region);
                db.insertWithOnConflict(DEVICE_TABLE, null, device_insert, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Reads the devices of a region and orders them by the registered text, newest first; a pair
     * in which either value is null compares as equal. Returns an empty list when db is null or on
     * error.
     */
    @SuppressLint("Range")
    public ArrayList<Device> getDeviceInfoData(String region) {
        ArrayList<Device> devices = new ArrayList<>();
        try {
            if (db == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return devices;
            }
            db.enableWriteAheadLogging();
            String selectQuery = "select * from " + DEVICE_TABLE + " where " + REGION + " = ?";
            Cursor filterCursor = db.rawQuery(selectQuery, new String[]{region});
            if (filterCursor.moveToFirst()) {
                do {
                    Device deviceObj = new Device();
                    deviceObj.setDeviceMake(filterCursor.getString(filterCursor.getColumnIndex(DEVICE_MAKE)));
                    deviceObj.setDeviceModel(filterCursor.getString(filterCursor.getColumnIndex(DEVICE_MODEL)));
                    deviceObj.setDeviceType(filterCursor.getString(filterCursor.getColumnIndex(DEVICE_TYPE)));
                    deviceObj.setDeviceRegistered(filterCursor.getString(filterCursor.getColumnIndex(DEVICE_REGISTERED)));
                    deviceObj.setDeviceIdentifier(filterCursor.getString(filterCursor.getColumnIndex(DEVICE_ID)));
                    devices.add(deviceObj);

                    // The list is re-sorted after every added row. Collections.sort is stable, so
                    // the final order equals a single sort after the loop.
                    Collections.sort(devices, (o1, o2) -> {
                        if (o2.getDeviceRegistered() == null || o1.getDeviceRegistered() == null)
                            return 0;
                        return o2.getDeviceRegistered().compareTo(o1.getDeviceRegistered());
                    });
                } while (filterCursor.moveToNext());
            }
            if(!filterCursor.isClosed()) filterCursor.close();
        } catch (Exception ignored) {
        }
        return devices;
    }

    /**
     * Deletes every row of the named table. The name is concatenated into the SQL, so it must be
     * one of the table constants.
     */
    public void deleteRecordFromTable(String tableName) {
        Timber.tag(TAG).d("deleteRecordFromTable" + tableName);
        try {
            db.enableWriteAheadLogging();
            db.execSQL("delete from " + tableName);
            Timber.tag(TAG).d("deleteRecordFromTable: %s", tableName);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error deleting records from table: %s", tableName);
        }
    }

    /**
     * Deletes the region's rows from the named table and needs a column called region. The
     * access-control, image cache and region tables have no such column, so for them the statement
     * fails and is only logged.
     */
    public void deleteRecordFromTable(String tableName, String region) {
        try {
            String deleteQuery = "delete from " + tableName + " where region = ?";
            db.execSQL(deleteQuery, new String[]{region});
        } catch (Exception e) {
            Timber.e(e, "Error deleting records from table: %s for region: %s", tableName, region);
        }
    }

    /**
     * Reads the card-table rows with this card id. Unlike getCardInfoData it does not set barcode
     * type, expired flag, expiry date or time zone, so those keep the values a new Card holds, and
     * it does not remove repeats.
     */
    @SuppressLint("Range")
    public ArrayList<Card> getCardInfoDataFromCardId(String cardId) {
        ArrayList<Card> cards = new ArrayList<>();
        Cursor filterCursor = null;
        try {
            db.enableWriteAheadLogging();

            // Use parameterized query to avoid SQL injection
            String selectQuery = "SELECT * FROM " + CARD_TABLE + " WHERE " + CARD_ID + " = ?";
            filterCursor = db.rawQuery(selectQuery, new String[]{cardId});

            if (filterCursor != null && filterCursor.moveToFirst()) {
                do {
                    Card cardObj = new Card();
                    cardObj.setCardName(filterCursor.getString(filterCursor.getColumnIndex(CARD_NAME)));
                    cardObj.setCardTemplateId(filterCursor.getString(filterCursor.getColumnIndex(CARD_TEMP_ID)));
                    cardObj.setApiToken(filterCursor.getString(filterCursor.getColumnIndex(CARD_API_TOKEN)));
                    cardObj.setCardId(filterCursor.getString(filterCursor.getColumnIndex(CARD_ID)));
                    cardObj.setType(filterCursor.getString(filterCursor.getColumnIndex(CARD_TYPE)));
                    cardObj.setOrganization(filterCursor.getString(filterCursor.getColumnIndex(CARD_ORGANIZATION)));
                    cardObj.setCardTitle(filterCursor.getString(filterCursor.getColumnIndex(CARD_TITLE)));
                    cardObj.setCardUrl(filterCursor.getString(filterCursor.getColumnIndex(CARD_URL)));
                    cardObj.setCardFeedbackUrl(filterCursor.getString(filterCursor.getColumnIndex(CARD_FEED_BACK)));

                    String termsUrl = filterCursor.getString(filterCursor.getColumnIndex(CARD_TERMS_URL));
                    cardObj.setCardTermsUrl(termsUrl != null ? termsUrl : "");

                    cardObj.setCardCredential(filterCursor.getString(filterCursor.getColumnIndex(CARD_CREDENTIAL)));
                    cardObj.setCreatedAt(filterCursor.getString(filterCursor.getColumnIndex(CARD_CREATED_AT)));
                    cardObj.setLastUpdated(filterCursor.getString(filterCursor.getColumnIndex(CARD_LAST_UPDATE)));
                    cardObj.setCardEditable(Boolean.parseBoolean(filterCursor.getString(filterCursor.getColumnIndex(CARD_EDITABLE))));

                    cards.add(cardObj);
                    // The list is re-sorted after each added row by last update, newest first; a
                    // pair in which either value is null compares as equal.
                    Collections.sort(cards, (o1, o2) -> {
                        if (o2.getLastUpdated() == null || o1.getLastUpdated() == null)
                            return 0;
                        return o2.getLastUpdated().compareTo(o1.getLastUpdated());
                    });
                } while (filterCursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.tag(TAG).e("Error retrieving card info data: %s", e.getMessage());
        } finally {
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }
        return cards;
    }

    /**
     * Reads and sorts like getCardInfoDataFromCardId but selects on the template id column, so it
     * can return cards with several different ids. It also returns an empty list when db is null.
     */
    @SuppressLint("Range")
    public ArrayList<Card> getCardInfoDataFromCardTemplateId(String cardTempleteId) {
        ArrayList<Card> cards = new ArrayList<>();
        Cursor filterCursor = null;
        try {
            // Check if database is null
            if (db == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return cards;
            }
            db.enableWriteAheadLogging();
            String selectQuery = "SELECT * FROM " + CARD_TABLE + " WHERE " + CARD_TEMP_ID + " = ?";
            filterCursor = db.rawQuery(selectQuery, new String[]{cardTempleteId});

            if (filterCursor != null && filterCursor.moveToFirst()) {
                do {
                    Card cardObj = new Card();
                    cardObj.setCardName(filterCursor.getString(filterCursor.getColumnIndex(CARD_NAME)));
                    cardObj.setCardTemplateId(filterCursor.getString(filterCursor.getColumnIndex(CARD_TEMP_ID)));
                    cardObj.setApiToken(filterCursor.getString(filterCursor.getColumnIndex(CARD_API_TOKEN)));
                    cardObj.setCardId(filterCursor.getString(filterCursor.getColumnIndex(CARD_ID)));
                    cardObj.setType(filterCursor.getString(filterCursor.getColumnIndex(CARD_TYPE)));
                    cardObj.setOrganization(filterCursor.getString(filterCursor.getColumnIndex(CARD_ORGANIZATION)));
                    cardObj.setCardTitle(filterCursor.getString(filterCursor.getColumnIndex(CARD_TITLE)));
                    cardObj.setCardUrl(filterCursor.getString(filterCursor.getColumnIndex(CARD_URL)));
                    cardObj.setCardFeedbackUrl(filterCursor.getString(filterCursor.getColumnIndex(CARD_FEED_BACK)));
                    String termsUrl = filterCursor.getString(filterCursor.getColumnIndex(CARD_TERMS_URL));
                    cardObj.setCardTermsUrl(termsUrl != null ? termsUrl : "");
                    cardObj.setCardCredential(filterCursor.getString(filterCursor.getColumnIndex(CARD_CREDENTIAL)));
                    cardObj.setCreatedAt(filterCursor.getString(filterCursor.getColumnIndex(CARD_CREATED_AT)));
                    cardObj.setLastUpdated(filterCursor.getString(filterCursor.getColumnIndex(CARD_LAST_UPDATE)));
                    cardObj.setCardEditable(Boolean.parseBoolean(filterCursor.getString(filterCursor.getColumnIndex(CARD_EDITABLE))));
                    cards.add(cardObj);
                    Collections.sort(cards, (o1, o2) -> {
                        if (o2.getLastUpdated() == null || o1.getLastUpdated() == null)
                            return 0;
                        return o2.getLastUpdated().compareTo(o1.getLastUpdated());
                    });
                } while (filterCursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.tag(TAG).e("Error retrieving card info data: %s", e.getMessage());
        } finally {
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }
        return cards;
    }

    /**
     * Counts all the region's rows, including repeated card ids that getCardInfoData folds into
     * one, so the two results can differ.
     */
    public int getCardInfoDataCount(String region) {
        int count = 0;
        Cursor filterCursor = null;
        try {
            if (db == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return 0;
            }

            String query = "SELECT count(*) FROM " + CARD_TABLE + " WHERE " + REGION + " = ?";
            filterCursor = db.rawQuery(query, new String[]{region});

            if (filterCursor != null && filterCursor.moveToFirst()) {
                count = filterCursor.getInt(0);
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            try {
                if (filterCursor != null && !filterCursor.isClosed()) {
                    filterCursor.close();
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
        return count;
    }

    /**
     * Reads every invitation row regardless of region. An error stops reading and returns the
     * invitations already collected.
     */
    @SuppressLint("Range")
    public ArrayList<LanleRia> getLanleRiaInfoData() {
        ArrayList<LanleRia> lanleRiaInfos = new ArrayList<>();
        Cursor filterCursor = null;
        try {
            if (db == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return lanleRiaInfos;
            }
            db.enableWriteAheadLogging();
            String selectQuery = "SELECT * FROM " + CARD_INVITATION_TABLE;
            filterCursor = db.rawQuery(selectQuery, null);

            // Use do-while loop to process the cursor
            if (filterCursor != null && filterCursor.moveToFirst()) {
                do {
                    LanleRia lanleRiaInfo = new LanleRia();
                    lanleRiaInfo.invitationId = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_ID));
                    lanleRiaInfo.templateId = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_TEMPLATE_ID));
                    lanleRiaInfo.institutionName = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_INSTITUTION_NAME));
                    lanleRiaInfo.institutionId = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_INSTITUTION_ID));
                    lanleRiaInfo.invitationEmail = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_EMAIL));
                    lanleRiaInfo.invitationLink = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_LINK));
                    lanleRiaInfo.status = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_STATUS));
                    lanleRiaInfo.sentOn = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_SENT_ON));
                    lanleRiaInfo.expirationDate = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_EXPIRATION_DATE));
                    lanleRiaInfo.invitationMeta = filterCursor.getString(filterCursor.getColumnIndex(CARD_INVITATION_META));
                    lanleRiaInfo.region = filterCursor.getString(filterCursor.getColumnIndex(REGION));;
                    lanleRiaInfos.add(lanleRiaInfo);
                } while (filterCursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.e(e, "Error retrieving Card Invitation info");
        } finally {
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }
        return lanleRiaInfos;
    }

    /**
     * Upserts each invitation by its unique invitation id, without a transaction, so a failure
     * keeps the rows written before it. A null db returns early.
     */
    public void insertLanleRiaInfo(ArrayList<LanleRia> cardInviteList) {
        SQLiteDatabase db1 = this.db;
        try {
            if (db1 == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return;
            }
            db1.enableWriteAheadLogging();
            for (LanleRia lanleRiaInfos : cardInviteList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(CARD_INVITATION_ID, lanleRiaInfos.invitationId);
                contentValues.put(CARD_INVITATION_TEMPLATE_ID, lanleRiaInfos.templateId);
                contentValues.put(CARD_INVITATION_INSTITUTION_NAME, lanleRiaInfos.institutionName);
                contentValues.put(CARD_INVITATION_INSTITUTION_ID, lanleRiaInfos.institutionId);
                contentValues.put(CARD_INVITATION_EMAIL, lanleRiaInfos.invitationEmail);
                contentValues.put(CARD_INVITATION_LINK, lanleRiaInfos.invitationLink);
                contentValues.put(CARD_INVITATION_STATUS, lanleRiaInfos.status);
                contentValues.put(CARD_INVITATION_SENT_ON, lanleRiaInfos.sentOn);
                contentValues.put(CARD_INVITATION_EXPIRATION_DATE, lanleRiaInfos.expirationDate);
                // A null or empty region is stored as US, so these rows still match region
                // filters.
                contentValues.put(REGION, (lanleRiaInfos.region != null && !lanleRiaInfos.region.isEmpty()) ? lanleRiaInfos.region : "US");
                contentValues.put(CARD_INVITATION_META, String.valueOf(lanleRiaInfos.invitationMeta));
                db1.insertWithOnConflict(CARD_INVITATION_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception e) {
            Timber.e(e, "Error inserting Card Invitation info");
        }
    }

    /**
     * Deletes by the server notification id rather than the local autoincrement key. The logged
     * row count is 0 when the id is not stored.
     */
    public void deleteNotificationById(String id) {
        try {
            Timber.d("Deleting notification with ID: %s", id);
            int rowsDeleted = db.delete(
                    DatabaseHelperDashBoardInfo.NOTIFICATION_TABLE,
                    DatabaseHelperDashBoardInfo.NOTIFICATION_ID + "=?",
                    new String[]{id}
            );
            Timber.d("Rows deleted: %d", rowsDeleted);
        } catch (Exception e) {
            Timber.e(e, "Error deleting notification with ID: %s", id);
        }
    }

    /**
     * Removes every notification of one category type across all regions.
     */
    public void deleteAllNotificationData(String type) {
        try {
            Timber.d("Deleting notifications for type: %s", type);
            int rowsDeleted = db.delete(
                    DatabaseHelperDashBoardInfo.NOTIFICATION_TABLE,
                    DatabaseHelperDashBoardInfo.NOTIFICATION_CATEGORY + "=?",
                    new String[]{type}
            );
            Timber.d("Rows deleted: %d", rowsDeleted);
        } catch (Exception e) {
            Timber.e(e, "Error deleting notification data for type: %s", type);
        }
    }

    /**
     * Writes the name argument into the local read column only; the server read column keeps the
     * value it was inserted with.
     */
    public void updateNotification(Notification n, String name) {
        try {
            Timber.d("Updating notification with ID: %s, new name: %s", n.getId(), name);
            ContentValues values = new ContentValues();
            values.put(DatabaseHelperDashBoardInfo.NOTIFICATION_READ_LOCAL, name);
            int rowsUpdated = db.update(
                    DatabaseHelperDashBoardInfo.NOTIFICATION_TABLE,
                    values,
                    DatabaseHelperDashBoardInfo.NOTIFICATION_ID + " = ?",
                    new String[]{String.valueOf(n.getId())}
            );
            Timber.d("Rows updated: %d", rowsUpdated);
        } catch (Exception e) {
            Timber.e(e, "Error updating notification with ID: %s", n.getId());
        }
    }

    /**
     * Reads the notifications of one region and category, newest first by the text order of the
     * send time. The read flag is set twice, first from the server column and then from the local
     * one, so the caller sees the local value.
     */
    @SuppressLint("Range")
    public ArrayList<Notification> getNotificationInfoData(String region, String type) {
        ArrayList<Notification> notifications = new ArrayList<>();
        try {
            if (db == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return notifications;
            }
            db.enableWriteAheadLogging();
            String selectQuery = "SELECT * FROM " + NOTIFICATION_TABLE + " WHERE " + REGION + " = ? AND " + NOTIFICATION_CATEGORY + " = ? ORDER BY " + NOTIFICATION_SEND_AT + " DESC";
            Cursor filterCursor = db.rawQuery(selectQuery, new String[]{region, type});

            if (filterCursor.moveToFirst()) {
                do {
                    Notification note = new Notification();
                    note.setId(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_ID)));
                    note.setTitle(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_TITLE)));
                    note.setMessage(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_MESSAGE)));
                    note.setFullMessage(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_FULL_MESSAGE)));
                    note.setViewUrlOption(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_VIEW_URL_OPTION)));
                    note.setRedirectUrl(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_REDIRECT_URL)));
                    note.setRead(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_READ)));
                    note.setRead(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_READ_LOCAL)));
                    note.setSentAt(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_SEND_AT)));
                    note.setReadAt(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_READ_AT)));
                    note.setMedia(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_MEDIA)));
                    note.setDevice(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_DEVICE)));
                    note.setMessageCategory(filterCursor.getString(filterCursor.getColumnIndex(NOTIFICATION_CATEGORY)));
                    notifications.add(note);
                } while (filterCursor.moveToNext());
            }
            if (!filterCursor.isClosed()) filterCursor.close();
        } catch (Exception ignored) {

        }
        return notifications;
    }

    /**
     * Upserts the user row of a region and falls back to the DEFAULT_REGION preference when the
     * region is null or empty. Because region is UNIQUE, a second call for the same region
     * replaces the earlier row.
     */
    public void insertUserInfo(User userInfo, byte[] imageInbyte, String region) {
        if (region == null || region.isEmpty()) {
            PreferenceStore preferenceStore = new PreferenceStore();
            region = preferenceStore.getSecureString(Id123Application.Companion.getInstance().getApplicationContext(), "DEFAULT_REGION");
        }

        ContentValues values = createUserContentValues(userInfo, imageInbyte, region);

        try {
            if (db == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return;
            }
            db.enableWriteAheadLogging();
            db.insertWithOnConflict(USER_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            Timber.tag(TAG).d("User information inserted successfully.");
        } catch (Exception e) {
            Timber.e(e, "Error inserting user info for region: " + region);
        }
    }

    /**
     * Counts device rows across all regions; gives 0 for an empty table or on error.
     */
    public int getDeviceInfoDataCount() {
        int count = 0;
        Cursor filterCursor = null;
        try {
            db.enableWriteAheadLogging();
            String selectQuery = "SELECT count(*) FROM " + DEVICE_TABLE;
            filterCursor = db.rawQuery(selectQuery, null);

            if (filterCursor != null && filterCursor.moveToFirst()) {
                count = filterCursor.getInt(0);
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }
        return count;
    }

    /**
     * Builds the user row. USER_COUNTRY stores the name that Utils.getCountryName returns for the
     * user's country value, while USER_COUNTRY_CODE keeps that value unchanged;
     * getUserInfo(PreferenceStore) reads the code column back into setCountry.
     */
    @NonNull
    private ContentValues createUserContentValues(User userInfo, byte[] imageInbyte, String region) {
        ContentValues values = new ContentValues();
        values.put(USER_PHOTO_BYTE_ARRAY, imageInbyte);
        values.put(FULL_NAME, userInfo.getFullName());
        values.put(FIRST_NAME, userInfo.getFirstName());
        values.put(LAST_NAME, userInfo.getLastName());
        values.put(USER_GENDER, WordUtils.getFirstLatterCapitalized(userInfo.getGender()));
        values.put(USER_DOB, userInfo.getDob());
        values.put(USER_STREET, userInfo.getStreet());
        values.put(USER_CITY, WordUtils.getFirstLatterCapitalized(userInfo.getCity()));
        values.put(USER_ZIP, userInfo.getZip());
        values.put(USER_STATE, userInfo.getState());
        values.put(USER_COUNTRY, Utils.getCountryName(userInfo.getCountry()));
        values.put(USER_COUNTRY_CODE, userInfo.getCountry());
        values.put(USER_PHOTO, userInfo.getPhoto());
        values.put(USER_EMAIL, userInfo.getEmail());
        values.put(USER_PHONE, userInfo.getPhone());
        values.put(USER_COUNTRY_SHORT_NAME, userInfo.getCountryShortname());
        values.put(USER_PHONE_COUNTRY_SHORT_NAME, userInfo.getPhoneCountryShortname());
        values.put(USER_TOKEN, userInfo.getUserToken());
        // The alternate emails are stored as the string this User method returns; getAllEmailList
        // later decodes the column as a JSON array.
        values.put(ALTERNATE_EMAILS, userInfo.setAlternateEmailsListInString());
        values.put(REGION, region);
        return values;
    }

    /**
     * Returns the smallest region in the user table by SQL ordering, or an empty string when the
     * table is empty or the query fails. SQLite sorts NULL before any text in ascending order, so
     * a user row with a NULL region makes this return null.
     */
    @SuppressLint("Range")
    public String getFirstRegion() {
        String region = "";
        try {
            db.enableWriteAheadLogging();
            String query = "SELECT " + REGION + " FROM " + USER_TABLE + " ORDER BY " + REGION + " LIMIT 1";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                region = cursor.getString(0);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ignored) {

        }
        return region;
    }

    /**
     * Returns the primary email of the region's user row, or null when there is no such row or on
     * error. With region UNIQUE, at most one row can match.
     */
    @SuppressLint("Range")
    public String getUserEmail(String region) {
        Cursor nameCursor = null;
        try {
            String nameQuery = "SELECT " + USER_EMAIL + " FROM " + USER_TABLE + " WHERE " + REGION + " = ?";
            nameCursor = db.rawQuery(nameQuery, new String[]{region});

            String fullName = null;

            if (nameCursor != null && nameCursor.moveToFirst()) {
                int columnIndex = nameCursor.getColumnIndex(USER_EMAIL);
                if (columnIndex >= 0) {
                    fullName = nameCursor.getString(columnIndex);
                }
            }

            // Returning from the try still runs the finally, which closes the cursor before the
            // value reaches the caller.
            return fullName;
        } catch (Exception e) {
            Timber.e(e, "Error fetching email for region: " + region);
            return null; // Return null in case of an error
        } finally {
            if (nameCursor != null && !nameCursor.isClosed()) {
                nameCursor.close();
            }
        }
    }


    /**
     * Returns every stored region with its domains; the Domains constructor receives the web
     * domain first and the API domain second, as in getRegion.
     */
    public ArrayList<Region> getRegionList() {
        ArrayList<Region> regionList = new ArrayList<>();
        try {
            db.enableWriteAheadLogging();
            Cursor filterCursor = db.query(REGION_TABLE, null, null, null, null, null, null);
            if (filterCursor.moveToFirst()) {
                do {
                    Region regionObj = new Region();
                    regionObj.setAbbr(filterCursor.getString(filterCursor.getColumnIndex(REGION_ABBR)));
                    regionObj.setName(filterCursor.getString(filterCursor.getColumnIndex(REGION_NAME)));
                    Domains domains = new Domains(filterCursor.getString(filterCursor.getColumnIndex(REGION_WEB_DOMAIN)),
                            filterCursor.getString(filterCursor.getColumnIndex(REGION_API_DOMAIN)));
                    regionObj.setDomains(domains);
                    regionList.add(regionObj);
                } while (filterCursor.moveToNext());
            }
            if (!filterCursor.isClosed()) {
                filterCursor.close();
            }
        } catch (Exception ignored) {
        }
        return regionList;
    }

    /**
     * Lists the abbreviation of every region-table row in cursor order; an error returns those
     * read so far.
     */
    @SuppressLint("Range")
    public ArrayList<String> getAllRegionAbbr() {
        ArrayList<String> regionList = new ArrayList<>();
        try {
            db.enableWriteAheadLogging();
            Cursor filterCursor = db.rawQuery("select * from " + REGION_TABLE, null);
            if (filterCursor.moveToFirst()) {
                do {
                    regionList.add(filterCursor.getString(filterCursor.getColumnIndex(REGION_ABBR)));
                } while (filterCursor.moveToNext());
            }
            if (!filterCursor.isClosed()) {
                filterCursor.close();
            }
        } catch (Exception ignored) {
        }
        return regionList;
    }

    /**
     * Lists the region of every user row, which are the regions that have a stored user;
     * getUserRegisteredRegions returns the same values through SELECT *.
     */
    @SuppressLint("Range")
    public ArrayList<String> getAllLoginRegionAbbr() {
        ArrayList<String> regionList = new ArrayList<>();
        try {
            db.enableWriteAheadLogging();
            Cursor filterCursor = db.rawQuery("SELECT " + REGION + " FROM " + USER_TABLE, null);
            if (filterCursor.moveToFirst()) {
                do {
                    regionList.add(filterCursor.getString(filterCursor.getColumnIndex(REGION)));
                } while (filterCursor.moveToNext());
            }
            if (!filterCursor.isClosed()) {
                filterCursor.close();
            }
        } catch (Exception ignored) {
        }
        return regionList;
    }

    /**
     * Upserts regions by abbreviation in one transaction. It is the only method that can reopen
     * the connection: when db is null or closed, it asks the inherited helper for a writable
     * database and keeps it in the shared field for every other method.
     */
    public void insertRegionTable(List<Region> regionList) {
        boolean isTransactionStarted = false;

        try {
            // Ensure that the database is initialized and open
            if (db == null || !db.isOpen()) {
                db = getWritableDatabase();
            }

            // Check again to make sure db is valid after reopening
            if (db == null || !db.isOpen()) {
                Timber.tag("DatabaseHelper").e("Database is not initialized or already closed");
                return;
            }

            // The flag records that beginTransaction ran, so the finally block ends only a
            // transaction this method opened.
            db.beginTransaction();
            isTransactionStarted = true;

            for (Region r : regionList) {
                // Regions without domains are skipped because both domain columns are read from
                // that object.
                if (r.getDomains() == null) {
                    continue;
                }

                ContentValues device_insert = new ContentValues();
                device_insert.put(REGION_ABBR, r.getAbbr());
                device_insert.put(REGION_NAME, r.getName());
                device_insert.put(REGION_API_DOMAIN, r.getDomains().getApi());
                device_insert.put(REGION_WEB_DOMAIN, r.getDomains().getWeb());

                db.insertWithOnConflict(REGION_TABLE, null, device_insert, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // The logged count is the full list size, including regions skipped for missing
            // domains.
            Timber.tag("DashboardNativeActivity").d("insertRegionTable: %s", regionList.size() + " records inserted/updated.");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.tag("DashboardNativeActivity").e(e, "Error inserting region data into the table");
        } finally {
            // Ensure the transaction is ended properly and avoid closing the db here
            if (isTransactionStarted && db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * True when the Region table holds a region of this name.
     */
    public boolean isAvailableInDB(String regionName) {
        // Has no catch, unlike most readers here, so a query failure reaches the caller;
        // try-with-resources still closes the cursor.
        try (Cursor cursor = db.rawQuery("SELECT 1 FROM " + REGION_TABLE + " WHERE " + REGION_NAME + " = ? LIMIT 1",
                new String[]{regionName})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Looks up one region by abbreviation. Returns a new, empty Region rather than null when the
     * abbreviation is null or not found or the query fails, so callers must check its fields
     * rather than the reference.
     */
    public Region getRegion(String regionABBR) {
        Region region = new Region();
        Cursor filterCursor = null;
        try {
            Timber.d("Region Data 0: %s", regionABBR);
            if (regionABBR != null) {
                db.enableWriteAheadLogging();
                String query = "SELECT " + REGION_ABBR + ", " + REGION_NAME + ", " + REGION_WEB_DOMAIN + ", " + REGION_API_DOMAIN + " FROM " + REGION_TABLE + " WHERE " + REGION_ABBR + " = ? LIMIT 1";
                filterCursor = db.rawQuery(query, new String[]{regionABBR});

                if (filterCursor != null && filterCursor.moveToFirst()) {
                    region.setAbbr(filterCursor.getString(filterCursor.getColumnIndex(REGION_ABBR)));
                    region.setName(filterCursor.getString(filterCursor.getColumnIndex(REGION_NAME)));
                    Domains domains = new Domains(
                            filterCursor.getString(filterCursor.getColumnIndex(REGION_WEB_DOMAIN)),
                            filterCursor.getString(filterCursor.getColumnIndex(REGION_API_DOMAIN))
                    );
                    region.setDomains(domains);
                }
            } else {
                Timber.tag("DashboardNativeActivity").d("Region Data 1: %s", region);
            }
            Timber.tag("DashboardNativeActivity").d("Region Data 2: %s", region.getAbbr());
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }
        return region;
    }

    /**
     * Looks up a region by display name; with several matches the loop keeps the last row. Returns
     * an empty Region when nothing matches or on error.
     */
    public Region getRegionFromName(String regionName) {
        Region r = new Region();
        try {
            db.enableWriteAheadLogging();
            Cursor filterCursor = db.rawQuery("select * from " + REGION_TABLE + " WHERE " + REGION_NAME + " = ?", new String[]{regionName});
            if (filterCursor.moveToFirst()) {
                do {
                    r = new Region();
                    r.setAbbr(filterCursor.getString(filterCursor.getColumnIndex(REGION_ABBR)));
                    r.setName(filterCursor.getString(filterCursor.getColumnIndex(REGION_NAME)));
                    Domains domains = new Domains(filterCursor.getString(filterCursor.getColumnIndex(REGION_WEB_DOMAIN)),
                            filterCursor.getString(filterCursor.getColumnIndex(REGION_API_DOMAIN)));
                    r.setDomains(domains);
                } while (filterCursor.moveToNext());
            }
            if (!filterCursor.isClosed()) {
                filterCursor.close();
            }
        } catch (Exception ignored) {
        }
        return r;
    }

    /**
     * Reads the regions whose abbreviation is in the list, binding one placeholder per entry. Rows
     * come back in cursor order, not list order, and unknown abbreviations are simply absent from
     * the result.
     */
    public ArrayList<Region> getRegionList(ArrayList<String> regionABBRList) {
        ArrayList<Region> regions = new ArrayList<>();
        if (regionABBRList == null || regionABBRList.isEmpty()) return regions;

        try {
            // Example: three abbreviations append ?,?,? followed by a trailing comma, which
            // deleteCharAt removes to leave ?,?,?. The early return for an empty list keeps
            // deleteCharAt from running on an empty builder, where index -1 would throw.
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < regionABBRList.size(); i++) {
                placeholders.append("?,");
            }
            placeholders.deleteCharAt(placeholders.length() - 1);

            String query = "SELECT * FROM " + REGION_TABLE + " WHERE " + REGION_ABBR + " IN (" + placeholders + ")";
            String[] selectionArgs = regionABBRList.toArray(new String[0]);
            db.enableWriteAheadLogging();
            Cursor filterCursor = db.rawQuery(query, selectionArgs);

            if (filterCursor.moveToFirst()) {
                do {
                    Region r = new Region();
                    r.setAbbr(filterCursor.getString(filterCursor.getColumnIndex(REGION_ABBR)));
                    r.setName(filterCursor.getString(filterCursor.getColumnIndex(REGION_NAME)));
                    Domains domains = new Domains(
                            filterCursor.getString(filterCursor.getColumnIndex(REGION_WEB_DOMAIN)),
                            filterCursor.getString(filterCursor.getColumnIndex(REGION_API_DOMAIN))
                    );
                    r.setDomains(domains);
                    regions.add(r);
                } while (filterCursor.moveToNext());
            }

            if (!filterCursor.isClosed()) {
                filterCursor.close();
            }
        } catch (Exception ignored) {
        }

        return regions;
    }

    /**
     * The parameter is a column name, not data: the method reads that column as bytes from the
     * user row of the DEFAULT_REGION preference. No row gives null. An unknown column gives index
     * -1, getBlob throws, and the method also returns null.
     */
    @SuppressLint("Range")
    public byte[] getUserImageByteArray(String userImageByteArray) {
        byte[] imgByte = null;
        Cursor filterCursor = null;
        try {
            db.enableWriteAheadLogging();
            PreferenceStore preferenceStore = new PreferenceStore();
            String query = "SELECT * FROM " + DatabaseHelperDashBoardInfo.USER_TABLE + " WHERE " + DatabaseHelperDashBoardInfo.REGION + " = ?";
            String[] selectionArgs = {
                    preferenceStore.getSecureString(Id123Application.Companion.getInstance().getApplicationContext(), "DEFAULT_REGION")
            };
            filterCursor = db.rawQuery(query, selectionArgs);
            if (filterCursor.moveToFirst()) {
                imgByte = filterCursor.getBlob(filterCursor.getColumnIndex(userImageByteArray));
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }
        return imgByte;
    }

    /**
     * Returns one text column, named by infoType, from the user row of the DEFAULT_REGION
     * preference. Gives an empty string when there is no row or on error, and null when the row
     * holds NULL in that column.
     */
    @SuppressLint("Range")
    public String getUserInfo(String infoType) {
        String safeReturn = "";
        String name = "";
        Cursor filterCursor = null;
        try {
            db.enableWriteAheadLogging();
            PreferenceStore preferenceStore = new PreferenceStore();
            String query = "SELECT * FROM " + USER_TABLE + " WHERE " + REGION + " = ?";
            String[] selectionArgs = {
                    preferenceStore.getSecureString(Id123Application.Companion.getInstance().getApplicationContext(), "DEFAULT_REGION")
            };
            filterCursor = db.rawQuery(query, selectionArgs);
            if (filterCursor.moveToFirst()) {
                name = filterCursor.getString(filterCursor.getColumnIndex(infoType));
                return name;
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }

        return safeReturn;
    }

    /**
     * Builds a User from the row of the DEFAULT_REGION preference, or returns null when there is
     * no such row or the read fails. Gender, country name and photo bytes are stored by
     * createUserContentValues but not read back here.
     */
    @SuppressLint("Range")
    public User getUserInfo(PreferenceStore prefs) {
        User userInfo = null;
        Cursor filterCursor = null;
        try {
            db.enableWriteAheadLogging();
            String query = "SELECT * FROM " + USER_TABLE + " WHERE region = ?";
            String[] selectionArgs = {
                    prefs.getSecureString(Id123Application.Companion.getInstance().getApplicationContext(), "DEFAULT_REGION")
            };
            filterCursor = db.rawQuery(query, selectionArgs);
            if (filterCursor.moveToFirst()) {
                userInfo = new User();
                userInfo.setFullName(filterCursor.getString(filterCursor.getColumnIndex(FULL_NAME)));
                userInfo.setFirstName(filterCursor.getString(filterCursor.getColumnIndex(FIRST_NAME)));
                userInfo.setLastName(filterCursor.getString(filterCursor.getColumnIndex(LAST_NAME)));
                userInfo.setDob(filterCursor.getString(filterCursor.getColumnIndex(USER_DOB)));
                userInfo.setStreet(filterCursor.getString(filterCursor.getColumnIndex(USER_STREET)));
                userInfo.setCity(filterCursor.getString(filterCursor.getColumnIndex(USER_CITY)));
                userInfo.setZip(filterCursor.getString(filterCursor.getColumnIndex(USER_ZIP)));
                userInfo.setState(filterCursor.getString(filterCursor.getColumnIndex(USER_STATE)));
                userInfo.setCountry(filterCursor.getString(filterCursor.getColumnIndex(USER_COUNTRY_CODE)));
                userInfo.setCountryShortname(filterCursor.getString(filterCursor.getColumnIndex(USER_COUNTRY_SHORT_NAME)));
                userInfo.setPhoto(filterCursor.getString(filterCursor.getColumnIndex(USER_PHOTO)));
                userInfo.setEmail(filterCursor.getString(filterCursor.getColumnIndex(USER_EMAIL)));
                userInfo.setPhone(filterCursor.getString(filterCursor.getColumnIndex(USER_PHONE)));
                userInfo.setRegion(filterCursor.getString(filterCursor.getColumnIndex(REGION)));
                userInfo.setPhoneCountryShortname(filterCursor.getString(filterCursor.getColumnIndex(USER_PHONE_COUNTRY_SHORT_NAME)));
                userInfo.setUserToken(filterCursor.getString(filterCursor.getColumnIndex(USER_TOKEN)));
                userInfo.setAlternateEmailsListInString(filterCursor.getString(filterCursor.getColumnIndex(ALTERNATE_EMAILS)));
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }
        return userInfo;
    }

    /**
     * Returns the region of each user row in cursor order; an error returns the regions read so
     * far.
     */
    public ArrayList<String> getUserRegisteredRegions() {
        ArrayList<String> regionsList = new ArrayList<>();
        try {
            db.enableWriteAheadLogging();
            Cursor filterCursor = db.rawQuery("select * from " + USER_TABLE, null);
            if (filterCursor.moveToFirst()) {
                do {
                    String region = filterCursor.getString(filterCursor.getColumnIndex(REGION));
                    regionsList.add(region);
                } while (filterCursor.moveToNext());
            }
            if (!filterCursor.isClosed()) {
                filterCursor.close();
            }
        } catch (Exception ignored) {
        }
        return regionsList;
    }

    /**
     * Gathers every user's primary email followed by the alternate emails decoded from the JSON
     * column, across all regions, without removing repeats. A decode error ends the loop through
     * the outer catch and returns what was already collected.
     */
    @SuppressLint("Range")
    public ArrayList<String> getAllEmailList() {
        ArrayList<String> emailList = new ArrayList<>();
        try {
            Gson gson = new Gson();
            db.enableWriteAheadLogging();
            String query = "SELECT " + USER_EMAIL + ", " + ALTERNATE_EMAILS + " FROM " + USER_TABLE;

            Cursor filterCursor = db.rawQuery(query, null);

            if (filterCursor.moveToFirst()) {
                do {
                    // Add primary email
                    String primaryEmail = filterCursor.getString(filterCursor.getColumnIndex(USER_EMAIL));
                    emailList.add(primaryEmail);

                    // Add alternate emails
                    String alternateEmailsJson = filterCursor.getString(filterCursor.getColumnIndex(ALTERNATE_EMAILS));
                    // Example: a stored JSON array of two strings adds both after the primary
                    // email, while null, an empty string or [] adds nothing.
                    if (alternateEmailsJson != null && !alternateEmailsJson.isEmpty() && !alternateEmailsJson.equals("[]")) {
                        ArrayList<String> alternateEmails = gson.fromJson(
                                alternateEmailsJson,
                                new TypeToken<ArrayList<String>>() {}.getType()
                        );
                        emailList.addAll(alternateEmails);
                    }
                } while (filterCursor.moveToNext());
            }

            if (!filterCursor.isClosed()) {
                filterCursor.close();
            }
        } catch (Exception ignored) {}
        return emailList;
    }

    /**
     * Works like getAllEmailList but is limited to the user row of one region, which the UNIQUE
     * region column restricts to at most one row.
     */
    @SuppressLint("Range")
    public ArrayList<String> getAllEmailList(String region) {
        ArrayList<String> emailList = new ArrayList<>();
        try {
            Gson gson = new Gson();
            db.enableWriteAheadLogging();
            String query = "SELECT * FROM " + DatabaseHelperDashBoardInfo.USER_TABLE + " WHERE " + DatabaseHelperDashBoardInfo.REGION + " = ?";
            String[] selectionArgs = {region};

            Cursor filterCursor = db.rawQuery(query, selectionArgs);

            if (filterCursor.moveToFirst()) {
                do {
                    // Add primary email
                    String primaryEmail = filterCursor.getString(filterCursor.getColumnIndex(DatabaseHelperDashBoardInfo.USER_EMAIL));
                    emailList.add(primaryEmail);

                    // Add alternate emails
                    String alternateEmailsJson = filterCursor.getString(filterCursor.getColumnIndex(DatabaseHelperDashBoardInfo.ALTERNATE_EMAILS));
                    if (alternateEmailsJson != null && !alternateEmailsJson.isEmpty() && !alternateEmailsJson.equals("[]")) {
                        ArrayList<String> alternateEmails = gson.fromJson(
                                alternateEmailsJson,
                                new TypeToken<ArrayList<String>>() {}.getType()
                        );
                        emailList.addAll(alternateEmails);
                    }
                } while (filterCursor.moveToNext());
            }

            if (!filterCursor.isClosed()) {
                filterCursor.close();
            }
        } catch (Exception ignored) {
        }
        return emailList;
    }

    /**
     * True when at least one row of the table holds this value in the column. Table and column
     * names are concatenated while the value is bound, and errors give false.
     */
    public boolean isColumnValuePresent(String tableName, String columnName, String columnVal) {
        Cursor cursor = null;
        boolean recordPresent = false;
        try {
            String selectQuery = "SELECT " + columnName + " FROM " + tableName +
                    " WHERE " + columnName + " = ? LIMIT 1";
            db.enableWriteAheadLogging();
            cursor = db.rawQuery(selectQuery, new String[]{columnVal});
            if (cursor.moveToFirst()) {
                recordPresent = true;
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return recordPresent;
    }

    /**
     * Stores one login token with the current time in milliseconds as created_at. Under
     * CONFLICT_REPLACE, a row matching a partial unique index is replaced: the same provider and
     * email for google or microsoft, or the same iid, region and email for custom.
     */
    public void insertIntoSOSDetailTable(String iid, String token, String state, String email,
                                         String tokenStatus, String tokenTimeStamp,
                                         String region, String sourceIdp) {
        try {
            db.enableWriteAheadLogging();

            ContentValues contentValues = new ContentValues();

            // A blank iid is stored as NULL rather than as text, and the custom unique index
            // treats NULL as distinct from every other NULL.
            if (iid == null || iid.trim().isEmpty()) {
                contentValues.putNull(IID);
            } else {
                contentValues.put(IID, iid);
            }

            contentValues.put(TOKEN, token);
            contentValues.put(STATE, state);
            contentValues.put(EMAIL, email);
            contentValues.put(TOKEN_STATUS, tokenStatus);
            contentValues.put(TOKEN_TIME_STAMP, tokenTimeStamp);
            contentValues.put(SOURCE_IDP, sourceIdp);
            contentValues.put(REGION, region);
            contentValues.put(TOKEN_CREATED_AT, System.currentTimeMillis());

            db.insertWithOnConflict(SSO_DETAILS_TABLE, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

            Timber.tag("DashboardNativeActivity").d("Inserted/Updated SOSDetailTable:exp=%s, iid=%s, email=%s, sourceidp=%s",
                    tokenTimeStamp, iid, email, sourceIdp);

        } catch (Exception e) {
            Timber.e(e, "Error inserting/updating SOSDetailTable");
        }
    }

    /**
     * Deletes the email's tokens for every provider and region.
     */
    public void deleteSsoToken(String email) {
        try {
            db.enableWriteAheadLogging();
            db.execSQL("DELETE FROM " + SSO_DETAILS_TABLE + " WHERE " + EMAIL + " = ?", new String[]{email});
            Timber.d("Deleted SSO token for email 1: %s", email);
        } catch (Exception e) {
            Timber.e(e, "Error deleting SSO token for email: %s", email);
        }
    }

    /**
     * Deletes only rows of the SSO provider value that match both iid and email; google and
     * microsoft rows for that email remain.
     */
    public void deleteSsoToken(String iid, String email) {
        try {
            db.execSQL("DELETE FROM " + SSO_DETAILS_TABLE + " WHERE " + IID + " = ? AND " + EMAIL + " = ? AND " + SOURCE_IDP + " = ?",
                    new String[]{iid, email, SsoProvider.SSO.getValue()});
            Timber.d("Deleted SSO token for IID: %s and Email: %s", iid, email);
        } catch (Exception e) {
            Timber.e(e, "Error deleting SSO token for IID: %s and Email: %s", iid, email);
        }
    }

    /**
     * Deletes every row with this iid, whatever its provider. A null iid binds as NULL, and = NULL
     * matches no row.
     */
    public void deleteSsoTokenBySourceIdp(String iid) {
        try {
            db.enableWriteAheadLogging();
            db.execSQL("DELETE FROM " + SSO_DETAILS_TABLE + " WHERE " + IID + " = ?", new String[]{iid});
            Timber.d("Deleted SSO token for IID 2: %s", iid);
        } catch (Exception e) {
            Timber.e(e, "Error deleting SSO token by Source IDP");
        }
    }

    /**
     * Deletes the email's google and microsoft rows and leaves its rows of the SSO provider value.
     */
    public void deleteGoogleAndMSSSOToken(String email) {
        try {
            db.enableWriteAheadLogging();
            db.execSQL("DELETE FROM " + SSO_DETAILS_TABLE + " WHERE " + EMAIL + " = ?" + " AND ( " + SOURCE_IDP + " = ? OR " + SOURCE_IDP + " = ?)",
                    new String[]{email, SsoProvider.GOOGLE.getValue(), SsoProvider.MICROSOFT.getValue()});
            Timber.d("Deleted Google and MS SSO token for email: %s", email);
        } catch (Exception e) {
            Timber.e(e, "Error deleting Google and MS SSO token for email: %s", email);
        }
    }

    /**
     * Clears the region's rows of the SSO provider value; errors go only to the debug log.
     */
    public void deleteCustomSsoTokenByRegion(String region) {
        try {
            db.enableWriteAheadLogging();
            db.execSQL("DELETE FROM " + SSO_DETAILS_TABLE + " WHERE " + REGION + " = ?" + " AND " + SOURCE_IDP + " = ?",
                    new String[]{region, SsoProvider.SSO.getValue()});
            Timber.d("Deleted all custom SSO tokens for region: %s", region);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Returns the card field JSON of a region. Each row's text is parsed and replaces the previous
     * result, so the last row that parses wins, and rows that fail to parse are skipped. Returns
     * null when no row parses or the query fails, and an empty array when db is null.
     */
    public JSONArray getCardJsonInfoData(String region) {
        Cursor filterCursor = null;
        JSONArray cardsArray = null;
        try {
            if (db == null) {
                Timber.tag(TAG).d("Database is not initialized");
                return new JSONArray();
            }
            db.enableWriteAheadLogging();
            String query = "select * from " + CARD_FIELDS_JSON_TABLE + " where " + REGION + " = ?";
            filterCursor = db.rawQuery(query, new String[]{region});

            if (filterCursor.moveToFirst()) {
                do {
                    try {
                        String cardArray = filterCursor.getString(filterCursor.getColumnIndex(CARD_FIELD_JSON_ARRAY));
                        cardsArray = new JSONArray(cardArray);
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                } while (filterCursor.moveToNext());
            }
        } catch (Exception e) {
            Timber.tag(TAG).w("getCardJsonInfoData: Exception occurred: %s", e.getMessage());
            return cardsArray;
        } finally {
            // Always close the cursor in finally block
            if (filterCursor != null && !filterCursor.isClosed()) {
                filterCursor.close();
            }
        }
        Timber.tag(TAG).w("getCardJsonInfoData: %s", cardsArray);
        return cardsArray;
    }

    /**
     * Counts all rows of the named table and gives 0 on error. The name is concatenated, so it
     * must be a table constant.
     */
    public int getRowCount(String tableName) {
        int count = 0;
        Cursor cursor = null;
        try {
            db.enableWriteAheadLogging();
            String countQuery = "SELECT count(*) FROM " + tableName;
            cursor = db.rawQuery(countQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Stores the JSON array text of a region as a new row. The table has no unique column besides
     * its key, so older rows stay, and getCardJsonInfoData keeps the last one it parses.
     */
    public void insertCardJsonInfo(JsonArray jsonArray, String region) {
        try {
            db.enableWriteAheadLogging();
            ContentValues cardsJson_insert = new ContentValues();
            cardsJson_insert.put(CARD_FIELD_JSON_ARRAY, jsonArray.toString());
            cardsJson_insert.put(REGION, region);
            db.insertWithOnConflict(CARD_FIELDS_JSON_TABLE, null, cardsJson_insert, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {

        }
    }
}
