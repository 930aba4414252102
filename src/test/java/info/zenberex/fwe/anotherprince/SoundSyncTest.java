/*
 * Checks syncing of sound files from the server list into the app's file storage. New files are
 * copied byte for byte and listed in SOUNDFILE_BACKUP. Files already listed are not fetched again,
 * and files gone from the server are deleted. A failed download keeps the top page from loading
 * until a later launch succeeds.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class SoundSyncTest extends HostTestBase {

    @Test
    public void newFilesAreDownloadedAndListed() throws Exception {
        launch();

        for (String name : new String[] {"bgm_title.wav", "voice_hello.wav"}) {
            assertArrayEquals(Files.readAllBytes(new File(sounds, name).toPath()),
                    Files.readAllBytes(activity.getFileStreamPath(name).toPath()));
        }
        assertTrue(prefs().getString("SOUNDFILE_BACKUP", "").contains("voice_hello.wav"));
    }

    @Test
    public void unchangedFileIsNotFetchedAgainAndUnlistedFileIsDeleted() throws Exception {
        launch();
        // a mark in the local copy shows whether it is fetched again
        Files.write(activity.getFileStreamPath("bgm_title.wav").toPath(), new byte[] {1, 2, 3});
        assertTrue(new File(sounds, "voice_hello.wav").delete());

        // The second launch keeps the three written bytes, so the file stays even though its
        // content differs from the server copy.
        launch();

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(activity.getFileStreamPath("bgm_title.wav").toPath()));
        assertFalse(activity.getFileStreamPath("voice_hello.wav").exists());
        assertFalse(prefs().getString("SOUNDFILE_BACKUP", "").contains("voice_hello.wav"));
        assertEquals(BASE + "game/top/index", web().getLastLoadedUrl());
    }

    @Test
    public void failedDownloadEndsWithoutTopPageAndIsFetchedNextTime() {
        // the server answers 404 for a listed file
        host.server.lostSounds.add("voice_hello.wav");
        launch();
        // No loaded URL means the top page never opened after the failed download.
        assertNull(web().getLastLoadedUrl());

        // the file cannot be saved where a folder stands in its place
        host.server.lostSounds.clear();
        File saved = host.application.getFileStreamPath("voice_hello.wav");
        assertTrue(saved.mkdirs());
        launch();
        assertNull(web().getLastLoadedUrl());

        assertTrue(saved.delete());
        launch();
        // With the folder gone, the file is saved on this launch.
        assertTrue(saved.isFile());
    }
}
