/*
 * A key/value extra that belongs to a password through passwordId, with flags marking the value as
 * secret and as dirty. It converts between four forms. A cursor row and ContentValues share column
 * names such as "_key" and "_is_dirty", and the JSON object uses the same names but carries no id.
 * A Parcel writes the fields in a fixed order that the Parcel constructor reads back in the same
 * order. Password embeds lists of these fields as a JSON array string and rebuilds them with
 * parseCustomFields.
 */
package eu.selvoza.passkeep.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import eu.selvoza.passkeep.utils.ColumnIndexCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing a Custom Field.
 */
public class CustomField implements Parcelable {

    /**
     * Row id read from "_id". It is -1 when built with the constructor that takes no id, and 0
     * when built from JSON or the no-arg constructor, since neither sets it.
     */
    private long id;
    private long passwordId;
    private String key;
    private String value;
    private boolean isPassword;
    /**
     * Stored as 1 or 0 in ContentValues, but toJson always writes false, so the flag never
     * survives a JSON round trip.
     */
    private boolean isDirty;



    public boolean isPassword() {
        return isPassword;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public void setPassword(boolean password) {
        isPassword = password;
    }

    /**
     * Leaves the ids at 0, key and value null, and both flags false; callers fill it through the
     * setters.
     */
    public CustomField() {

    }

    /**
     * Constructor for creating an custom field.
     *
     * @param id         id of the custom field.
     * @param passwordId the password(parent) for the custom field id.
     * @param key        the key for the custom field e.g. "favourite character"
     * @param value      the value for the custom field key e.g. "Mario"
     * @param isPassword is this field secure
     * @param isDirty    is this field marked as dirty
     */
    public CustomField(final long id, final long passwordId, final String key, final String value, final boolean isPassword, final boolean isDirty) {
        this.id = id;
        this.passwordId = passwordId;
        this.key = key;
        this.value = value;
        this.isPassword = isPassword;
        this.isDirty = isDirty;
    }

    /**
     * Constructor for creating an custom field.
     *
     * @param passwordId the password(parent) for the custom field id.
     * @param key        the key for the custom field e.g. "favourite character"
     * @param isPassword is this field secure
     * @param isDirty    is this field marked as dirty
     * @param value      the value for the custom field key e.g. "Mario"
     */
    public CustomField(final long passwordId, final String key, final String value, final boolean isPassword, final boolean isDirty) {
        // -1 stands for a field that has no row id yet.
        this(-1, passwordId, key, value, isPassword, isDirty);
    }

    /**
     * Constructs a custom field from a cursors current row.
     *
     * @param columnIndexCache used for caching the column index for faster retrieval.
     * @param cursor           cursor from db query.
     */
    public CustomField(final ColumnIndexCache columnIndexCache, Cursor cursor) {
        this.id = cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_id"));
        this.passwordId = cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_password_id"));
        this.key = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_key"));
        this.value = cursor.getString(columnIndexCache.getColumnIndex(cursor, "_value"));
        // Booleans are stored as integers, and only exactly 1 reads as true, so a stored 2 becomes
        // false.
        this.isPassword = cursor.getInt(columnIndexCache.getColumnIndex(cursor, "_is_password")) == 1;
        this.isDirty = cursor.getInt(columnIndexCache.getColumnIndex(cursor, "_is_dirty")) == 1;
    }

    /**
     * @return the id of the custom field.
     */
    public long getId() {
        return id;
    }

    /**
     * @return the key of the custom field.
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the key of the custom field.
     *
     * @param key the key of this custom field.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the value of the custom field.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the custom field.
     *
     * @param value the value of the custom field.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the password id of this custom field.
     */
    public long getPasswordId() {
        return passwordId;
    }

    /**
     * Sets the password id of the password this custom field is associated with.
     *
     * @param passwordId the id of the password this custom field is associated with.
     */
    public void setPasswordId(long passwordId) {
        this.passwordId = passwordId;
    }

    /**
     * Basic string representation.
     *
     * @return string representation.
     */
    @Override
    public String toString() {
        return "CustomField{" +
                "id=" + id +
                ", passwordId=" + passwordId +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", setPassword='" + isPassword + '\'' +
                ", isDirty='" + isDirty + '\'' +
                '}';
    }

    /**
     * Converts this customfield to a JSONObject.
     *
     * @return JSONObject representation.
     */
    public JSONObject toJson() {
        JSONObject cf = new JSONObject();
        try {
            cf.put("_password_id", getPasswordId());
            cf.put("_key", getKey());
            cf.put("_value", getValue());
            cf.put("_is_password", isPassword());
            // Written as false whatever the current state, so a field rebuilt from this object
            // through the JSON constructor starts clean.
            cf.put("_is_dirty", false);
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers receive null instead of an exception or a partly filled object.
            cf = null;
        }
        return cf;
    }

    /**
     * Constructs a CustomField from a JSONObject.
     *
     * @param cf json object.
     */
    public CustomField(JSONObject cf) throws JSONException {
        // The id is not read and stays 0. A missing or mistyped key throws JSONException;
        // parseCustomFields catches it and skips that element.
        this.passwordId = cf.getLong("_password_id");
        this.key = cf.getString("_key");
        this.value = cf.getString("_value");
        this.isPassword = cf.getBoolean("_is_password");
        this.isDirty = cf.getBoolean("_is_dirty");
    }

    /**
     * Populates a ContentValues object with the custom fields data.
     *
     * @return ContentValues object with the custom fields data.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("_password_id", getPasswordId());
        values.put("_key", getKey());
        values.put("_value", getValue());
        // The booleans become 1 or 0, which matches the == 1 test in the cursor constructor.
        values.put("_is_password", isPassword() ? 1 : 0);
        values.put("_is_dirty", isDirty() ? 1 : 0);
        return values;
    }


    /**
     * Checks if this custom field is equal to another.
     *
     * @param o object to check if this custom field is equal to.
     * @return is this custom field equal to other custom field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomField field = (CustomField) o;

        // The id takes part in equality, so the same key and value with id -1 before insert and a
        // real id after insert are unequal. Password.equals inherits this through its list
        // comparison.
        return id == field.id &&
                passwordId == field.passwordId &&
                isPassword == field.isPassword &&
                isDirty == field.isDirty &&
                (key != null ? key.equals(field.key) : field.key == null) &&
                (value != null ? value.equals(field.value) : field.value == null);

    }

    /**
     * Gets the hashcode for this custom field.
     *
     * @return this custom fields hash code.
     */
    @Override
    public int hashCode() {
        // Each long is folded to 32 bits by xoring its high and low halves; for example, id 1
        // gives 1 ^ 0 = 1. The parts are then combined with multiplier 31 over exactly the fields
        // equals compares, so equal fields always hash equally.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (passwordId ^ (passwordId >>> 32));
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (isPassword ? 1 : 0);
        result = 31 * result + (isDirty ? 1 : 0);
        return result;
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes CustomField data to Parcel object.
     *
     * @param dest  Parcel
     * @param flags flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor: id, passwordId,
        // key, value, isPassword, isDirty. Swapping any two writes shifts every later read.
        dest.writeLong(this.id);
        dest.writeLong(this.passwordId);
        dest.writeString(this.key);
        dest.writeString(this.value);
        // Each boolean takes one byte, 1 or 0.
        dest.writeByte(this.isPassword ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDirty ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads CustomField data from a Parcel object.
     *
     * @param in Parcel containing Custom Field data.
     */
    protected CustomField(Parcel in) {
        this.id = in.readLong();
        this.passwordId = in.readLong();
        this.key = in.readString();
        this.value = in.readString();
        // Any nonzero byte reads as true.
        this.isPassword = in.readByte() != 0;
        this.isDirty = in.readByte() != 0;
    }

    /**
     * Android's Parcelable mechanism uses this static CREATOR to rebuild instances from a Parcel
     * and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<CustomField> CREATOR = new Parcelable.Creator<CustomField>() {
        public CustomField createFromParcel(Parcel source) {
            return new CustomField(source);
        }

        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };
}
