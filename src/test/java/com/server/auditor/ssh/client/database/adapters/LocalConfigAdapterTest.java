/*
 * Writes one local-terminal config row through the app's adapter and checks that each field reads
 * back the same. It then checks that the database's own default row keeps its unset fields null,
 * not zero or empty.
 */
package com.server.auditor.ssh.client.database.adapters;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LocalConfigAdapterTest {

    @Test
    public void localConfigRowIsWrittenAndReadBack() {
        DBAdapter<LocalConfigDBModel> adapter = AppServices.getInstance().getLocalConfigDBAdapter();
        // Constructor order as the getters below confirm: font size, colour scheme, charset,
        // startup snippet id, shell path, shell arguments.
        long id = adapter.add(new LocalConfigDBModel(14, "Monokai", "UTF-8", 3L, "/system/bin/sh",
                new String[]{"-l", "-i"}));

        LocalConfigDBModel read = adapter.getItemByLocalId(id);
        assertEquals(id, read.getId());
        assertEquals(Integer.valueOf(14), read.getFontSize());
        assertEquals("Monokai", read.getColorScheme());
        assertEquals("UTF-8", read.getCharset());
        assertEquals(Long.valueOf(3), read.getStartupSnippetId());
        assertEquals("/system/bin/sh", read.getLocalShellPath());
        // The argument array comes back with the same elements in the same order.
        assertArrayEquals(new String[]{"-l", "-i"}, read.getLocalShellArgc());

        // The default row of a fresh database keeps its unset values null.
        LocalConfigDBModel defaults = adapter.getItemList(null).get(0);
        assertNull(defaults.getFontSize());
        assertNull(defaults.getStartupSnippetId());
        assertNull(defaults.getLocalShellArgc());
    }
}
