/*
 * For one book, offers a choice between following the app-wide voice settings and using a per-book
 * voice configuration. The book's stored voice string seeds a BookInVoicePreference. Its change
 * callback writes the read configuration back to the book's record and applies it. Choosing the
 * app-wide option clears the stored string, applies the app preference, announces success and
 * closes the screen.
 */
package com.elvator.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class VoiceSettingsActivity extends CommonListActivity {
  private int bookId;
  private BookInVoicePreference voicePreference;

  public static void launch(Context context, int bookId) {
    Intent intent = new Intent(context, VoiceSettingsActivity.class);
    intent.putExtra("extra_bookid", bookId);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // -1 is used when the intent carries no book id; launch always puts one in.
    bookId = getIntent().getIntExtra("extra_bookid", -1);
    String voice = BookshelfDbHelper.getVoice(this, bookId);
    voicePreference = new BookInVoicePreference(this, voice, v -> {
      // save settings
      if (voicePreference != null) {
        BookshelfDbHelper.updateVoice(this, bookId, voicePreference.getReadConf());

        BookVoiceConfig.applyVoicePreference(voicePreference);
      }
    });

    enter(new CommonListFragment(this) {
      @Override
      public void fillListView(List<ListItem> items) {
        items.add(new CmdItem(0, "跟随系统配置"));
        items.add(new CmdItem(1, "使用个性化配置"));
      }

      @Override
      public String getPromptText() {
        return "语音个性化配置界面";
      }

      @Override
      public void onCmdItemClicked(CmdItem cmdItem) {
        if (cmdItem.cmdStrId == 0) {
          // An empty voice string records that this book follows the app-wide configuration.
          BookshelfDbHelper.updateVoice(VoiceSettingsActivity.this, bookId, "");
          BookVoiceConfig.applyVoicePreference(BookVoiceConfig.appPreference);
          Fusion.syncForceTTS("设置成功");
          VoiceSettingsActivity.this.finish();
        } else {
          // Option 1 opens the engine settings fragment on this book's preference object instead
          // of closing the screen.
          VoiceSettingsActivity.this.enter(new InVoiceEngineSettingsFragment(mActivity, voicePreference));
        }
      }
    });
  }

}
