/*
 * Holds a master key string plus a fingerprint value and its iv, and maps them to and from a JSON
 * object with keys "master" and "fingerprint". The fingerprint and iv are packed into one string,
 * iv first, joined by ":!:", and the JSON constructor splits that string back into the two parts.
 * If either part is null or empty, the stored fingerprint becomes an empty string.
 */
package eu.selvoza.passkeep.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class used to encapsulate master key data including the fingerprint iv and
 * the fingerprint data for this master key.
 * This class can also be converted to Json object.
 */
public class MasterKeyData {

    private String masterKey;
    private String fingerprint;
    private String iv;

    /**
     * Master key constructor.
     *
     * @param masterKey   the master key.
     * @param fingerprint the fingerprint data for this master key.
     * @param iv          the iv for the fingerprint data.
     */
    public MasterKeyData(String masterKey, String fingerprint, String iv) {
        this.masterKey = masterKey;
        this.fingerprint = fingerprint;
        this.iv = iv;
    }

    /**
     * Master key data from JsonObject.
     *
     * @param masterKeyObject json containing the master key data.
     */
    public MasterKeyData(JSONObject masterKeyObject) throws JSONException {
        this.masterKey = masterKeyObject.getString("master");
        String fingerprintObj = masterKeyObject.getString("fingerprint");
        // An empty or absent fingerprint string leaves iv and fingerprint null.
        if (!TextUtils.isEmpty(fingerprintObj)) {
            // stored as iv + delimiter + fingerprint
            String[] ivFingerprint = fingerprintObj.split(":!:");
            // Exactly two parts are required. "a:!:b" gives iv "a" and fingerprint "b".
            // "a:!:b:!:c" splits into three parts, and "a:!:" splits into one because split drops
            // trailing empty strings; in both cases the two fields stay null.
            if (ivFingerprint != null && ivFingerprint.length == 2) {
                this.iv = ivFingerprint[0];
                this.fingerprint = ivFingerprint[1];
            }
        }
    }

    /**
     * Converts this MasterKeyData to JSONObject
     *
     * @return JsonObject representing this MasterKeyData
     * @throws JSONException if a value cannot be put into the json object
     */
    public JSONObject toJson() throws JSONException {
        JSONObject masterKeyData = new JSONObject();
        masterKeyData.put("master", masterKey);
        // Objects from clear(), and those whose JSON held no valid pair, both write "" here, which
        // the JSON constructor then reads back as null fields.
        if (iv == null || fingerprint == null ||
                TextUtils.isEmpty(iv) || TextUtils.isEmpty(fingerprint)) {
            masterKeyData.put("fingerprint", "");
        } else {
            masterKeyData.put("fingerprint", iv + ":!:" + fingerprint);
        }
        return masterKeyData;
    }

    public String getMasterKey() {
        return masterKey;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    /**
     * Empties only the fingerprint and iv, leaving the master key in place; the next toJson writes
     * an empty fingerprint.
     */
    public void clear() {
        this.fingerprint = "";
        this.iv = "";
    }

    @Override
    public String toString() {
        return "MasterKeyData{" +
                "masterKey='" + masterKey + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", iv='" + iv + '\'' +
                '}';
    }
}
