/*
 * Checks a first start on a fresh process. The launcher must open LoginActivity with the
 * confirm-password row shown. Filling both password fields with the same value and tapping sign-in
 * must then lead, through AppHost.follow, to PasswordsActivity with its empty-list text visible.
 */
package eu.selvoza.passkeep;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.selvoza.passkeep.activities.LoginActivity;
import eu.selvoza.passkeep.activities.PasswordsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void firstStartSignsUpAndOpensEmptyList() {
        AppHost.newProcess();
        Activity login = AppHost.launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_confirm_password_sign_in_layout).getVisibility());

        ((TextInputLayout) login.findViewById(R.id.til_signin_password)).getEditText().setText("secret1");
        ((TextInputLayout) login.findViewById(R.id.til_confirm_signin_password)).getEditText().setText("secret1");
        // Both fields hold the same value, which is the case where the test expects sign-up to go
        // through to the list.
        login.findViewById(R.id.btn_sign_in).performClick();

        Activity list = AppHost.follow(login);
        assertTrue(list instanceof PasswordsActivity);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty_passwords).getVisibility());
    }
}
