/*
 * Checks the storage moves made at launch. Files in the old app directory move into the files
 * directory, but the Caches folder stays behind. Calling ValidateFiles again leaves a files
 * directory already in use as it is. The backup agent declared in the manifest backs up the
 * auth_prefs preferences under the key mobprefs. beforeLaunch fills the old directory before the
 * activity starts, so the move happens during launch.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.kb.mobfree.GameTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class StorageTest extends GameTestCase {
    private File oldDir;

    @Override
    protected void beforeLaunch() throws IOException {
        // The directory that the move at launch reads from.
        oldDir = new File(Utils.GetOldAppPath(RuntimeEnvironment.getApplication()));
        create(new File(oldDir, "profile.dat"));
        create(new File(oldDir, "saves/slot1.dat"));
        create(new File(oldDir, "Caches/board.png"));
    }

    @Test
    public void theOldStoragesFilesMoveAtStartButItsCachesStay() {
        File files = activity.getFilesDir();

        assertTrue(new File(files, "profile.dat").exists());
        assertTrue(new File(files, "saves/slot1.dat").exists());
        // Caches is neither moved nor copied into the files directory.
        assertFalse(new File(files, "Caches").exists());
        assertFalse(new File(oldDir, "profile.dat").exists());
        // The moved folder is deleted from the old place, not just emptied.
        assertFalse(new File(oldDir, "saves").exists());
        assertTrue(new File(oldDir, "Caches/board.png").exists());
    }

    @Test
    public void aFilesDirectoryInUseIsLeftAsItIs() throws IOException {
        create(new File(oldDir, "late.dat"));

        // The files directory already holds moved files, so nothing more moves.
        Utils.ValidateFiles(activity);

        assertFalse(new File(activity.getFilesDir(), "late.dat").exists());
        assertTrue(new File(oldDir, "late.dat").exists());
    }

    @Test
    public void theBackupAgentBacksUpTheAuthPreferences() {
        // The manifest names PreferencesBackuper as the backup agent.
        assertEquals(PreferencesBackuper.class.getName(), activity.getApplicationInfo().backupAgentName);
        PreferencesBackuper agent = Robolectric.setupBackupAgent(PreferencesBackuper.class);

        // The helpers are read through the agent's private dispatcher fields.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        SharedPreferencesBackupHelper helper = (SharedPreferencesBackupHelper) helpers.get("mobprefs");
        assertArrayEquals(new String[] {"auth_prefs"}, ReflectionHelpers.getField(helper, "mPrefGroups"));
    }

    private static void create(File file) throws IOException {
        // Makes the parent folders first; createNewFile asserts that the file did not exist
        // before.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
    }
}
