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

/**
 * Holds the process-wide instance and wraps the default shared preferences. Every write uses
 * commit, so it finishes on the calling thread before returning.
 */
public class BookApplication extends Application {
    public static BookApplication instance;
    private SharedPreferences prefs;

    /**
     * Null until onCreate has run.
     */
    public static BookApplication getInstance() {
        return instance;
    }

    /**
     * MediaPlayer.create returns null when it cannot prepare. The resulting exception is swallowed
     * like any other, and no sound plays. The completion listener releases the player.
     */
    public static void playDownloadCompleteSound() {
        try {
            MediaPlayer create = MediaPlayer.create(instance, R.raw.downloadcomplete);
            create.setOnCompletionListener(mediaPlayer -> {
                try {
                    mediaPlayer.release();
                } catch (Exception unused) {
                }
            });
            create.start();
        } catch (Exception unused) {
        }
    }

    public int getInt(String str, int i) {
        return this.prefs.getInt(str, i);
    }

    public String getString(String str, String str2) {
        return this.prefs.getString(str, str2);
    }

    // Moves the settings of the old config file into the shared preferences once
    public void transferConfig() {
        // The flag defaults to true, so the transfer runs on first start. It is cleared in the
        // same commit as the copied values; if that commit never happens, the next start repeats
        // the whole transfer.
        if (this.prefs.getBoolean("config_transfer", true)) {
            ConfigStore.load(getFilesDir().getAbsolutePath() + "/config.data");
            Hashtable<String, Object> all = ConfigStore.getAll();
            SharedPreferences.Editor edit = this.prefs.edit();
            for (String str : all.keySet()) {
                Object obj = all.get(str);
                // Integers, booleans and strings keep their key and type. Music items and the two
                // known lists become wrapper objects stored as JSON strings. Any other value type
                // is dropped.
                if (obj instanceof Integer) {
                    edit.putInt(str, (Integer) obj);
                    continue;
                }
                if (obj instanceof Boolean) {
                    edit.putBoolean(str, (Boolean) obj);
                    continue;
                }
                String value;
                if (obj instanceof String) {
                    value = (String) obj;
                } else {
                    Object converted;
                    if (obj instanceof BookList.MusicFileItem) {
                        converted = new BgMusicItemWrap((BookList.MusicFileItem) obj);
                    } else if (TextUtils.equals("BgMusicList", str)) {
                        ArrayList arrayList = (ArrayList) obj;
                        // An empty list leaves the key unwritten.
                        if (Fusion.isEmpty(arrayList)) {
                            continue;
                        }
                        ArrayList<BgMusicItemWrap> arrayList2 = new ArrayList<>();
                        for (Object item : arrayList) {
                            arrayList2.add(new BgMusicItemWrap((BookList.MusicFileItem) item));
                        }
                        converted = arrayList2;
                    } else if (TextUtils.equals("BookList", str)) {
                        ArrayList arrayList3 = (ArrayList) obj;
                        if (Fusion.isEmpty(arrayList3)) {
                            continue;
                        }
                        ArrayList<BookListItemWrap> arrayList4 = new ArrayList<>();
                        for (Object item : arrayList3) {
                            arrayList4.add(new BookListItemWrap((BookList.BookFileItem) item));
                        }
                        converted = arrayList4;
                    } else {
                        continue;
                    }
                    // The JSON written here is what getBgMusicList, getBookList and
                    // getBgMusicPosition parse back.
                    value = JSON.toJSONString(converted);
                }
                edit.putString(str, value);
            }
            edit.putBoolean("config_transfer", false);
            edit.commit();
        }
    }

    /**
     * This key spelling is shared with getBgMusicVolume and with existing stored data.
     */
    public void setBgMusicVolume(float f) {
        this.prefs.edit().putFloat("BgMusicVolum", f).commit();
    }

    public void setBookReadAutoSleepValue(int i) {
        putInt("BookReadAutoSleepValue", i);
    }

    public void setBgMusicPosition(BgMusicItemWrap bgMusicItemWrap) {
        this.prefs.edit().putString("BgMusicPosition", JSON.toJSONString(bgMusicItemWrap)).commit();
    }

    public void removeSetting(String str) {
        this.prefs.edit().remove(str).commit();
    }

    public void setBgMusicList(List<BgMusicItemWrap> list) {
        this.prefs.edit().putString("BgMusicList", JSON.toJSONString(list)).commit();
    }

    public boolean getBoolean(String str, boolean z) {
        return this.prefs.getBoolean(str, z);
    }

    public int getBackgroundMode() {
        return getInt("backgroundmode", 0);
    }

    public void setLastSearchFolder(String str) {
        putString("BookLastSearchFolder", str);
    }

    public void putInt(String str, int i) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt(str, i);
        edit.commit();
    }

    public void putString(String str, String str2) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(str, str2);
        edit.commit();
    }

    public void putBoolean(String str, boolean z) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putBoolean(str, z);
        edit.commit();
    }

    /**
     * Returns null when nothing is stored or the stored text does not parse as a list.
     */
    public List<BgMusicItemWrap> getBgMusicList() {
        String string = this.prefs.getString("BgMusicList", null);
        try {
            return JSON.parseArray(string, BgMusicItemWrap.class);
        } catch (Exception e) {
            return null;
        }
    }

    public void setLastReadingPath(String str) {
        putString("last_reading_path", str);
    }

    /**
     * Same null rule as getBgMusicList.
     */
    public BgMusicItemWrap getBgMusicPosition() {
        String string = this.prefs.getString("BgMusicPosition", null);
        try {
            return JSON.parseObject(string, BgMusicItemWrap.class);
        } catch (Exception e) {
            return null;
        }
    }

    public void setMusicFolder(String str) {
        this.prefs.edit().putString("MusicFolder", str).commit();
    }

    public float getBgMusicVolume() {
        return this.prefs.getFloat("BgMusicVolum", 0.5f);
    }

    public int getBookFontSize() {
        return getInt("bookfontsize", 24);
    }

    public List<BookListItemWrap> getBookList() {
        String string = this.prefs.getString("BookList", null);
        try {
            return JSON.parseArray(string, BookListItemWrap.class);
        } catch (Exception e) {
            return null;
        }
    }

    public int getBookReadAutoSleepValue() {
        return getInt("BookReadAutoSleepValue", 0);
    }

    public String getLastReadingPath() {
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
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // instance and prefs must be set before this call, because it reads and writes prefs.
        transferConfig();
    }
}
