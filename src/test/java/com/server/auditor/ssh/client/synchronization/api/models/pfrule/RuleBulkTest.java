/*
 * Checks that a RuleBulkRemote written to a Parcel and read back serializes to the same Gson JSON
 * as the original, with its null argument still null and host 5 still written as the reference
 * "host_set/5".
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RuleBulkTest {

    @Test
    public void bulkRulesSurviveAParcelWithTheirHostReferenceAndNullIds() {
        // Only @Expose fields are serialized, so the comparison covers the fields that are sent.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // Host 5 is not stored: it is referenced as one sent in the same request.
        RuleBulkRemote rule = new RuleBulkRemote(RuleWithoutForeign.LOCAL, "127.0.0.1", 8080, 80,
                "web", 5L, null, "2024-01-01", "web");
        Parcel parcel = Parcel.obtain();
        rule.writeToParcel(parcel, 0);
        // Rewinding is needed before reading, or createFromParcel would start past the written
        // data.
        parcel.setDataPosition(0);
        RuleBulkRemote read = RuleBulkRemote.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(gson.toJson(rule), gson.toJson(read));
        assertEquals("\"host_set/5\"", gson.toJsonTree(read).getAsJsonObject().get("host").toString());
    }
}
