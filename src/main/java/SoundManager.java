/*
 * Plays sounds from byte arrays on five channels, with vibration. initSound must run first to size
 * the tables. loadSound fills a sound slot with its data, MIME type index, priority and optionally
 * a prefetched player. playSound only queues a sound by marking a channel pending; update, called
 * regularly, fires any queued vibration, steps channel volumes toward their targets and starts the
 * queued players, rebuilding a preloaded player when starting fails. Channel 0 takes sounds of
 * every type but 1, channels 2 to 4 take type 1, and channel 1 is left to playOnChannelOne.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager
{
    /**
     * While false, playSound and playOnChannelOne queue nothing and update starts no player.
     */
    static boolean enabled = false;
    static boolean vibrateEnabled = true;
    /**
     * A vibration waiting for update, with its length in ms kept in vibrateDuration.
     */
    private static boolean vibratePending = false;
    private static int vibrateDuration;
    private static boolean[] channelPending;
    private static int[] channelSound;
    private static int[] channelLoops;
    private static ByteArrayInputStream[] soundData;
    private static Player[] preloadedPlayers;
    private static Player[] activePlayers;
    private static long lastVibrateTime;
    /**
     * Per sound slot; when a busy channel is contested, a lower value takes precedence, as
     * allocateChannel checks.
     */
    private static byte[] soundPriority;
    private static byte[] soundType;
    private static boolean[] soundPreloaded;
    /**
     * Failed player rebuilds not yet offset by successful starts; at 3, update stops retrying.
     */
    private static int retryCount;
    private static String[] mimeTypes = {
        "audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/mmf", "audio/amr"
    };
    /**
     * Per-channel volumes in percent; update moves current toward target by 2 on each call.
     */
    private static int[] targetVolume = new int[5];
    private static int[] currentVolume = new int[5];
    /**
     * Gate for allocateChannel while volumeSupported is set: a request passes only at zero or
     * below, and passing re-arms it to 300.
     */
    static long retryDelayMs = 300L;
    static boolean volumeSupported = true;
    /**
     * Model suffixes after "SonyEricsson" that make initSound clear volumeSupported; the null
     * entry is skipped.
     */
    private static String[] blockedModels = {null, "K800i", "W580i", "S500i"};

    /**
     * Sizes tables for 50 sound slots and 5 channels; soundId is not read. Calling it again drops
     * every loaded sound.
     */
    static void initSound(int soundId)
    {
        soundPriority = new byte[50];
        soundType = new byte[50];
        preloadedPlayers = new Player[50];
        soundPreloaded = new boolean[50];
        activePlayers = new Player[5];
        channelPending = new boolean[5];
        channelSound = new int[5];
        channelLoops = new int[5];
        for (int i = 0; i < activePlayers.length; i++)
        {
            channelPending[i] = false;
            channelSound[i] = -1;
            channelLoops[i] = 0;
        }
        soundData = new ByteArrayInputStream[50];
        String platform;
        try
        {
            platform = System.getProperty("microedition.platform");
        }
        catch (Exception ex)
        {
            platform = null;
        }
        // A null platform throws at startsWith and lands in the catch, which leaves
        // volumeSupported true; so does any platform not starting with SonyEricsson. Example:
        // "SonyEricssonK800i/R1" matches the K800i entry and clears the flag.
        try
        {
            // the listed SonyEricsson models clear the flag
            if (platform.startsWith("SonyEricsson"))
            {
                for (int i = 0; i < blockedModels.length; i++)
                {
                    if (blockedModels[i] != null &&
                            platform.startsWith(
                                new StringBuffer().append("SonyEricsson").append(blockedModels[i]).toString()))
                    {
                        volumeSupported = false;
                        return;
                    }
                }
                return;
            }
        }
        catch (Exception ex)
        {
            volumeSupported = true;
        }
    }

    /**
     * type indexes mimeTypes, so it must be 0 to 4. A preloaded sound gets one realized,
     * prefetched player reused for every play; otherwise update builds a player from the stream
     * each time. On failure the error is logged, and the slot keeps whatever was set before the
     * failing step.
     */
    static void loadSound(byte[] data, int index, int type, int priority, boolean preload)
    {
        try
        {
            soundData[index] = new ByteArrayInputStream(data);
            soundPriority[index] = (byte) priority;
            soundType[index] = (byte) type;
            soundPreloaded[index] = preload;
            if (preload)
            {
                preloadedPlayers[index] = Manager.createPlayer(soundData[index], mimeTypes[type]);
                preloadedPlayers[index].realize();
                preloadedPlayers[index].prefetch();
            }
        }
        catch (Exception ex)
        {
            GameMain.log(false, new StringBuffer().append("EXCEPTION LoadSound(").append(index).append(")").toString(), 0, 0);
        }
    }

    /**
     * Closes the preloaded player and drops the data; priority, type and the preload flag stay as
     * they were.
     */
    static void unloadSound(int soundId)
    {
        if (preloadedPlayers[soundId] != null)
            preloadedPlayers[soundId].close();
        soundData[soundId] = null;
        preloadedPlayers[soundId] = null;
        System.gc();
    }

    /**
     * A queued channel counts as playing, so a sound waiting for update is not replaced as if the
     * channel were idle. A negative channel, as returned by a refused playSound, gives false.
     */
    static boolean isChannelPlaying(int channel)
    {
        if (channel >= 0)
        {
            if (channelPending[channel])
                return true;
            Player player;
            if ((player = activePlayers[channel]) != null)
            {
                try
                {
                    if (player.getState() != Player.STARTED)
                        return false;
                    return true;
                }
                catch (Exception ex)
                {
                    GameMain.log(false, "EXCEPTION IsSoundPlaying()", 0, 0);
                    return false;
                }
            }
        }
        return false;
    }

    static boolean isAnyChannelPlaying()
    {
        for (int i = 0; i < 5; i++)
        {
            if (isChannelPlaying(i))
                return true;
        }
        return false;
    }

    static int playSound(int soundId) { return allocateChannel(soundId, 1); }

    /**
     * Returns the channel queued, or -1. The second argument is not read.
     */
    static int allocateChannel(int soundId, int unused)
    {
        if (volumeSupported)
        {
            if (retryDelayMs > 0L)
                return -1;
            retryDelayMs = 300L;
        }
        if (enabled && soundId >= 0)
        {
            if (soundData != null || preloadedPlayers != null)
            {
                int channel;
                // Type 1 sounds take the first idle channel from 2 to 4, else channel 2; for
                // example, with 2 busy and 3 idle it picks 3. Any other type always uses channel
                // 0.
                if (soundType[soundId] == 1)
                {
                    for (channel = 1; channel < 5; channel++)
                    {
                        if (!isChannelPlaying(channel) && channel != 1)
                            break;
                    }
                    if (channel == 5)
                        channel = 2;
                }
                else
                    channel = 0;
                // On a busy channel the request is refused if any channel's last recorded sound is
                // this one, or if its priority value is greater than the current sound's; for
                // example, with current 2, a new 3 is refused and a new 1 or 2 replaces it.
                if (isChannelPlaying(channel))
                {
                    for (int k = 0; k < 5; k++)
                    {
                        if (soundId == channelSound[k])
                            return -1;
                    }
                    if (channelSound[channel] >= 0 &&
                            soundPriority[soundId] > soundPriority[channelSound[channel]])
                        return -1;
                }
                // Full volume and one play; update does the stop and the start.
                targetVolume[channel] = 100;
                currentVolume[channel] = 100;
                channelLoops[channel] = 1;
                channelSound[channel] = soundId;
                channelPending[channel] = true;
                return channel;
            }
        }
        return -1;
    }

    /**
     * Queues slot 9 on channel 1 whatever soundId is, with none of allocateChannel's gate or
     * priority checks.
     */
    static int playOnChannelOne(int soundId, int unused1, int unused2)
    {
        if (enabled && (soundData != null || preloadedPlayers != null))
        {
            targetVolume[1] = 100;
            currentVolume[1] = 100;
            channelLoops[1] = 1;
            channelSound[1] = 9;
            channelPending[1] = true;
            return 1;
        }
        return -1;
    }

    /**
     * Of several requests made before update, the longest is kept.
     */
    static void requestVibrate(int duration)
    {
        if (!vibratePending || duration > vibrateDuration)
        {
            vibratePending = true;
            vibrateDuration = duration;
        }
    }

    /**
     * Only the target drops; update lowers the volume by 2 per call, so from 100 it reaches 0
     * after 50 calls. The player keeps running.
     */
    static void fadeOutChannelOne(int unused1, int unused2)
    {
        targetVolume[1] = 0;
    }

    /**
     * Sets channel 1 to 80 at once; with its target left unchanged, update moves it back by 2 per
     * call, reaching 100 after 10 calls.
     */
    static void setChannelOneVolume(int unused1, int unused2) { currentVolume[1] = 80; }

    static void update()
    {
        if (vibratePending)
        {
            vibratePending = false;
            int vibrateMs;
            vibrateMs = vibrateDuration;
            // A negative duration means 500 ms.
            if (vibrateMs < 0)
                vibrateMs = 500;
            long elapsed = System.currentTimeMillis() - lastVibrateTime;
            // At most one vibration per second; a request inside that second is dropped, since the
            // pending flag was already cleared.
            if (vibrateEnabled && elapsed > 1000L)
            {
                try
                {
                    Display.getDisplay(GloftKOFI.midlet).vibrate(vibrateMs);
                    lastVibrateTime = System.currentTimeMillis();
                }
                catch (Exception ex)
                {
                }
            }
        }
        if (activePlayers != null)
        {
            int retried = 0;
            for (int ch = 0; ch < activePlayers.length; ch++)
            {
                // Volumes move in steps of 2 and start at 100, so they meet the targets 0 and 100
                // exactly. Any error setting the level is ignored, and the step stays counted.
                if (currentVolume[ch] != targetVolume[ch])
                {
                    try
                    {
                        if (currentVolume[ch] > targetVolume[ch])
                            currentVolume[ch] -= 2;
                        if (currentVolume[ch] < targetVolume[ch])
                            currentVolume[ch] += 2;
                        ((VolumeControl) preloadedPlayers[channelSound[ch]]
                            .getControl("VolumeControl")).setLevel(currentVolume[ch]);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                if (channelPending[ch])
                {
                    // This returns from update itself, so channels after this one wait for the
                    // next call.
                    if (!enabled || channelSound[ch] < 0)
                        return;
                    // The channel's previous player is stopped first, so one channel never sounds
                    // two players.
                    stopSound(ch);
                    channelPending[ch] = false;
                    try
                    {
                        Player player;
                        byte type = soundType[channelSound[ch]];
                        if (soundPreloaded[channelSound[ch]])
                        {
                            player = preloadedPlayers[channelSound[ch]];
                        }
                        else
                        {
                            // The stream is rewound so the new player reads it from the start.
                            soundData[channelSound[ch]].reset();
                            player = Manager.createPlayer(soundData[channelSound[ch]], mimeTypes[type]);
                            player.realize();
                            player.prefetch();
                        }
                        activePlayers[ch] = player;
                        ((VolumeControl) player.getControl("VolumeControl"))
                                .setLevel(currentVolume[ch]);
                        player.setLoopCount(channelLoops[ch]);
                        player.start();
                        // Each successful start pays back one failed rebuild.
                        if (retryCount > 0)
                            retryCount--;
                    }
                    catch (Exception ex)
                    {
                        GameMain.log(false, "SND_Update channel: " + ch, 0, 0);
                        // Only one rebuild is attempted per update. ch-- re-runs this channel at
                        // once with the rebuilt player. Otherwise the channel stays queued for the
                        // next update, unless three failed rebuilds have used up the retries.
                        if (retried == 0 && retryCount < 3)
                        {
                            retryCount++;
                            try
                            {
                                // A sound that is not preloaded is only queued again; the rerun of
                                // this channel builds a fresh player from its stream.
                                byte type = soundType[channelSound[ch]];
                                if (soundPreloaded[channelSound[ch]])
                                {
                                    int sound = channelSound[ch];
                                    soundData[sound].reset();
                                    if (preloadedPlayers[sound] != null)
                                        preloadedPlayers[sound].close();
                                    preloadedPlayers[sound] =
                                            Manager.createPlayer(soundData[sound], mimeTypes[type]);
                                    preloadedPlayers[sound].realize();
                                    preloadedPlayers[sound].prefetch();
                                }
                                retried = 1;
                                channelPending[ch] = true;
                                ch--;
                            }
                            catch (Exception ex1)
                            {
                                GameMain.log(false, "restore player failed", 0, 0);
                            }
                        }
                        else
                        {
                            channelPending[ch] = retryCount < 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative channel, such as the -1 of a refused playSound, is ignored.
     */
    public static void stopSound(int channel)
    {
        if (channel < 0)
            return;
        // The slot is cleared only when stop() succeeds. A preloaded player is rewound for its
        // next start; any other is closed, since update() builds a new one for every play.
        if (activePlayers[channel] != null)
        {
            try
            {
                Player player = activePlayers[channel];
                player.stop();
                int i = 0;
                while (i < preloadedPlayers.length && preloadedPlayers[i] != player)
                    i++;
                if (i < preloadedPlayers.length)
                    player.setMediaTime(0);
                else
                    player.close();
                activePlayers[channel] = null;
            }
            catch (Exception ex)
            {
                GameMain.log(false, "EXCEPTION: StopSound()", 0, 0);
            }
        }
    }

    public static void stopAllSounds()
    {
        // Needs initSound to have run, since activePlayers is null before that.
        for (int i = 0; i < activePlayers.length; i++)
            stopSound(i);
    }
}
