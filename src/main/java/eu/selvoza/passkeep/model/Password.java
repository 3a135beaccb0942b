/*
 * Holds one stored password entry: title, secret, username, category, site, linked package, notes,
 * last-edited text and color, plus a list of custom fields. Instances are built from arguments or
 * from a cursor row, and written back through toContentValues, which packs the custom fields into
 * a JSON array string under "cf". The static parseCustomFields turns such an array back into a
 * list, skipping elements that fail to parse. encrypt returns a new Password whose string fields
 * each pass through AndroidUtils.xorStringsOrEmpty with the key, whose last-edited text is
 * reformatted when it parses as a date, and which carries no custom fields. Equality and hashing
 * ignore id and lastEdited.
 */
package eu.selvoza.passkeep.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.ColumnIndexCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Model class used for storing password data and custom fields.
 */
public class Password {

    public static final String TAG = Password.class.getSimpleName();

    /**
     * -1 from the default constructor; otherwise the row id read from "_id".
     */
    private long id;
    private String title;
    private String password;
    private String userName;
    private String category;
    private String site;
    private String packageName;
    private String notes;
    private String lastEdited;
    /**
     * -1 from the default constructor. It stays 0 when the cursor value cannot be parsed as an
     * integer.
     */
    private int color;
    /**
     * May be null. The cursor constructor never sets it, so entries read from a row have no custom
     * fields until setCustomFields is called.
     */
    private ArrayList<CustomField> customFields;

    /**
     * Default constructor.
     */
    public Password() {
        // The id and color become -1, and every string and the custom field list become null.
        this(-1, null, null, null, null, null, null, null, null, -1, null);
    }

    /**
     * Password constructor.
     *
     * @param id           id of password.
     * @param title        the title for the password.
     * @param password     the password.
     * @param userName     the username.
     * @param category     category of password e.g. mobile, email....
     * @param site         the site for the password.
     * @param packageName  the package name for the application it is linked to.
     * @param notes        the notes for the password.
     * @param lastEdited   the last edited date for the password.
     * @param color        the color for the password.
     * @param customFields a optional extras for the password.
     */
    public Password(long id, String title, String password, String userName, String category, String site, String packageName,
                    String notes, String lastEdited, int color, ArrayList<CustomField> customFields) {
        this.id = id;
        this.title = title;
        this.password = password;
        this.userName = userName;
        this.category = category;
        this.site = site;
        this.packageName = packageName;
        this.notes = notes;
        this.lastEdited = lastEdited;
        this.color = color;
        this.customFields = customFields;
    }

