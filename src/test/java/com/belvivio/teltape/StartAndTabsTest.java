/*
 * Covers the start screen's signature check and the tab screen. One test makes a fresh certificate
 * with the JDK's keytool and installs it as the app's only signature, so the start screen sees a
 * signer other than the release one. The other test checks tab selection and that a restore from
 * saved state keeps it.
 */
package com.belvivio.teltape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.widget.TextView;

import com.belvivio.teltape.cactivity.MainTabCActivity;
import com.belvivio.teltape.cactivity.StartAppBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class StartAndTabsTest extends TestSupport {

    @Test
    public void startScreenClosesWhenNotSignedWithTheReleaseCertificate() throws Exception {
        File keys = File.createTempFile("other", ".p12");
        // Deleted so that keytool creates the keystore itself at this path rather than finding an
        // empty file there.
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "other1", "-alias", "other",
                "-dname", "CN=Other", "-keyalg", "RSA", "-validity", "1").inheritIO().start();
        // A non-zero exit means no key was made, and the test cannot go on.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "other1".toCharArray());
        }
        byte[] otherCertificate = store.getCertificate("other").getEncoded();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Replaces the package's signatures with the new certificate alone.
        info.signatures = new Signature[] { new Signature(otherCertificate) };
        shadowOf(app.getPackageManager()).installPackage(info);
        // A user is signed in, so the signature is the only thing that differs from a normal
        // start.
        signIn("13800000001");

        StartAppBActivity start = Robolectric.buildActivity(StartAppBActivity.class).setup().get();

        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
        // The activity's static instance must be cleared when it closes this way.
        assertNull(StartAppBActivity.getInstance());
    }

    @Test
    public void tappingATabSelectsItAndARestoredStateKeepsIt() {
        ActivityController<MainTabCActivity> controller = Robolectric.buildActivity(MainTabCActivity.class).setup();
        MainTabCActivity tabs = controller.get();
        int[] items = { R.id.view_item1, R.id.view_item2, R.id.view_item3, R.id.view_item4 };
        String[] names = { "Dial", "Recordings", "Contacts", "My" };
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) tabs.findViewById(items[i]).findViewById(R.id.tab_item_name)).getText().toString());
        }
        // The first tab starts selected.
        assertTrue(tabs.findViewById(R.id.view_item1).isSelected());

        tabs.findViewById(R.id.view_item3).performClick();

        assertTrue(tabs.findViewById(R.id.view_item3).isSelected());
        assertTrue(!tabs.findViewById(R.id.view_item1).isSelected());
        // Tab indexes start at 0, so the third item is tab 2.
        assertEquals(2, tabs.getTabHost().getCurrentTab());

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Builds a new activity from the saved bundle; it must come back on the same tab.
        MainTabCActivity restored = Robolectric.buildActivity(MainTabCActivity.class).setup(state).get();
        assertTrue(restored.findViewById(R.id.view_item3).isSelected());
        assertEquals(2, restored.getTabHost().getCurrentTab());
    }
}
