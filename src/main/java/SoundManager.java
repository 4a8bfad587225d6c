/*
 * Plays MIDI and AMR tracks from JAR resources through MMAPI Players, all in static state. Tracks
 * are described by parallel tables whose lengths are checked once, when the constructor stores the
 * instance and initializes. loadSet creates Players only for the tracks of one set whose type is
 * enabled, and the play methods start one of them at a time, tracking it in currentIndex and its
 * VolumeControl. updateFade lowers currentVolume on each call until it either stops playback or
 * starts the track queued by queueTrackAfterFade. The constructor must run before loadSet, and
 * loadSet before any track can play.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
  public static SoundManager instance;
  
  public static final int SET_TITLE = 0;
  public static final int SET_GAME_1 = 1;
  public static final int SET_GAME_2 = 2;
  public static final int SET_GAME_3 = 3;
  
  public static final int TYPE_MIDI = 0;
  public static final int TYPE_WAV = 1;
  public static final int TYPE_AMR = 2;
  
  public static final int MAX_VOLUME = 99;
  
  public static final String[] resourceNames = new String[] {
    "title.mid",
    "inGame01.mid",
    "inGame02.mid",
    "inGame03.mid",
    "inGame04.mid",
    "pickup02.amr",
    "Explosion01.amr",
    "highBeep02.amr",
    "lowBeep01.amr",
    "missleShoot05.amr",
    "acc01.amr",
    "collide02.amr",
    "releaseGrenade01.amr",
    "genericExplosion.amr"
  };
  
  public static final int[] resourceTypes = new int[] {
    TYPE_MIDI,
    TYPE_MIDI,
    TYPE_MIDI,
    TYPE_MIDI,
    TYPE_MIDI,
    TYPE_AMR,
    TYPE_AMR,
    TYPE_AMR,
    TYPE_AMR,
    TYPE_AMR,
    TYPE_AMR,
    TYPE_AMR,
    TYPE_AMR,
    TYPE_AMR,
  };
  
  /**
   * Tracks 0 to 3 each form their own set, track 4 is set 4 and every sound effect shares set 5,
   * so loading set 5 creates Players for all enabled effects at once.
   */
  public static final int[] resourceSets = new int[] {
    SET_TITLE,
    SET_GAME_1,
    SET_GAME_2,
    SET_GAME_3,
    4,
    5,
    5,
    5,
    5,
    5,
    5,
    5,
    5,
    5,
  };
  
  /**
   * Checked by playTrack: only an enabled track requested at a volume of at least currentVolume
   * interrupts the current one.
   */
  public static final boolean[] resourceEnabled = new boolean[] {
    true,
    true,
    true,
    true,
    true,
    false,
    true,
    false,
    false,
    false,
    false,
    false,
    false,
    false
  };
  
  public static final String[] mimeTypes = new String[] {
    "audio/midi",
    "audio/x-wav",
    "audio/amr"
  };
  
  /**
   * Indexed by the TYPE_ constants; a track of a disabled type is skipped when a set is loaded.
   */
  public static final boolean[] typeEnabled = new boolean[] {
    true,
    true,
    true
  };
  
  public static boolean initialized = false;
  /**
   * Both volumes use 256 as full; the level sent to VolumeControl is
   * MAX_VOLUME*masterVolume*currentVolume >> 16.
   */
  public static int masterVolume = 256;
  public static int currentVolume = 256;
  public static boolean loaded;
  public static int currentSet;
  public static int currentIndex;
  public static Player[] players = null;
  public static VolumeControl volumeControl;
  public static boolean fading;
  public static int fadeStep;
  public static boolean resumeAfterFade;
  public static boolean resumeLoop;
  public static int resumeSet;
  
  /**
   * Runs once, later calls doing nothing. It also creates a player for the device MIDI locator,
   * prefetches and deallocates it at once; a failure there is only printed.
   */
  private static void initPlayers() throws Exception {
    if (!initialized) {
      currentSet = -1;
      
      if (resourceNames.length != resourceTypes.length
        || resourceNames.length != resourceSets.length
        || resourceNames.length != resourceEnabled.length) {
        throw new Exception("Incosistant audio resource arrays");
      }
      
      currentIndex = -1;
      initialized = true;
      loaded = false;
      
      players = new Player[resourceNames.length];
      
      try {
        Player midiOn = Manager.createPlayer("device://midi");
        midiOn.prefetch();
        midiOn.deallocate();
        midiOn = null;
      } catch (Exception e) {
        System.out.println("exception!");
      }
    }
  }
  
  public static void shutdown() {
    stopCurrent();
    stopAll();
    players = null;
  }
  
  /**
   * Reloading the set already loaded only stops the current track and keeps its Players; another
   * set first frees all old Players. The empty check throws before currentSet changes, and each
   * resource is loaded through instance's class, so the constructor must have run.
   */
  public static void loadSet(int index) throws Exception {
    if (!initialized) { throw new Exception("KAudio not initialized"); }
    
    if (loaded) {
      if (currentSet == index) { stopCurrent(); return; }
      stopAll();
    }
    
    int count = 0;
    int i;
    
    for(i = 0; i < resourceSets.length; i++) {
      if (resourceSets[i] == index && typeEnabled[resourceTypes[i]]) { count++; }
    }
    
    if (count <= 0) { throw new Exception("Set "+index+" is empty"); }
    
    currentSet = index;
    
    InputStream is;
    
    for(i = 0; i < resourceNames.length; i++) {
      if (resourceSets[i] == index && typeEnabled[resourceTypes[i]]) {
        Resources.updateProgress(128, true);
        is = instance.getClass().getResourceAsStream("/res/" + resourceNames[i]);
        Resources.updateProgress(256, true);
        players[i] = Manager.createPlayer(is, mimeTypes[resourceTypes[i]]);
        Resources.incrementStep();
      }
    }
    
    loaded = true;
  }
  
  public static void stopAll() {
    stopCurrent();
    if (currentSet == -1) { return; }
    
    for(int i = 0; i < players.length; i++) {
      if (players[i] != null) {
        players[i].deallocate();
        players[i].close();
        players[i] = null;
      }
    }
    
    currentSet = -1;
    loaded = false;
  }
  
  public static int countInSet(int set) {
    int count = 0;
    
    for(int i = 0; i < resourceSets.length; i++) {
      if (resourceSets[i] == set) { count++; }
    }
    
    return count;
  }
  
  /**
   * True whenever the set is loaded, whether or not a track is sounding.
   */
  public static boolean isSetPlaying(int set) {
    if (currentSet == set) { return true; }
    return false;
  }
  
  public static int getPlayerCount() {
    if (players != null) { return players.length; }
    return 0;
  }
  
  public static String[] getPlayingTracks() {
    // countInSet counts tracks whatever their type while the loop below fills only enabled types,
    // so with a disabled type the last slots stay null.
    int count = countInSet(currentSet);
    if (count > 0) {
      String[] tracks = new String[count];
      count = 0;
      for(int i = 0; i < resourceNames.length; i++) {
        if (currentSet == resourceSets[i] && typeEnabled[resourceTypes[i]]) {
          tracks[count++] = resourceNames[i];
          System.out.println(""+resourceNames[i]);
        }
      }
      
      return tracks;
    }
    
    return null;
  }
  
  /**
   * Plays at masterVolume as the track volume and returns true whatever playTrack reports.
   */
  public static boolean playTrackIgnoringLevel(int index, int level, boolean loop) {
    playTrack(index, masterVolume, loop);
    return true;
  }
  
  public static void playTrack(int index, boolean loop) {
    playTrackFull(index, loop);
  }
  
  public static void playTrackWithFade(int index, boolean loop, int fadeSpeed) {
    queueTrackAfterFade(index, loop, fadeSpeed);
  }
  
  public static void queueTrackAfterFade(int index, boolean loop, int fadeSpeed) {
    startFade(fadeSpeed);
    resumeAfterFade = true;
    resumeSet = index;
    resumeLoop = loop;
  }
  
  public static void playTrackFull(int index, boolean loop) {
    playTrack(index, 256, loop);
  }
  
  /**
   * Returns false only when the manager is not ready, the index is past the table or that track
   * has no Player; otherwise true, even when nothing starts or an exception is swallowed.
   */
  public static boolean playTrack(int index, int volume, boolean loop) {
    if (!initialized || !loaded || index >= players.length || players[index] == null) { return false; }
    
	  if (resourceEnabled[index] && volume >= currentVolume) {
      stopCurrent();
    } else if (currentIndex != -1) {
      if (players[currentIndex].getState() == 400) { return true; }
      players[currentIndex].deallocate();
      currentIndex = -1;
    }
    
    fading = false;
    
    if (players[index] != null) {
      try {
        currentVolume = volume;
        resumeAfterFade = false;
        // Long math keeps the product from overflowing; masterVolume 256 and volume 256 give 99,
        // masterVolume 128 gives 49, and a result of 0 starts nothing.
        int vol = (int)((((long)MAX_VOLUME * (long)masterVolume * (long)currentVolume) >> 16));
        if (vol > 0) {
          players[index].prefetch();
          players[index].realize();
          // A loop count of -1 repeats until stopped.
          players[index].setLoopCount((loop) ? -1 : 1);
          players[index].start();
          volumeControl = (VolumeControl)players[index].getControl("VolumeControl");
          if (volumeControl != null) {
            if (vol > MAX_VOLUME) { vol = MAX_VOLUME; }
            volumeControl.setLevel(vol);
          }
          currentIndex = index;
        } else {
          currentIndex = -1;
        }
      } catch (Exception e) {
      }
    } else {
      currentIndex = -1;
    }
    
    return true;
  }
  
  public static void stopCurrent() {
    if (currentIndex == -1) { return; }
    
    try {
      // A started player is stopped and then polled with Thread.yield until its state leaves
      // STARTED before it is deallocated.
      if (players[currentIndex].getState() != 400) {
      } else {
        players[currentIndex].stop();
        
        while (players[currentIndex].getState() == 400) {
          Thread.yield();
        }
      }
      
      players[currentIndex].deallocate();
      
      currentIndex = -1;
      volumeControl = null;
    } catch (Exception e) {
      // On failure currentIndex and volumeControl stay as they were.
      Main.showError(e.toString());
    }
  }
  
  public static void setMasterVolume(int level) {
    // Level 0 maps to 128 and each step adds 128/5 in integer math: level 3 gives 204, level 5
    // gives 256 and level -5 gives 0; results outside 0 to 256 are clamped.
    int vol = 128 + (level * 128 / 5);
    
    if (vol > 256) {
      masterVolume = 256;
    } else if (vol < 0) {
      masterVolume = 0x00;
    } else {
      masterVolume = vol;
    }

    if (volumeControl != null) {
      // The new master volume reaches the sounding track at once.
      volumeControl.setLevel((MAX_VOLUME * masterVolume * currentVolume) >> 16);
    }
  }
  
  public static void startFade(int step) {
    fading = true;
    fadeStep = step;
  }
  
  public static void updateFade() {
    if (!initialized || !fading) {
      return;
    }
    
    // Volume drops by fadeStep on each call; at zero or below the queued track starts at full
    // volume or playback stops. AMR tracks are never faded: with no MIDI track current the fade
    // ends at once.
    if (currentIndex == -1 || resourceTypes[currentIndex] == TYPE_AMR) {
      currentVolume = 0;
    } else {
      currentVolume -= fadeStep;
    }
    
    // From 256 with fadeStep 64 and masterVolume 256, the level goes 74, 49, 24, and the fourth
    // call reaches 0.
    if (currentVolume > 0) {
      if (volumeControl != null) {
        volumeControl.setLevel((MAX_VOLUME * masterVolume * currentVolume) >> 16);
      }
    } else {
      if (resumeAfterFade) {
        fading = false;
        // playTrackFull sets currentVolume back to 256 and clears resumeAfterFade.
        playTrackFull(resumeSet, resumeLoop);
      } else {
        stopCurrent();
        fading = false;
      }
    }
  }
  
  public static boolean isPlaying() {
    if (currentIndex != -1 && players[currentIndex] != null && players[currentIndex].getState() == 400) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Sets instance before initPlayers, since loadSet loads resources through it.
   */
  public SoundManager() throws Exception {
    instance = this;
    initPlayers();
  }
}
