/*
 * Static helpers that the keymanager tests use to walk the UI as a user would: opening the keys
 * list from the launcher, following each started activity, typing into fields, tapping list rows
 * by their text, reading stored keys, making RSA key pairs, and polling for background work.
 * follow consumes the next started activity of the activity it is given, so calls must come in the
 * order the screens start. waitFor runs the main looper between polls, so results that background
 * work posts back to it get delivered.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the screens a user passes through from the launcher, and key texts. */
final class KeyScreens {

    /** The keys list, opened from the launcher's Keys button. */
    static SshKeysActivity openKeys() {
        // Marks external storage as mounted, so code that checks its state sees storage as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the roots it first saw for the process; each test has its own files dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup takes the launcher through create, start and resume before its Keys button is
        // clicked.
        Activity launcher = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        launcher.findViewById(R.id.navigation_keys).performClick();
        return follow(launcher, SshKeysActivity.class);
    }

    /** Starts the activity the given one started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the intent off the queue; if nothing was started it is null, and the next line
        // throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Builds the target from the real intent, so its extras and data reach the activity.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void write(File file, String text) throws Exception {
        // Creates missing parent folders, such as ssh/ for the nested key files.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /** Taps the list row that shows the given text. */
    static void tap(ListView list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on String.valueOf of each adapter item, so the items must render their label
            // through toString.
            if (shown.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // No row view is passed; the position doubles as the item id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(shown + " not listed");
    }

    static List<SshKeyDBModel> storedKeys() {
        return AppServices.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
    }

    static String[] rsaKey(String passphrase) throws Exception {
        // Uses JSch to make a 1024-bit RSA pair.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 1024);
        ByteArrayOutputStream prv = new ByteArrayOutputStream();
        ByteArrayOutputStream pub = new ByteArrayOutputStream();
        // A null passphrase writes an unencrypted key; otherwise the key is encrypted with the
        // passphrase bytes.
        pair.writePrivateKey(prv, passphrase == null ? null : passphrase.getBytes());
        // The public key ends in the comment "test", which tests strip with replace(" test", "")
        // wherever the app leaves it out.
        pair.writePublicKey(pub, "test");
        // trim drops the trailing newline that writePublicKey adds.
        return new String[]{prv.toString(), pub.toString().trim()};
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1200 polls of 50 ms each, about 60 seconds, by failing the assertion.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 1200);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle delivers whatever was posted as the condition became true.
        shadowOf(getMainLooper()).idle();
    }
}
