package com.elvator.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvator.Gestures;
import com.elvator.stubs.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example: does the host's part (companion speech app installed and its stand-in bound,
 * replacement server behind the proxy setting), starts the launcher as Android does and shows what it
 * says and lists. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Gestures.installSpeech();
		ReplacementServer server = new ReplacementServer();
		System.out.println("替代服务器: 127.0.0.1:" + server.start());
		try {
			BookList screen = Gestures.launch();
			// the update check runs on a thread of its own and may offer a dialog
			for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("列表: " + Gestures.rows(screen.mListView));
			System.out.println("朗读: " + Gestures.spoken());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("对话框: " + dialog.getClass().getSimpleName());
			}
			File png = new File("target/start-screen.png");
			png.getParentFile().mkdirs();
			View decor = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("截图: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