    /**
     * Constructor for creating a Password object.
     *
     * @param columnIndexCache used for caching column index.
     * @param cursor           cursor to extract the information from.
     */
    public Password(final ColumnIndexCache columnIndexCache, Cursor cursor) {
        // The column names match the keys written by toContentValues, except "_id", which is only
        // read, and "cf", which is only written.
        this.id = cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_id"));
        this.title = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_title"));
        this.userName = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_username"));
        this.password = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_password"));
        this.category = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_category"));
        this.site = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_site"));
        this.packageName = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_apk_package"));
        this.notes = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_notes"));
        this.lastEdited = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_last_edited"));
        try {
            // The color column is read as text and parsed. A non-numeric value such as "abc", or a
            // null column (Integer.parseInt(null) also throws NumberFormatException), is caught
            // and leaves color at 0.
            this.color = Integer.parseInt(cursor.getString(columnIndexCache.getColumnIndex(cursor, "_color")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the id of the password.
     *
     * @return id of password.
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the password's id.
     *
     * @param id new id of password.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Get the title of the password.
     *
     * @return title of the password.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the password.
     *
     * @return password of the password object.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Gets the username associated to this password.
     *
     * @return the username associated to this password.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Gets the category of this password.
     *
     * @return the category of this password. e.g. mobile, email...
     */
    public String getCategory() {
        return category;
    }

    /**
     * Set the category of this password.
     *
     * @param category new category of the password.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Get the website url of this password.
     *
     * @return the website url associated with this password.
     */
    public String getSite() {
        return site;
    }

    /**
     * Gets the android package name associated with this password.
     *
     * @return the android package name associated with this password.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Sets the android package name associated with this password.
     *
     * @param packageName new android package name.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getNotes() {
        return notes;
    }

    public String getLastEdited() {
        return lastEdited;
    }

    public void setLastEdited(String lastEdited) {
        this.lastEdited = lastEdited;
    }

    public int getColor() {
        return color;
    }

    public ArrayList<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(ArrayList<CustomField> customFields) {
        this.customFields = customFields;
    }

    @Override
    public String toString() {
        return "Password{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", password=" + password +
                ", userName=" + userName +
                ", category='" + category + '\'' +
                ", site='" + site + '\'' +
                ", packageName='" + packageName + '\'' +
                ", notes='" + notes + '\'' +
                ", lastEdited='" + lastEdited + '\'' +
                ", color=" + color +
                ", customFields=" + customFields +
                '}';
    }

    /**
     * Converts this Password to ContentValues which can be used to insert
     * or update this password in the database.
     *
     * @return the ContentValues for this password.
     */
    public ContentValues toContentValues() {
        // The id is not written, so any row selection has to come from elsewhere.
        ContentValues values = new ContentValues();
        values.put("_title", getTitle());
        values.put("_username", getUserName());
        values.put("_password", getPassword());
        values.put("_apk_package", getPackageName());
        values.put("_site", getSite());
        values.put("_notes", getNotes());
        values.put("_category", getCategory());
        values.put("_color", getColor());
        String lastEdited = getLastEdited();
        // The key is only added when lastEdited is non-empty, so an update built from these values
        // leaves the stored column unchanged in that case.
        if (lastEdited != null && !TextUtils.isEmpty(lastEdited))
            values.put("_last_edited", getLastEdited());
        // Custom fields are stored as one JSON string, which is empty when the list is null or
        // empty.
        values.put("cf", customFieldsToJson(customFields));
        return values;

    }

    private String customFieldsToJson(ArrayList<CustomField> customFields) {
        String customFieldsJson = "";
        // A list of two fields becomes a two-element JSON array string; a null or empty list stays
        // "" rather than "[]".
        if (customFields != null && !customFields.isEmpty()) {
            JSONArray customFieldsJsonArray = new JSONArray();
            for (CustomField customField : customFields) {
                // Each element comes from CustomField.toJson, which always sets "_is_dirty" to
                // false.
                customFieldsJsonArray.put(customField.toJson());
            }
            customFieldsJson = customFieldsJsonArray.toString();
        }
        return customFieldsJson;
    }

    /**
     * Parses a json string to Custom fields.
     *
     * @param customFieldsArray json array of custom fields.
     * @return parsed custom fields.
     */
    public static ArrayList<CustomField> parseCustomFields(final JSONArray customFieldsArray) {
        // An element that throws JSONException is skipped, so the result can be shorter than the
        // input. An empty array gives an empty list.
        ArrayList<CustomField> customFields = new ArrayList<>();
        for (int i = 0; i < customFieldsArray.length(); i++) {
            try {
                customFields.add(new CustomField(customFieldsArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return customFields;
    }

    /**
     * Checks if this password is equal to another.
     *
     * @param o object to check if this password is equal to.
     * @return is this password equal to the compaerd password.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Password other = (Password) o;

        // The id and lastEdited are not compared. Custom fields use ArrayList.equals, which is
        // order-sensitive and relies on CustomField.equals, which includes each field's id.
        return color == other.color &&
                (title != null ? title.equals(other.title) : other.title == null) &&
                (password != null ? password.equals(other.password) : other.password == null) &&
                (userName != null ? userName.equals(other.userName) : other.userName == null) &&
                (category != null ? category.equals(other.category) : other.category == null) &&
                (site != null ? site.equals(other.site) : other.site == null) &&
                (packageName != null ? packageName.equals(other.packageName) : other.packageName == null) &&
                (notes != null ? notes.equals(other.notes) : other.notes == null) &&
                (customFields != null ? customFields.equals(other.customFields) : other.customFields == null);

    }

    /**
     * Returns hash code for this password.
     *
     * @return this passwords hashcode.
     */
    @Override
    public int hashCode() {
        // The id is left out, as in equals.
        int result = title != null ? title.hashCode() : 0;
        // lastEdited is also left out, matching equals. The arithmetic wraps on int overflow,
        // which is harmless for a hash.
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + (site != null ? site.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + color;
        result = 31 * result + (customFields != null ? customFields.hashCode() : 0);
        return result;
    }

    /**
     * Encrypts this password in a certain format.
     *
     * @param key the key used for encrypting the password's data.
     * @return encrypted password.
     */
    public Password encrypt(final String key) {
        // The id and color are copied unchanged. Only the string fields go through
        // xorStringsOrEmpty with the key.
        String encTitle = AndroidUtils.xorStringsOrEmpty(getTitle(), key);
        String encUserName = AndroidUtils.xorStringsOrEmpty(getUserName(), key);
        String encPassword = AndroidUtils.xorStringsOrEmpty(getPassword(), key);
        String encSite = AndroidUtils.xorStringsOrEmpty(getSite(), key);
        String encNotes = AndroidUtils.xorStringsOrEmpty(getNotes(), key);
        String encLastEdited = AndroidUtils.xorStringsOrEmpty(getLastEdited(), key);
        String encPackageName = AndroidUtils.xorStringsOrEmpty(getPackageName(), key);
        String encCategory = AndroidUtils.xorStringsOrEmpty(getCategory(), key);

        // change last edited from the MMMM d yyyy HH:mm display format to timestamp format
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d yyyy HH:mm", Locale.getDefault());
        // The output pattern is built with Locale.ENGLISH, so the stored digits and separators do
        // not depend on the device locale. The input pattern uses the default locale because it
        // contains a month name.
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Date lastEditedDate;
        try {
            // If the value parses, it is rewritten from the month-name form to the numeric form
            // with seconds set to 00. On ParseException it is kept as produced above.
            lastEditedDate = simpleDateFormat.parse(encLastEdited);
            encLastEdited = sdf.format(lastEditedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The custom fields are passed as null, so the returned object carries none. The
        // constructor takes password before userName, which is why encPassword comes third here.
        return new Password(getId(), encTitle, encPassword, encUserName, encCategory, encSite, encPackageName, encNotes, encLastEdited, getColor(), null);
    }

}
