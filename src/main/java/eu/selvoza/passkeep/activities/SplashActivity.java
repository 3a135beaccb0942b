/*
 * Decides where the app starts and forwards that choice to LoginActivity. It reads the stored
 * master key data: if none is stored, or reading it fails with a JSONException, it marks a first
 * start and briefly queries the password provider; otherwise it passes the encrypted master key
 * along. The activity then finishes at once.
 */
package eu.selvoza.passkeep.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.model.MasterKeyData;
import eu.selvoza.passkeep.utils.AndroidUtils;

import org.json.JSONException;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the status bar is tinted a darker shade of the user's primary color, to
            // match the following screens.
            getWindow().setStatusBarColor(
                    AndroidUtils.darkenColor(AppPrefs.getPrimaryColor(this)));
        }

        Bundle extras = new Bundle();
        MasterKeyData masterKeyData = null;

        try {
            masterKeyData = AppPrefs.getMaster(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (masterKeyData == null) {
            // A JSON error leaves masterKeyData null too, so unreadable stored data is also
            // treated as a first start.
            extras.putBoolean("firstStartKey", true);
            // query the passwords in the db
            Cursor query = getContentResolver().query(PasswordContentProvider.PASSWORDS_URI,
                    null, null, null, null, null);
            if (query != null) {
                query.close();
            }
        } else {
            // LoginActivity receives the encrypted master key in the extra masterPassEncryptedKey.
            extras.putString("masterPassEncryptedKey", masterKeyData.getMasterKey());
        }

        final Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtras(extras);
        startActivity(loginIntent);
        // Finishing removes the splash from the back stack, so Back from login does not return to
        // it.
        finish();
    }

}
