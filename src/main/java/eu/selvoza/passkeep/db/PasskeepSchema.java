package eu.selvoza.passkeep.db;

/**
 * Raw SQL in PasswordContentProvider also spells "_category" and "_id" literally, so renaming
 * those constants means changing those strings too.
 */
public class PasskeepSchema {

	/**
	 * Fixed projection for password queries; a caller's projection is replaced by this list.
	 */
	static final String[] MAIN_COLUMNS = { "_id", "_title", "_password",
			"_username", "_site", "_category", "_color", "_last_edited",
			"_apk_package", "_notes" };

	/** Database passkeep_main table name */
	static final String MAIN_TABLE_NAME = "passkeep_main";
	/** The passkeep_main table id column name */
	static final String MAIN_ID = "_id";
	/** The passkeep_main table title column name */
	static final String MAIN_TITLE = "_title";
	/** The passkeep_main table password column name */
	static final String MAIN_PASSWORD = "_password";
	/** The passkeep_main table username column name */
	static final String MAIN_USERNAME = "_username";
	/** The passkeep_main table site column name */
	static final String MAIN_SITE = "_site";
	/** The passkeep_main table category column name */
	static final String MAIN_CATEGORY = "_category";
	/** The passkeep_main table color column name */
	static final String MAIN_COLOR = "_color";
	/** The passkeep_main table last edited column name */
	static final String MAIN_LAST_EDITED = "_last_edited";
	/** The passkeep_main table notes column name */
	static final String MAIN_NOTES = "_notes";
	/** The passkeep_main table associated app column name */
	static final String MAIN_APK_PACKAGE = "_apk_package";

	/**
	 * The query to create the passkeep_main table
	 * 
	 */
	static final String CREATE_MAIN_TABLE = "CREATE TABLE " + MAIN_TABLE_NAME
			+ "(" + MAIN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ MAIN_TITLE + " TEXT COLLATE NOCASE, " + MAIN_USERNAME
			+ " TEXT," + MAIN_PASSWORD + " TEXT," + MAIN_SITE + " TEXT,"
			+ MAIN_NOTES + " TEXT,"
			+ MAIN_LAST_EDITED + " datetime NOT NULL default current_timestamp, "
			+ MAIN_COLOR + " TEXT NOT NULL DEFAULT -769226, " + MAIN_APK_PACKAGE
			+ " TEXT, " + MAIN_CATEGORY + " TEXT DEFAULT \"\"" + ")";

	/**
	 * Its _id clashes with passkeep_main._id, hence the _cf_id alias in the CSV export.
	 */
	static final String CUSTOM_FIELDS_TABLE_NAME = "custom_fields";

	static final String EXTRAS_ID = "_id";
	/**
	 * Holds passkeep_main._id of the owning password; the CSV export joins on it.
	 */
	static final String EXTRAS_PASSWORD_ID = "_password_id";
	static final String EXTRAS_KEY = "_key";
	static final String EXTRAS_VALUE = "_value";
	/**
	 * Defaults to 1 when an insert leaves it out.
	 */
	static final String EXTRAS_IS_PASSWORD = "_is_password";
	/**
	 * Defaults to 0; rows set to 1 are what custom_fields_dirty returns.
	 */
	static final String EXTRAS_IS_DIRTY = "_is_dirty";

	/**
	 * The query to create the custom_fields table
	 * 
	 */
	static final String CREATE_CUSTOM_FIELDS_TABLE = "CREATE TABLE "
			+ CUSTOM_FIELDS_TABLE_NAME
			+ "("
			+ EXTRAS_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ EXTRAS_PASSWORD_ID
			+ " INTEGER, "
			+ EXTRAS_KEY
			+ " TEXT, "
			+ EXTRAS_VALUE
			+ " TEXT,"
			+ EXTRAS_IS_PASSWORD
			+ " INTEGER DEFAULT 1,"
			+ EXTRAS_IS_DIRTY
			+ " INTEGER DEFAULT 0," + " FOREIGN KEY ("
			+ EXTRAS_PASSWORD_ID + ") REFERENCES " + MAIN_TABLE_NAME + "("
			+ MAIN_ID + "))";

	static final String[] CUSTOM_FIELDS_COLUMNS = { EXTRAS_ID,
			EXTRAS_PASSWORD_ID, EXTRAS_KEY, EXTRAS_VALUE, EXTRAS_IS_PASSWORD,
			EXTRAS_IS_DIRTY };
}
