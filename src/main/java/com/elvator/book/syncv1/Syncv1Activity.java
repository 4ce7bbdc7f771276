/*
 * Runs book sync in one of two modes. With action "action.transfer" it zips the backup into the
 * cache and returns it to the caller as a readable content URI. Otherwise it resolves a login
 * token and opens a SyncFragment whose restore and upload callbacks call BookBackupHelper.
 */
package com.elvator.book.syncv1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.IOException;

public class Syncv1Activity extends CommonListActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (TextUtils.equals("action.transfer", intent.getAction())) {
      /* 将备份数据打包后交给调用方 */
      AsyncTaskDialog.open(this, null, "准备数据", new IAsyncTask() {
        final File cacheFile = new File(getCacheDir(), "book.zip");

        @Override public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
          try {
            boolean zipped = BookBackupHelper.zipBackup(Syncv1Activity.this, cacheFile);

            // An empty zip counts as no data. That case and an IOException both speak a message
            // and return -1, so onFail finishes without setting a result.
            if (zipped && cacheFile.length() > 0) return 200;
            else Fusion.syncForceTTS("没有需要同步的数据");
          } catch (IOException e) {
            e.printStackTrace();
            Fusion.syncForceTTS("同步数据出错！");
          }
          return -1;
        }

        @Override public boolean onFail(int code) {
          finish();
          return true;
        }

        @Override public boolean onSuccess() {
          Intent intent = new Intent();
          // The authority must match the app's declared FileProvider. The read flag lets the
          // caller open the URI.
          Uri uri = FileProvider.getUriForFile(Syncv1Activity.this, "com.elvator.book.fileprovider", cacheFile);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setData(uri);
          setResult(RESULT_OK, intent);
          finish();
          return true;
        }

        @Override public void onCanceled() {}
      });
    } else {
      // A token from the intent takes priority over the stored one and is saved into NewDAuth. The
      // callbacks read it back from there when they run.
      String token = intent.getStringExtra("token");
      if (Fusion.isEmpty(token)) {
        /* 获得 token */
        token = NewDAuth.getInstance().getAuthToken();
      }

      if (!Fusion.isEmpty(token)) {
        NewDAuth.getInstance().setAuthToken(token);
        enter(new SyncFragment(this, SyncType.SYNC_BOOK,
            folder -> BookBackupHelper.restore(this, NewDAuth.getInstance().getAuthToken(), folder.getId()),
            folder -> BookBackupHelper.upload(this, NewDAuth.getInstance().getAuthToken())));
      } else {
        Fusion.syncForceTTS("您需要先登录云服务");
        finish();
      }
    }
  }
}
