/*
 * Holds the app-wide settings store. onCreate publishes the instance in a static field, opens the
 * default shared preferences and runs a one-time migration of the old config file before anything
 * else reads settings. The typed getters and setters wrap single preference keys, and list
 * settings are kept as fastjson text of BgMusicItemWrap or BookListItemWrap. Every write commits
 * synchronously, and getInstance returns null until onCreate has run.
 */
package com.elvator.book;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import com.elvator.common.ConfigStore;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BookApplication extends Application {
    /**
     * Set in onCreate; static callers such as playDownloadCompleteSound rely on it being non-null.
     */
    public static BookApplication instance;
    private SharedPreferences prefs;

    public static BookApplication getInstance() {
        return instance;
    }

    public static void playDownloadCompleteSound() {
        // Any failure, including MediaPlayer.create returning null, is swallowed, so the sound is
        // best effort.
        try {
            MediaPlayer player = MediaPlayer.create(instance, R.raw.downloadcomplete);
            // Releases the player once playback ends, since no reference to it is kept.
            player.setOnCompletionListener(mediaPlayer -> {
                try {
                    mediaPlayer.release();
                } catch (Exception unused) {
                }
            });
            player.start();
        } catch (Exception unused) {
        }
    }

    public int getInt(String key, int defaultValue) {
        return this.prefs.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    // Moves the settings of the old config file into the shared preferences once
    public void transferConfig() {
        // The flag defaults to true, so the migration runs on first start and is switched off at
        // the end of the pass.
        if (this.prefs.getBoolean("config_transfer", true)) {
            ConfigStore.load(getFilesDir().getAbsolutePath() + "/config.data");
            Hashtable<String, Object> all = ConfigStore.getAll();
            SharedPreferences.Editor edit = this.prefs.edit();
            // Integers and booleans keep their type, strings are stored as is, and music items and
            // the two known list keys become JSON strings; any other value, such as a float or a
            // long, is dropped.
            for (String key : all.keySet()) {
                Object stored = all.get(key);
                if (stored instanceof Integer) {
                    edit.putInt(key, (Integer) stored);
                    continue;
                }
                if (stored instanceof Boolean) {
                    edit.putBoolean(key, (Boolean) stored);
                    continue;
                }
                String value;
                if (stored instanceof String) {
                    value = (String) stored;
                } else {
                    Object converted;
                    // Checked before the key names, so a single music item under any key becomes
                    // one BgMusicItemWrap JSON object.
                    if (stored instanceof BookList.MusicFileItem) {
                        converted = new BgMusicItemWrap((BookList.MusicFileItem) stored);
                    } else if (TextUtils.equals("BgMusicList", key)) {
                        ArrayList musicItems = (ArrayList) stored;
                        // An empty list writes nothing, leaving the key unset rather than storing
                        // an empty JSON array.
                        if (Fusion.isEmpty(musicItems)) {
                            continue;
                        }
                        ArrayList<BgMusicItemWrap> musicWraps = new ArrayList<>();
                        for (Object item : musicItems) {
                            musicWraps.add(new BgMusicItemWrap((BookList.MusicFileItem) item));
                        }
                        converted = musicWraps;
                    } else if (TextUtils.equals("BookList", key)) {
                        ArrayList bookItems = (ArrayList) stored;
                        if (Fusion.isEmpty(bookItems)) {
                            continue;
                        }
                        ArrayList<BookListItemWrap> bookWraps = new ArrayList<>();
                        for (Object item : bookItems) {
                            bookWraps.add(new BookListItemWrap((BookList.BookFileItem) item));
                        }
                        converted = bookWraps;
                    } else {
                        continue;
                    }
                    value = JSON.toJSONString(converted);
                }
                edit.putString(key, value);
            }
            // Written in the same commit as the migrated values, so if the loop throws, nothing is
            // saved and the migration runs again on the next start.
            edit.putBoolean("config_transfer", false);
            edit.commit();
        }
    }

    public void setBgMusicVolume(float volume) {
        // The key is spelled "BgMusicVolum" here and in getBgMusicVolume; both must stay the same.
        this.prefs.edit().putFloat("BgMusicVolum", volume).commit();
    }

    public void setBookReadAutoSleepValue(int value) {
        putInt("BookReadAutoSleepValue", value);
    }

    public void setBgMusicPosition(BgMusicItemWrap bgMusicItemWrap) {
        // Stored as a JSON object; getBgMusicPosition parses it back.
        this.prefs.edit().putString("BgMusicPosition", JSON.toJSONString(bgMusicItemWrap)).commit();
    }

    public void removeSetting(String key) {
        this.prefs.edit().remove(key).commit();
    }

    public void setBgMusicList(List<BgMusicItemWrap> list) {
        this.prefs.edit().putString("BgMusicList", JSON.toJSONString(list)).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }

    public int getBackgroundMode() {
        return getInt("backgroundmode", 0);
    }

    public void setLastSearchFolder(String folder) {
        putString("BookLastSearchFolder", folder);
    }

    /**
     * putInt, putString and putBoolean each open their own editor and commit at once, so saving
     * several settings means several synchronous writes.
     */
    public void putInt(String key, int value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public List<BgMusicItemWrap> getBgMusicList() {
        // Parse errors give null instead of throwing, so callers must handle null.
        String json = this.prefs.getString("BgMusicList", null);
        try {
            return JSON.parseArray(json, BgMusicItemWrap.class);
        } catch (Exception e) {
            return null;
        }
    }

    public void setLastReadingPath(String path) {
        putString("last_reading_path", path);
    }

    public BgMusicItemWrap getBgMusicPosition() {
        // As in getBgMusicList, a value that can't be parsed yields null.
        String json = this.prefs.getString("BgMusicPosition", null);
        try {
            return JSON.parseObject(json, BgMusicItemWrap.class);
        } catch (Exception e) {
            return null;
        }
    }

    public void setMusicFolder(String folder) {
        this.prefs.edit().putString("MusicFolder", folder).commit();
    }

    public float getBgMusicVolume() {
        // Defaults to half volume, 0.5, when nothing has been saved.
        return this.prefs.getFloat("BgMusicVolum", 0.5f);
    }

    public int getBookFontSize() {
        // 24 is the font size used before any change is saved.
        return getInt("bookfontsize", 24);
    }

    public List<BookListItemWrap> getBookList() {
        String json = this.prefs.getString("BookList", null);
        try {
            return JSON.parseArray(json, BookListItemWrap.class);
        } catch (Exception e) {
            return null;
        }
    }

    public int getBookReadAutoSleepValue() {
        return getInt("BookReadAutoSleepValue", 0);
    }

    public String getLastReadingPath() {
        // null is returned when no path has been saved.
        return getString("last_reading_path", null);
    }

    public boolean isAutoReadNext() {
        return getBoolean("AutoReadNextValue", true);
    }

    public boolean isBookPlayBgMusic() {
        return getBoolean("BookPlayBGMusic", false);
    }

    public boolean isRememberLastReading() {
        return getBoolean("remember_last_reading", true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // prefs must be set before transferConfig, which reads and writes them.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        transferConfig();
    }
}
