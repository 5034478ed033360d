/*
 * Robolectric test of the first launch: with fresh preferences, LoginActivity starts itself for
 * result in server mode, and relaunching it with that intent shows the server address form instead
 * of the sign-in form.
 */
package com.pelvedor.ingressmobile;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchOpensServerSettings() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Request code 0 and an isserver extra of true mark the server-settings launch.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        Intent intent = started.intent;
        assertTrue(intent.getBooleanExtra("isserver", false));

        // A second LoginActivity built from that intent reuses the login views, relabelled for
        // address, port and Connect.
        LoginActivity server = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("Server address (DNS or IP)", ((TextView) server.findViewById(R.id.tv_login_username)).getText().toString());
        assertEquals("Server port", ((TextView) server.findViewById(R.id.tv_login_password)).getText().toString());
        assertNotNull(server.findViewById(R.id.et_login_username));
        assertTrue(server.findViewById(R.id.et_login_password) instanceof EditText);
        assertEquals("Connect", ((Button) server.findViewById(R.id.btn_login)).getText().toString());
    }
}
