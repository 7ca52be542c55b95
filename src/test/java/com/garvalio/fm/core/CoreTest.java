/*
 * Checks the bridge rules that the jobs depend on. Only methods of the named plugin that take
 * acceptable parameters are callable, and a permission answer reaches a job only for the request
 * code it asked with.
 */
package com.garvalio.fm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;

/**
 * The framework's rules that the jobs rest on: calling by name, permission answers, a worker block's throw.
 */
public class CoreTest extends AppTest {
    @Test
    public void onlyJobsOfTheNamedPluginAreCalled() throws Exception {
        // An unknown name returns null directly and reports NoSuchMethodException under the
        // callback id.
        assertNull(call("noSuchJob", "{}"));
        assertTrue(await("fm.onError(\"noSuchJob\"").contains("NoSuchMethodException"));
        // The same NoSuchMethodException is expected for choseFile.
        assertNull(call("choseFile", "{}"));
        assertTrue(await("fm.onError(\"choseFile\"").contains("NoSuchMethodException"));
        // A wrong plugin name fails before any method lookup, and the error text names that
        // plugin.
        assertNull(call("fm.other", "getVersion", "{}"));
        assertTrue(await("fm.onError(\"getVersion\"").contains("fm.other"));
    }

    @Test
    public void permissionsMissingAreAskedAndAnsweredForTheirOwnRequestCode() throws Exception {
        call("deviceId", "{}");
        assertEquals(22, shadowOf(activity).getLastRequestedPermission().requestCode);
        // An answer for another request code must not reach the waiting job, so no script may
        // appear.
        activity.onRequestPermissionsResult(23, Permission.PHONE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(scripts.isEmpty());
        answerPermissions(false);
        // The denial comes back as a fixed error text under the job's callback id.
        assertEquals("fm.onError(\"deviceId\",\"permission denied\")", await("deviceId"));
        scripts.clear();
        call("deviceId", "{}");
        answerPermissions(true);
        // After a grant the job goes past the permission step and reports whatever it meets next,
        // which here is an error.
        assertTrue(await("deviceId").contains("NullPointerException"));
    }
}
