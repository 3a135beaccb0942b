/*
 * Exposes the passkeep_main and custom_fields tables of the SQLCipher database through content
 * URIs, each routed by URI_MATCHER to a table or to a fixed SQL query. Each database operation
 * fetches the database from the DatabaseHelper singleton on every call, so the provider keeps no
 * handle of its own. Reads register the returned cursor for change notification on the query URI.
 * Writes notify that URI, and also FILTER_CATEGORIES_URI when the URI equals PASSWORDS_URI, so
 * category lists reload. Inserting a password also splits its JSON "cf" value into custom field
 * rows, which bulkInsert writes in a single transaction.
 */
package eu.selvoza.passkeep.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.model.CustomField;
import eu.selvoza.passkeep.model.Password;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PasswordContentProvider extends ContentProvider {

	public final static String TAG = PasswordContentProvider.class
			.getSimpleName();

	/**
	 * Authority of every URI below; URI_MATCHER registers paths only under it, so a URI under any
	 * other authority matches nothing and falls to the default case of each switch.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://eu.selvoza.passkeep.db.PasswordContentProvider");

	public static final Uri CATEGORY_INFO_URI = Uri.withAppendedPath(
			CONTENT_URI, "filter_category_info");

	public static final Uri CUSTOM_FIELDS_URI = Uri.withAppendedPath(
			CONTENT_URI, "custom_fields");

	public static final Uri CUSTOM_FIELDS_DIRTY_URI = Uri.withAppendedPath(
			CONTENT_URI, "custom_fields_dirty");

	public static final Uri PASSWORDS_URI = Uri.withAppendedPath(CONTENT_URI,
			"passwords");

	public static final Uri CSV_EXPORT_URI = Uri.withAppendedPath(
			CONTENT_URI, "csv_export");

	/**
	 * Same path as PASSWORDS_URI, so it matches PASSWORDS_ALL as well; a single row is addressed
	 * by appending its id, which matches "passwords/#".
	 */
	public static final Uri PASSWORDS_ITEMS_URI = Uri.withAppendedPath(
			CONTENT_URI, "passwords");

	public static final Uri FILTER_CATEGORIES_URI = Uri.withAppendedPath(
			CONTENT_URI, "filter_categories");

	/**
	 * Codes returned by URI_MATCHER.match; every operation switches on them, and NO_MATCH (-1)
	 * reaches the default cases.
	 */
	final static int PASSWORDS_ALL = 1;
	final static int PASSWORDS_SINGLE = 2;
	final static int FILTER_CATEGORIES = 3;

	final static int CUSTOM_FIELDS_ALL = 4;
	final static int CUSTOM_FIELDS_ALL_DIRTY = 5;
	final static int CATEGORY_INFO = 6;
	final static int CSV_EXPORT = 7;

	static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "custom_fields",
				CUSTOM_FIELDS_ALL);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "custom_fields_dirty",
				CUSTOM_FIELDS_ALL_DIRTY);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "passwords",
				PASSWORDS_ALL);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "passwords/#",
				PASSWORDS_SINGLE);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "filter_categories",
				FILTER_CATEGORIES);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "csv_export",
				CSV_EXPORT);
		URI_MATCHER.addURI(CONTENT_URI.getAuthority(), "filter_category_info",
				CATEGORY_INFO);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return queryInternal(uri, projection, selection, selectionArgs,
				sortOrder);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Does the routing for query and returns the SQLCipher cursor type, which query hands back as
	 * an android Cursor.
	 */
	public net.sqlcipher.Cursor queryInternal(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		net.sqlcipher.Cursor cursor = null;

		switch (URI_MATCHER.match(uri)) {
		// A left join keeps passwords without custom fields: a password with three fields yields
		// three rows repeating its main columns, one with none yields one row whose field columns
		// are null. The field _id is renamed _cf_id so it does not clash with the main _id.
		case CSV_EXPORT:
			cursor = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext()).rawQuery(
							"select * from " + PasskeepSchema.MAIN_TABLE_NAME
									+ " left join " + "(select "
									+ PasskeepSchema.EXTRAS_ID + " as _cf_id, "
									+ PasskeepSchema.EXTRAS_KEY + ", "
									+ PasskeepSchema.EXTRAS_VALUE + ", "
									+ PasskeepSchema.EXTRAS_PASSWORD_ID + ", "
									+ PasskeepSchema.EXTRAS_IS_PASSWORD + ", "
									+ PasskeepSchema.EXTRAS_IS_DIRTY + " from "
									+ PasskeepSchema.CUSTOM_FIELDS_TABLE_NAME
									+ ")"
									+ " cf on "
									+ PasskeepSchema.MAIN_TABLE_NAME + "."
									+ PasskeepSchema.MAIN_ID + " = " + "cf."
									+ PasskeepSchema.EXTRAS_PASSWORD_ID + ";",
							null);
			break;
		case PASSWORDS_ALL:
			cursor = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.query(PasskeepSchema.MAIN_TABLE_NAME,
							PasskeepSchema.MAIN_COLUMNS, selection,
							selectionArgs, null, null, sortOrder);
			break;
		// The "#" pattern guarantees a numeric last segment, so parseId yields the row id that
		// goes straight into the selection; the caller's selection, arguments and sort order are
		// not used here.
		case PASSWORDS_SINGLE:
			long id = ContentUris.parseId(uri);
			cursor = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.query(PasskeepSchema.MAIN_TABLE_NAME,
							PasskeepSchema.MAIN_COLUMNS,
							PasskeepSchema.MAIN_ID + " = " + id, null, null,
							null, null);
			break;
		// selectionArgs must be non-null with a first element that parses as a long, or this
		// throws before the query runs; the caller's selection and arguments are then used
		// unchanged.
		case CUSTOM_FIELDS_ALL:
			String passwordId = selectionArgs[0];

			long longPasswordId = Long.parseLong(passwordId);
			cursor = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.query(PasskeepSchema.CUSTOM_FIELDS_TABLE_NAME,
							PasskeepSchema.CUSTOM_FIELDS_COLUMNS, selection,
							selectionArgs, null, null, null);
			break;
		// Returns only rows whose _is_dirty flag is 1, whatever selection the caller passed.
		case CUSTOM_FIELDS_ALL_DIRTY:

			cursor = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.query(PasskeepSchema.CUSTOM_FIELDS_TABLE_NAME,
							PasskeepSchema.CUSTOM_FIELDS_COLUMNS,
							PasskeepSchema.EXTRAS_IS_DIRTY + " = ?",
							new String[] { "1" }, null, null, null);
			break;
		// Distinct non-null, non-empty categories in ascending order, one row each; the _id comes
		// from one row of that group, as SQLite allows a bare column beside GROUP BY.
		case FILTER_CATEGORIES:
			cursor = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.rawQuery(
							"SELECT _id, _category FROM "
									+ PasskeepSchema.MAIN_TABLE_NAME + " WHERE "
									+ PasskeepSchema.MAIN_CATEGORY
									+ " IS NOT NULL "
									+ "AND _category != \"\""
									+ " GROUP BY _category ORDER BY _category ASC",
							null);
			break;
			
		// count() skips nulls, so the group of rows with no category reports 0: rows "Work",
		// "Work" and null give (Work, 2) and (null, 0). Empty-string categories form their own
		// group here, unlike FILTER_CATEGORIES.
		case CATEGORY_INFO:
			cursor = DatabaseHelper
			.getInstance(getContext().getApplicationContext())
			.getDatabase(getContext().getApplicationContext())
			.rawQuery(
					"select "	
					+ PasskeepSchema.MAIN_CATEGORY + ","
					+ "count(" + PasskeepSchema.MAIN_CATEGORY + ") "
					+ "as " + PasskeepSchema.MAIN_CATEGORY + "_count" 
					+ " from " + PasskeepSchema.MAIN_TABLE_NAME 
					+ " group by " + PasskeepSchema.MAIN_CATEGORY,
					null);
			
			break;
		default:
			throw new UnsupportedOperationException("URI: " + uri.toString()
					+ " ----- Not yet implemented");
		}

		// Lets observers of the cursor reload when a write calls notifyChange on this URI.
		if (null != cursor)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * MIME types per URI code: dir for row sets, item for a single password; an unmatched URI
	 * throws.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (URI_MATCHER.match(uri)) {
		case CSV_EXPORT:
			type = "vnd.android.cursor.dir/eu.selvoza.passkeep.db.csv_export";
			break;
		case PASSWORDS_ALL:
			type = "vnd.android.cursor.dir/eu.selvoza.passkeep.db.passwords";
			break;
		case PASSWORDS_SINGLE:
			type = "vnd.android.cursor.item/eu.selvoza.passkeep.db.passwords";
			break;
		case FILTER_CATEGORIES:
			type = "vnd.android.cursor.dir/eu.selvoza.passkeep.db.filter_categories";
			break;
		case CUSTOM_FIELDS_ALL:
			type = "vnd.android.cursor.dir/eu.selvoza.passkeep.db.custom_fields";
			break;
		case CUSTOM_FIELDS_ALL_DIRTY:
			type = "vnd.android.cursor.dir/eu.selvoza.passkeep.db.custom_fields_dirty";
			break;
		case CATEGORY_INFO:
			type = "vnd.android.cursor.dir/eu.selvoza.passkeep.db.filter_category_info";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

	/**
	 * For passwords, the "cf" JSON string is removed before the row is written, since the main
	 * table has no such column. It is then stored as custom field rows linked to the new id. The
	 * input URI is returned, not one carrying the new id, or null when the custom fields cannot be
	 * stored.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long id = 0;
		boolean isPassword = false;

		String cf = "";
		switch (URI_MATCHER.match(uri)) {

		case PASSWORDS_ALL:
			isPassword = true;

			// get cf from values before inserting into db
			cf = values.getAsString("cf");
			values.remove("cf");
			
			id = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.insert(PasskeepSchema.MAIN_TABLE_NAME, null, values);
			// Notifications fire only when the insert produced a row id; a failed insert returns
			// -1.
			if (id > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				if (uri.equals(PASSWORDS_URI)) {
					getContext().getContentResolver().notifyChange(
							FILTER_CATEGORIES_URI, null);
				}
			}

			// With autosave flagged, the call returns here and clears the flag, so the custom
			// fields in "cf" are not stored for this insert, and the next insert takes the normal
			// path again.
			if (AppSettings.getInstance().isAutoSave()) {
				AppSettings.getInstance().setAutoSave(false);
				return uri;
			}
			break;
		// The custom field row is written after the switch; isPassword stays false, which selects
		// that branch.
		case CUSTOM_FIELDS_ALL:
			id = 0;
			break;
		default:
			throw new UnsupportedOperationException(
					"URI -- Not yet implemented: " + uri.toString());
		}

		// A failure here returns null; the password row already written stays. Without a stored
		// password row no custom fields are stored.
		if (isPassword) {
			try {
				// Each parsed field becomes a row tied to the new password through _password_id;
				// for example id 42 with two fields writes two custom_fields rows with
				// _password_id 42, both in one bulkInsert transaction.
				if (id > 0 && !TextUtils.isEmpty(cf)) {
					ArrayList<CustomField> fields = Password
							.parseCustomFields(new JSONArray(cf));
					if (!fields.isEmpty()) {
						ContentValues[] fieldInput = new ContentValues[fields
								.size()];
						for (int i = 0; i < fieldInput.length; i++) {
							fieldInput[i] = fields.get(i).toContentValues();
							fieldInput[i].put(
									PasskeepSchema.EXTRAS_PASSWORD_ID,
									Long.valueOf(id));
						}
						bulkInsert(CUSTOM_FIELDS_URI, fieldInput);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			} catch (Throwable e) {
				// any other failure while storing the custom fields fails the insert too
				return null;
			}
		} else {
			// The values are written as given, so the link to a password comes only from a
			// _password_id the caller puts in them.
			long newId = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.insert(PasskeepSchema.CUSTOM_FIELDS_TABLE_NAME, null,
							values);
			if (newId > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return uri;
	}

	/**
	 * Only whole-table URIs are handled, with the caller's selection choosing rows; a
	 * "passwords/#" URI is rejected, so removing one password needs a selection on _id.
	 * Notifications fire only when at least one row was removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int numDeleted = 0;

		switch (URI_MATCHER.match(uri)) {
		case PASSWORDS_ALL:
			numDeleted = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.delete(PasskeepSchema.MAIN_TABLE_NAME, selection,
							selectionArgs);
			break;
		case CUSTOM_FIELDS_ALL:
			numDeleted = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.delete(PasskeepSchema.CUSTOM_FIELDS_TABLE_NAME, selection,
							selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		if (numDeleted > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			if (uri.equals(PASSWORDS_URI)) {
				getContext().getContentResolver().notifyChange(
						FILTER_CATEGORIES_URI, null);
			}
		}
		return numDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int numUpdated = 0;
		switch (URI_MATCHER.match(uri)) {
		case PASSWORDS_ALL:
			// Drops any "cf" value, so custom fields are never changed through the passwords URI;
			// they are updated via CUSTOM_FIELDS_ALL with their own selection.
			values.remove("cf");
			numUpdated = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.update(PasskeepSchema.MAIN_TABLE_NAME, values, selection,
							selectionArgs);
			break;
		case CUSTOM_FIELDS_ALL:
			numUpdated = DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.update(PasskeepSchema.CUSTOM_FIELDS_TABLE_NAME, values,
							selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		if (numUpdated > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			if (uri.equals(PASSWORDS_URI)) {
				getContext().getContentResolver().notifyChange(
						FILTER_CATEGORIES_URI, null);
			}
		}
		return numUpdated;
	}

	/**
	 * Bulk insert for the data items and also any already registered
	 * notifications will be invoked
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] inserts) {
		int numInserted = 0;
		switch (URI_MATCHER.match(uri)) {
		case PASSWORDS_ALL:
			numInserted = bulkInsertInto(PasskeepSchema.MAIN_TABLE_NAME, inserts, uri);
			break;
		case CUSTOM_FIELDS_ALL:
			numInserted = bulkInsertInto(PasskeepSchema.CUSTOM_FIELDS_TABLE_NAME, inserts,
					uri);
			break;
		default:
			// Unknown URIs are logged and report 0 rows instead of throwing, unlike the other
			// write methods.
			Log.e(TAG, "Unknown URI to bulk insert --> " + uri.toString());
		}

		return numInserted;
	}

	/**
	 * All rows go in one transaction: if insertOrThrow fails on any row, setTransactionSuccessful
	 * is never reached, endTransaction in finally rolls every row back, and the exception reaches
	 * the caller. On success the count returned is the array length.
	 */
	private int bulkInsertInto(String tableName, ContentValues[] inserts,
			Uri uri) {
		int numRowsInserted = 0;

		DatabaseHelper
				.getInstance(getContext().getApplicationContext())
				.getDatabase(getContext().getApplicationContext())
				.beginTransaction();
		try {
			for (ContentValues cv : inserts) {
				// Removes "cf" from each caller-supplied ContentValues in place, since neither
				// table has that column.
				cv.remove("cf");
				long newID = DatabaseHelper
						.getInstance(getContext().getApplicationContext())
						.getDatabase(getContext().getApplicationContext())
						.insertOrThrow(tableName, null, cv);
				if (newID <= 0) {
					// a row without a valid id is not handled separately
				}
			}
			DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(uri, null);
			if (uri.equals(PASSWORDS_URI)) {
				getContext().getContentResolver().notifyChange(
						FILTER_CATEGORIES_URI, null);
			}
			numRowsInserted = inserts.length;
		} finally {
			DatabaseHelper
					.getInstance(getContext().getApplicationContext())
					.getDatabase(getContext().getApplicationContext())
					.endTransaction();
		}
		return numRowsInserted;
	}
}
