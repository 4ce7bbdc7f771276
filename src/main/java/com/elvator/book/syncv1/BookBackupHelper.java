/*
 * Packs the book databases and preferences into a zip for cloud sync, and writes a downloaded
 * archive back over them. upload runs zipBackup in a background dialog task and hands the cached
 * zip to Sync.upload. restore unzips into a sync directory, copies matching databases into place,
 * then rewrites every .xml preferences file key by key. PREF_FILES and DB_FILES decide what is
 * archived, and DB_FILES also decides which databases are restored.
 */
package com.elvator.book.syncv1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvator.common.FileUtil;
import com.elvator.support.Fusion;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 云同步备份帮助类
 */

public class BookBackupHelper {
  /**
   * Each upload overwrites book.zip in the cache. Codes: 200 when files were zipped, -2 when none
   * were found, -1 on IOException; onFail turns the code into a spoken message.
   */
  public static void upload(Activity activity, String token) {
    final File zip = new File(activity.getCacheDir(), "book.zip");
    AsyncTaskDialog.open(activity, "示例应用", "准备同步到云端的数据", new DefaultAsyncTask() {
      @Override public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
        try {
          return BookBackupHelper.zipBackup(activity, zip) ? 200 : -2;
        } catch (IOException e) {
          e.printStackTrace();
        }
        return -1;
      }

      @Override public boolean onFail(int code) {
        Fusion.syncForceTTS(code == -2 ? "没有需要同步的数据" : code == -3 ? "当前没有可用的网络连接" : "备份失败,无法访问数据库");
        return true;
      }

      @Override public boolean onSuccess() {
        if (Fusion.getNetworkType(activity) == 0) {
          /* 当前是数据网络，给出提示 */
          ConfirmDialog.open(activity,
              "本次同步备份大概需要" + Formatter.formatSize(zip.length()) + "的流量,确定开始同步吗?", agree -> {
                if (agree) Sync.upload(activity, token, SyncType.SYNC_BOOK, zip, true);
              });
        } else {
          Sync.upload(activity, token, SyncType.SYNC_BOOK, zip, true);
        }
        return true;
      }
    });
  }

  /**
   * Names without ".xml"; zipBackup matches each as name + ".xml" inside shared_prefs.
   */
  private static final String[] PREF_FILES = {
      "com.elvator.book_preferences",
  };

  private static final String[] DB_FILES = {
      "bookshelf.db",
      "smbookrecords.db",
  };

  /**
   * The archive is unpacked into booksync, which the finally block deletes on every exit. The
   * callback returns true after any exception, once the failure message is spoken, and false
   * otherwise.
   */
  public static void restore(Activity activity, String token, int versionId) {
    final File syncDir = SyncUtil.syncDir(activity, "booksync");

    Sync.restore(activity, token, SyncType.SYNC_BOOK, versionId, zip -> {
      try {
        Zip.upZipFile(zip, syncDir.getAbsolutePath());
        {  /* update dbs */
          // Only exact DB_FILES names are copied; a null listing skips the database step.
          File[] files = syncDir.listFiles((dir, name) -> {
            for (String s : DB_FILES) {
              if (TextUtils.equals(name, s)) return true;
            }
            return false;
          });
          if (files != null) {
            for (File file : files) {
              copyFile(file, activity.getDatabasePath(file.getName()));
            }
          }
        }
        {  /* update preferences */
          // Every .xml file is restored, not only PREF_FILES entries; a null listing returns false
          // after databases may already have been replaced.
          final File[] prefs = syncDir.listFiles((dir, name) -> name.endsWith(".xml"));
          if (prefs == null) return false;
          for (File file : prefs) {
            String filename = file.getName();
            String prefName = filename.substring(0, filename.length() - 4);
            /* 将准备更新的preferencens文件暂时复制到原地址  */
            File tempFile = new File(activity.getFilesDir().getParent(), "shared_prefs/"
                + prefName + "temp.xml");
            // The copy is placed in shared_prefs as <name>temp.xml so
            // getSharedPreferences(prefName + "temp") can load the imported values.
            copyFile(file, tempFile);
            /*  find current and import preferences */
            SharedPreferences pref = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            /*  暂时的临时配置选项  */
            SharedPreferences tempPref = activity.getSharedPreferences(prefName + "temp",
                Context.MODE_PRIVATE);
            // Clearing first means keys absent from the backup are dropped, as are values of types
            // not handled below.
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            Map<String, ?> map = tempPref.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
              String key = entry.getKey();
              Object value = entry.getValue();
              if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
              } else if (value instanceof String) {
                editor.putString(key, (String) value);
              } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
              } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
              } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
              } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
              }
            }
            editor.commit();
            /* 将暂时的配置文件删除 */
            tempFile.delete();

            // Deletes the temp preferences by name through reflection; any failure is only logged
            // and the loop continues.
            try {
              Method method = Context.class.getDeclaredMethod("deleteSharedPreferences",
                  new Class[]{String.class});
              method.invoke(activity, prefName + "temp");
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        Fusion.syncForceTTS("恢复数据失败,请您稍后再试");
        return true;
      } finally {
        FileUtil.delete(syncDir);
      }
      return false;
    });
  }

  /**
   * If the transfer throws, the partial dest is deleted and the exception rethrown;
   * try-with-resources closes both channels.
   */
  private static void copyFile(File src, File dest) throws IOException {
    try (FileChannel in = new FileInputStream(src).getChannel();
         FileChannel out = new FileOutputStream(dest).getChannel()) {
      try {
        in.transferTo(0, in.size(), out);
      } catch (Exception e) {
        e.printStackTrace();
        dest.delete();
        throw e;
      }
    }
  }

  /**
   * Zips the PREF_FILES present in shared_prefs and the DB_FILES databases that exist. Returns
   * false without writing the zip when none are found, e.g. on a fresh install.
   */
  public static boolean zipBackup(Context context, File zip) throws IOException {
    /* 备份preference */
    final File[] preFiles = new File(context.getFilesDir().getParent(), "shared_prefs")
        .listFiles((dir, name) -> {
          for (String preference : PREF_FILES) {
            if (TextUtils.equals(preference + ".xml", name)) return true;
          }
          return false;
        });

    /* 备份数据库 */
    final File[] dbFiles = new File[DB_FILES.length];
    for (int i = 0; i < DB_FILES.length; i++) {
      dbFiles[i] = context.getDatabasePath(DB_FILES[i]);
    }

    List<File> zipFiles = new ArrayList<>();
    for (int i = 0; i < dbFiles.length; i++) {
      if (dbFiles[i].exists()) zipFiles.add(dbFiles[i]);
    }
    if (preFiles != null) {
      for (int i = 0; i < preFiles.length; i++) {
        zipFiles.add(preFiles[i]);
      }
    }

    if (zipFiles.isEmpty()) return false;

    /* 将所有的文件压缩 */
    Zip.zipFiles(zipFiles, zip);
    return true;
  }
}
