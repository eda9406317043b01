/*
 * Stand-in for the phone maker's com.samsung.util.AudioClip, which MicroEmulator does not have. It
 * keeps only what SoundPlayer calls and hands the clip to javax.microedition.media: type 3 plays as
 * audio/midi, other data as audio/x-wav when it starts with "RIFF"; anything else (such as MMF
 * data) stays silent. Where the machine has no audio, every call does nothing.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioClip {

    private Player player;

    public AudioClip(int type, byte[] data, int offset, int length) {
        String mime = null;
        if (type == 3) {
            mime = "audio/midi";
        } else if (length > 4 && data[offset] == 'R' && data[offset + 1] == 'I' && data[offset + 2] == 'F'
                && data[offset + 3] == 'F') {
            mime = "audio/x-wav";
        }
        if (mime == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), mime);
            player.realize();
        } catch (Throwable e) {
            player = null;
        }
    }

    // loop 0 repeats until stopped; volume runs from 0 to 5.
    public void play(int loop, int volume) {
        if (player == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.setLoopCount(loop == 0 ? -1 : loop);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }
}
