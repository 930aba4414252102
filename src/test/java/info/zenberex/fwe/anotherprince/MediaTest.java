/*
 * Checks the two players. Background music loops and keeps one player when the same file is asked
 * for again. Voice plays once and can be replayed after it ends. Missing sound files are fetched
 * before playing. Music stops on pause and on close, but keeps playing through an ad video.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class MediaTest extends HostTestBase {

    @Test
    public void bgmLoopsSameFileKeepsPlayingAndStops() {
        launch();

        host.act("app-api://bgm,play,bgm_title.wav");
        MediaPlayer player = activity.bgmPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        host.act("app-api://bgm,play,bgm_title.wav");
        // Asking for the file that is already playing keeps the same player instead of starting a
        // new one.
        assertSame(player, activity.bgmPlayer);

        host.act("app-api://bgm,stop");
        assertNull(activity.bgmPlayer);
    }

    @Test
    public void voicePlaysOnceAgainAndStops() {
        launch();

        host.act("app-api://voice,play,voice_hello.wav");
        assertTrue(activity.voicePlayer.isPlaying());
        assertFalse(activity.voicePlayer.isLooping());
        // the clip plays to its end, then the page asks for it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.act("app-api://voice,play,voice_hello.wav");
        assertTrue(activity.voicePlayer.isPlaying());

        host.act("app-api://voice,stop");
        assertNull(activity.voicePlayer);
    }

    @Test
    public void missingFileIsSyncedThenPlayed() throws Exception {
        launch();
        // The new file exists only on the server, so playing it forces a download into the app's
        // file storage first.
        Files.copy(new File(sounds, "voice_hello.wav").toPath(), new File(sounds, "voice_new.wav").toPath());

        host.act("app-api://voice,play,voice_new.wav");

        assertTrue(activity.getFileStreamPath("voice_new.wav").exists());
        assertEquals("voice_new.wav", activity.voiceFileName);
        assertTrue(activity.voicePlayer.isPlaying());
    }

    @Test
    public void mediaFollowsTheAppAndAdVideos() {
        launch();
        host.act("app-api://bgm,play,bgm_title.wav");

        host.act("app-api://tapjoy,show,InsufficientHp,S1");
        // Showing an ad video leaves the music playing.
        assertTrue(activity.bgmPlayer.isPlaying());

        host.act("pause");
        assertNull(activity.bgmPlayer);
        // Resume does not restart the music on its own; the page has to ask for it again.
        host.act("resume");
        host.act("app-api://bgm,play,bgm_title.wav");
        assertTrue(activity.bgmPlayer.isPlaying());

        MediaPlayer player = activity.bgmPlayer;
        host.close();
        assertNull(activity.bgmPlayer);
        // The player kept from before close must have stopped, not just been dropped.
        assertFalse(player.isPlaying());
    }
}
