/*
 * Opens a book file and reads it aloud page by page. PDF, DOC and DOCX files are first turned into
 * a sibling .txt file. The text file is memory-mapped into a PageReader, drawn into two
 * screen-sized bitmaps shown by the static PageView, and voiced by the BookSpeaker singleton,
 * which asks nextText for each next piece of text. Intent handling resolves a path or content Uri,
 * openBookPath chooses the BookReader and voice preference, and openTextBook builds the pager and
 * the BookTraversal and draws the first page. Gestures, keys and media buttons all lead into
 * toggleReading, jumpTo/moveUnit, selection navigation, the menu and the jump dialogs. The shared
 * flags readingPaused, isEnd, pendingPageTurn, selecting and selectionSpeaking, together with a
 * main-thread Handler, coordinate redraws, saved progress and end-of-file handling.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.StructuredText;
import com.elvator.book.BookSpeaker.PlayerCallback;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.BookReader;
import com.elvator.common.DeviceUtil;
import com.elvator.common.TipManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.GestureManager;
import com.elvator.common.gesture.GestureManager.GestureHandler;
import com.elvator.common.gesture.GestureState.GestureEvent;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

@SuppressLint({"NewApi", "WrongCall"})
public class BookContentRead extends TouchFormActivity implements com.elvator.book.interfaces.ChapterHandler, PlayerCallback{
	// Total page count of the open book; -1 means unknown. toggleReading then leaves out the "共…页"
	// part, and speakPageInfo adds it only when the count is above zero.
	static int totalPages = -1;
	// Gate for speakTipOnce. It is cleared after one tip is spoken and set again by the
	// gesture-end handler.
	private static boolean tipAllowed = true;
	// True while speech is paused. It is set and cleared by onSpeakPaused/onSpeakResumed, cleared
	// by resumeRunnable and openTextBook, and is static, so every instance sees the same value.
	private static boolean readingPaused = false;
	//全页展示
	private static PageView pageView;
	// Rebuilt by openBookReader for each opened text file. It owns the mapped bytes, page
	// boundaries and the text cursor returned by getCursor.
	private PageReader pager;
	private BookTraversal pageTurner;
	private ComponentName mediaButtonComponent;
	private AudioManager audioManager;
	private MediaSession mediaSession;
	private String bookPath;
	private File txtFile;
	private boolean lastRead;
	// Set in openBookPath: either the static netBook or the local BookInSelf found for the path.
	private BookReader book;
	// Charset used to decode the mapped bytes and to convert cursor positions into byte offsets.
	private String bookEncode;
	// 1-based page number shown and spoken. flipBackward never takes it below 1.
	private int currentPage = 1;
	// The network book passed from openBook to the new activity through this static field, since
	// only the path travels in the Intent.
	private static BookReader netBook;
	private File bookFile;

	// Kept open while the mapping in pager is in use. It is closed before a new file is mapped and
	// in onDestroy.
	private RandomAccessFile bookAccess = null;
	// Screen-sized ARGB_8888 page images drawn through frontCanvas/backCanvas. They are allocated
	// once in allocateBitmaps.
	Bitmap frontBitmap = null;
	Bitmap backBitmap = null;
	Canvas frontCanvas = null;
	Canvas backCanvas = null;
	// Origin of the current swipe. 0,0 means not yet recorded, and the gesture-end handler resets
	// it to that.
	float touchStartX, touchStartY;
	float endX, endY;

	// Always zeroed just before deltaX/deltaY are computed in the swipe handler, so each delta
	// equals the current step count.
	int stepX, stepY;

	// Pixels per swipe step, taken from the speech speed divided by 10. Example: speed 60 gives 6
	// px per step.
	int swipeUnitX, swipeUnitY;
	int screenWidth, screenHeight;
	// -1 means no direction yet, 1 horizontal, 2 vertical. The first direction to act locks the
	// gesture until it ends.
	int gestureMode = -1;

	private TelephonyManager telephonyManager = null;
	// Started whenever reading starts or resumes and cancelled on pause. nextText calls
	// checkTimeout after each fetched text.
	private final SleepTimer sleepTimer = new SleepTimer(this);

	// Non-null only while a PDF is being converted. loadPdfPages destroys it and sets it to null.
	private Document pdfDocument;

	public static PageView getPageView() {
		return pageView;
	}

	// Record what pauseForCall actually stopped, so resumeAfterCall restarts only those.
	private boolean wasPlaying = false;
	private boolean wasMusicPlaying = false;

	// Pauses speech and background music if they are running and marks each as stopped by a call.
	// It is called from both the telephony listener and the broadcast. A second call finds nothing
	// playing, so the flags from the first call stay set.
	private void pauseForCall() {
		if (BookSpeaker.getInstance().isPlaying()) {
			BookSpeaker.getInstance().pause();
			wasPlaying = true;
		}

		if (BookSpeaker.getInstance().isMusicPlaying()) {
			BookSpeaker.getInstance().setMusicPaused(false);
			wasMusicPlaying = true;
		}
	}

	private void resumeAfterCall() {
		// A call reported by either source blocks resuming, so both the telephony state and the
		// broadcast must report idle first.
		if (callActive || incallBroadcast) return;
		if (wasPlaying) {
			BookSpeaker.getInstance().resume();
		}
		if (wasMusicPlaying) {
			BookSpeaker.getInstance().setMusicPaused(true);
		}
		// Cleared so a later idle report does not resume again.
		wasPlaying = wasMusicPlaying = false;
	}

	// Ringing and off-hook both count as an active call; idle ends it. Other states are ignored.
	private void onCallState(int state) {
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				callActive = true;
				pauseForCall();
				return;
			case TelephonyManager.CALL_STATE_IDLE:
				callActive = false;
				resumeAfterCall();
				return;
		}
	}

	// incallBroadcast follows the custom call-state broadcast and callActive follows
	// TelephonyManager. resumeAfterCall needs both to be false.
	boolean incallBroadcast = false;
	boolean callActive = false;

	// Both callbacks forward the state to onCallState and ignore the number.
	private PhoneStateListener phoneListener =
			new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String number) {
					onCallState(state);
				}

				public void onCallStateChangedExt(int state, String incomingNumber, int phoneId) {
					onCallState(state);
				}

			};

	// One receiver handles media eject, which closes the reader, and the custom call-state
	// broadcast, which pauses or resumes speech. onCreate registers it with two separate filters.
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) return;
			if (action.equals("android.intent.action.MEDIA_EJECT")) {
				finish();
			} else if (action.equals("com.elvator.mmqq.callstatechanged")) {
				// A missing extra is treated as not in a call, which triggers a resume attempt.
				boolean incall = intent.getBooleanExtra("incall", false);
				incallBroadcast = incall;
				if (incall) {
					pauseForCall();
				} else {
					resumeAfterCall();
				}
			}
		}

	};

	// Tries up to three times per bitmap to create a screen-sized bitmap, running GC and
	// finalization after each OutOfMemoryError. Example: if the front bitmap fails twice and
	// succeeds on the third try, the loop stops there. Returns false, after speaking a low-memory
	// tip, when either bitmap is still null. Needs screenWidth/screenHeight from readScreenMetrics
	// first.
	private boolean allocateBitmaps() {
		for (int i = 0; frontBitmap == null && i < 3; i++) {
			try {
				frontBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
			}
		}
		for (int i = 0; backBitmap == null && i < 3; i++) {
			try {
				backBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				System.gc();
				System.runFinalization();
			}
		}
		if (frontBitmap == null || backBitmap == null) {
			TipManager.getInstance().speak("运行内存不足,请清理后再试");
			return false;
		}
		return true;
	}

	// Wraps the bitmaps in canvases once, then replaces any previous file mapping with a read-only
	// mapping of the whole bookFile. It builds a PageReader starting at the book's saved byte
	// position, and the BookTraversal after it, because the traversal is tied to the current book
	// type. Requires book, bookFile and bookEncode to be set and allocateBitmaps to have
	// succeeded.
	private void openBookReader() {
		if (frontCanvas == null) {
			frontCanvas = new Canvas(frontBitmap);
		}
		if (backCanvas == null) {
			backCanvas = new Canvas(backBitmap);
		}
		clearEndFlag();
		try {
			if (bookAccess != null) {
				bookAccess.close();
				bookAccess = null;
			}
			int pre_position = book.getStartPos();
			long bookLen = bookFile.length();

			bookAccess = new RandomAccessFile(bookFile, "r");
			MappedByteBuffer map = bookAccess.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, bookLen);// 获得MapperByteBuffer
			pager = new PageReader(this, screenHeight, screenWidth, map, bookLen);
			pager.setPageStart(pre_position);
			pager.setCharset(bookEncode);

			// Page breaks depend on font size. When the saved font size differs from the app's
			// current one, the saved page number no longer holds, so it is recomputed from the
			// byte position.
			if(book.getFontSize()!=BookApplication.getInstance().getBookFontSize())
				currentPage = pager.getPageNumberAt(pre_position, bookPath);

			pageTurner = new BookTraversal(this, isBookInSelf());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Screen size drives the bitmap size, the PageReader layout and TipManager's layout.
	private void readScreenMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		TipManager.getInstance().init(screenWidth, screenHeight);
	}

	private void clearEndFlag() {
		isEnd = false;
	}

	private boolean isBookInSelf() {
		return book instanceof BookInSelf;
	}

	// Only valid after isBookInSelf returned true; otherwise the cast throws ClassCastException.
	private BookInSelf getBookInSelf() {
		return (BookInSelf) book;
	}

	/**
	 * 说笔记
	 */
	private void speakNotes() {
		if(!isBookInSelf()){
			return;
		}
		final TextCursor cursor = getCursor();
		String text = cursor.getSelectedText();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		int byteOffset = cursor.getByteOffset(bookEncode);
		List<Bookmark> notes = getBookInSelf().getBookNotes(this, byteOffset, text, bookEncode);
		if(notes==null||notes.isEmpty()){
			Fusion.syncTTS("当前句没有笔记");
			return;
		}
		String noteStr = null;
		if(notes.size()==1){
			noteStr=notes.get(0).getNote();
		}else{
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<notes.size();i++){
				sb.append("笔记").append(i+1).append(":").append(notes.get(i).getNote()).append("。");
			}
			noteStr=sb.toString();
		}
		Fusion.syncTTS(noteStr);
	}

	/**
	 * 停止阅读, 并释放音乐播放服务.
	 */
	private void stopReading() {
		handler.removeCallbacks(pageHintRunnable);
		handler.removeCallbacks(resumeRunnable);
		BookSpeaker.getInstance().stop2();
		if(BookSpeaker.getInstance().getMusicPlayService() != null) {
			BookSpeaker.getInstance().getMusicPlayService().releasePlayer();
			BookSpeaker.getInstance().getMusicPlayService().stopSelf();
			BookSpeaker.getInstance().setMusicPlayService(null);
		}
	}
	
	/**
	 * 打开阅读菜单.
	 */
	private void openMenu() {
		// The menu is ignored during text selection, where the same gestures serve selection.
		if (selecting) return;
		new BookMenu(this, book).showReadMenu(pager, pageTurner);
	}

	public static void openBook(Context context, String path) {
		openBook(context, path, false);
	}

	// Opens a network book. The book object goes into the static netBook and has_novelread tells
	// openBookPath to use it. NEW_TASK lets a non-activity context start the reader.
	public static void openBook(Context context, String path, BookReader book){
		if(!checkFileExists(path)) return;
		netBook = book;
		Intent intent = new Intent(context, BookContentRead.class);
		intent.putExtra("BookPathName", path);
		intent.putExtra("has_novelread", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// Opens a local file; isLastRead is read back in speakPageInfo to decide whether the book name
	// is spoken.
	public static void openBook(Context context, String path, boolean isLastRead) {
		if(!checkFileExists(path))
			return;
		Intent intent = new Intent(context, BookContentRead.class);
		intent.putExtra("BookPathName", path);
		intent.putExtra("IsLastRead", isLastRead);

		context.startActivity(intent);
	}

	// Order matters. The screen size must be known before the bitmaps, the bitmaps before the
	// PageView and gestures, and the receivers and phone listener registered before handleIntent.
	// handleIntent may open the book and consult the call state. The sound pool is created after
	// handleIntent, which is why playNoteSound checks it for null.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtil.onActivityCreate(this);
		TipManager.getInstance().stop();
		// serviceInited is static, so the speech service is initialised only once per process.
		if (!BookSpeaker.serviceInited) {
			DeviceUtil.initSpeakService(this);
			DeviceUtil.initSpeakService(this);
            TipManager.getInstance().init(this);
			BookSpeaker.serviceInited = true;
		}
		
		// Binds to the speech service only when both this package and the phone app package are
		// installed.
		if (DeviceUtil.isPackageInstalled(this, this.getPackageName()) 
				&& DeviceUtil.isPackageInstalled(this, "com.elvator.phoneapp")) {
			Intent intent = TipManager.createSpeakIntent();
			bindService(intent, BookSpeaker.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		mEnterString = "书目阅读界面";
		mContextHelpString = this.getString(R.string.reader_w) + "，单击，开始阅读或暂停阅读。单指快速左滑，停止阅读，并返回到选择书目界面。";

		mContext = this;

		readScreenMetrics();
		// Without both page bitmaps nothing can be drawn, so the activity closes at once.
		if (!allocateBitmaps()) {
			// Nothing is registered yet, so onDestroy must not unregister the receiver.
			receiver = null;
			finish();
			return;
		}

		swipeUnitX = TipManager.getInstance().getSpeechSpeed() / 10;
		swipeUnitY = swipeUnitX;

        pageView = new PageView(mContext);
        pageView.setWidth(screenWidth);
        pageView.setHeight(screenHeight);

		GestureManager gm = new GestureManager(this, pageView);
		gm.setPassTouchToView(false);
		gm.setSwipeEnabled(true);
		// Each gesture id is bound to one reader action: 20 toggles reading, 23 starts selection
		// or a bookmark, 3 goes back, and 4 opens the menu.
		gm.registerHandler(20, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				toggleReading();
			}
		});
		gm.registerHandler(23, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				startSelection();
			}
		});
		gm.registerHandler(3, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				onBackPressed();
			}
		});
		gm.registerHandler(4, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				openMenu();
			}
		});
		// Swipe tracking while the finger moves. Distance from the origin divided by swipeUnit
		// gives a step count, and the handler acts only when that count is non-zero and differs
		// from the last one acted on (deltaX/deltaY). Example with 6 px units: dx=13 gives 2
		// steps, so the cursor moves one character forward and deltaX becomes 2. dx=19 gives 3 and
		// moves again. dx=20 is still 3 and is ignored. Only the direction of the step is used,
		// never its size.
		gm.registerHandler(25, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				if (touchStartX == 0 && touchStartY == 0) {
					touchStartX = event.getX(0);
					touchStartY = event.getY(0);
				}

				endX = event.getX(0);
				endY = event.getY(0);

				int distX = (int) (endX - touchStartX);
				int distY = (int) (endY - touchStartY);

				int curStepX = distX / swipeUnitX;
				int curStepY = distY / swipeUnitY;
				int distXAbs = Math.abs(distX);
				int distYAbs = Math.abs(distY);

				// The larger of the two distances decides whether the event counts as a horizontal
				// or a vertical move.
				if (distXAbs >= distYAbs) {
					// 水平方向的处理
					if (curStepX == stepX || curStepX - stepX == deltaX) {
						return;
					}

					// Only the Y origin is moved, so horizontal steps keep counting from where the
					// swipe began.
					touchStartY = endY;
					stepX = 0;
					deltaX = curStepX - stepX;

					if (gestureMode == 2)
						return;
					gestureMode = 1;

					if (navigateSelection(false, deltaX > 0))
						return;
					// Character steps are allowed only when speech is paused, finished or not
					// running, so they never shift text that is being read.
					if (readingPaused || isEnd || !BookSpeaker.getInstance().isActive()) {
						pageTurner.moveUnit(BookTraversal.ReadUnit.Char, deltaX > 0);
					}
				} else {
					// 垂直方向的处理
					if (curStepY == stepY || curStepY - stepY == deltaY) {
						return;
					}

					// Moving the Y origin makes each further vertical step count from the last
					// point that acted.
					touchStartY = endY;
					stepY = 0;

					deltaY = curStepY - stepY;
					/* 表示现在是竖直方向的动作 */
					if (gestureMode == 1)
						return;
					gestureMode = 2;

					if (navigateSelection(true, deltaY > 0))
						return;

					// Vertical steps move by the traversal unit in local books (jumpTo with justMove acts only in
					// sentence, paragraph and page modes) and turn pages in other readers.
					if (isBookInSelf()) {
						pageTurner.jumpTo(true, deltaY > 0, getBookInSelf(), pager, bookEncode, readingPaused);
					} else {
						pageTurner.moveUnit(BookTraversal.ReadUnit.Page, deltaY > 0);
					}
				}
			}
		});
		gm.registerHandler(27, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				// Clears all swipe tracking and sets tipAllowed again so speakTipOnce can speak during
				// the next gesture.
				stepX = stepY = 0;
				deltaX = deltaY = 0;
				touchStartX = touchStartY = 0;
				gestureMode = -1;
				tipAllowed = true;
			}
		});
		// Ids 2 and 1 move forward and back by the current traversal unit, except during
		// selection.
		gm.registerHandler(2, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				if (!selecting)
					pageTurner.jumpTo(false, true, book, pager, bookEncode, readingPaused);
			}
		});
		gm.registerHandler(1, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				if (!selecting)
					pageTurner.jumpTo(false, false, book, pager, bookEncode, readingPaused);
			}
		});
		// Speaks the selected text during a selection, and otherwise the notes at the cursor.
		gm.registerHandler(21, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				if (selection != null) {
					Fusion.syncTTS("您已选中:" + selection.getSelectedText());
				} else {
					speakNotes();
				}
			}
		});
		// Ids -10 and -11 step the traversal mode up and down.
		gm.registerHandler(-10, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				pageTurner.switchMode(1);
			}
		});
		gm.registerHandler(-11, new GestureHandler() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureEvent ge) {
				pageTurner.switchMode(-1);
			}
		});

		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, phoneListener.LISTEN_CALL_STATE);

		IntentFilter phoneFilter = new IntentFilter();
		phoneFilter.addAction("com.elvator.mmqq.callstatechanged");
		// The same receiver is registered twice. Context.unregisterReceiver removes all of its
		// filters at once, so onDestroy calls it once.
		registerReceiver(receiver, phoneFilter);

		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media eject broadcasts carry a file: Uri, and a filter with a data scheme matches only
        // intents that have one.
        filter.addDataScheme("file");
        registerReceiver(receiver, filter);
		try {
			Intent intent = this.getIntent();
			handleIntent(intent);
		} catch (Exception e) {
			e.printStackTrace();
			TipManager.getInstance().speak("很抱歉读书出错,请重新打开");
			this.finish();
			return;
		}

		// Three streams let the note, line and page cues overlap. Each id stays -1 until its sound
		// is loaded here.
		soundPool=new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		noteSoundId=soundPool.load(this, R.raw.booknote, 1);
		lineSoundId=soundPool.load(this, R.raw.line_switch, 1);
		pageSoundId=soundPool.load(this, R.raw.page_switch, 1);
		// 获取便于访问音频服务的AudioManager对象
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 初始化得到MediaButton广播接收器，通过AudioManager注册它
        mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);
        // From API 21 a MediaSession receives media keys and hands them straight to a
        // MediaButtonReceiver instance. Older systems use the registered component instead.
        if(Build.VERSION.SDK_INT >= 21) {
            final MediaButtonReceiver buttonReceiver = new MediaButtonReceiver();
			mediaSession = new MediaSession(this, "IjkPlayerActivity");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setActive(true);
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    buttonReceiver.onReceive(BookContentRead.this, mediaButtonIntent);
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
        } else {
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        }
	}

	// Returns true, after moving the selection and redrawing, only when a selection is active. The
	// first argument is true for vertical moves (up/down keys, vertical swipes) and false for
	// horizontal ones; the second gives the direction.
	private boolean navigateSelection(boolean backward, boolean forward){
		if(selection!=null){
			selection.turnPage(backward, forward);
			refreshPages();
			return true;
		}
		return false;
	}
	/** 开始、暂停或继续朗读. */
	public void toggleReading() {
		handler.removeCallbacks(resumeRunnable);
		if(selectionSpeaking){
			TipManager.getInstance().speakImmediately("继续朗读", new Runnable() {
				public void run() {
					handler.postDelayed(resumeRunnable, 500);
				}
			});
		} else if (selecting) {
			selection.refreshReader();
			handler.postDelayed(resumeRunnable, 500);
		} else {
			if (!isEnd) {
				if (BookSpeaker.getInstance().isActive()) {
					if(readingPaused){
						TipManager.getInstance().stop();
						// When nextText has just handed out pending text during the pause, only
						// the flag is cleared. Speech then continues with the text already queued.
						if(!textPending){
							BookSpeaker.getInstance().resume();
						}else{
							readingPaused=false;
						}
						sleepTimer.start();
						BookVoiceConfig.setMusicPaused(true);
					}else{
						BookSpeaker.getInstance().pause();
						// Example: page 12 of 300 gives "暂停,[n2]当前页为第12页,共300页"; with an unknown
						// total the last part is omitted.
						TipManager.getInstance().speak("暂停,"+ "[n2]" + "当前页为第"+ currentPage+ "页," + (totalPages == -1 ? "" : ("共" + totalPages + "页")));
						sleepTimer.cancel();
						BookVoiceConfig.setMusicPaused(false);
					}
				} else {
					TipManager.getInstance().stop();
					try {
						BookSpeaker.getInstance().start2(this, this, 0);
						sleepTimer.start();
						BookVoiceConfig.setMusicPaused(true);
					} catch (Exception e) {
						e.printStackTrace();
						TipManager.getInstance().speakImmediately("很抱歉读书不能继续阅读,请退出后重新打开");
						BookContentRead.this.finish();
					}
				}
			} else {
				// Reached only when reading was started while isEnd was already set.
				if (BookApplication.getInstance().isAutoReadNext() && book.hasNext(this)) {
					book.next(this, this);
				} else {
					TipManager.getInstance().speak("已阅读到文件尾,请返回重新选择书目");
					BookVoiceConfig.setMusicPaused(false);
				}
			}}
	}

	// True when nextText returned pending text while paused. toggleReading then clears the pause
	// instead of calling resume.
	private boolean textPending;
	// While true, nextText returns selectedText on every call. resumeRunnable clears it.
	private boolean selectionSpeaking;
	private String selectedText;
	/** 语音服务朗读完毕后, 读下一行, 如果已到达文件尾, 则发送文件读完 */
	@Override
	public String nextText() {
		if(selectionSpeaking){
			return selectedText;
		}
		if(readingPaused){
			// The return value is taken before the finally block runs. Example: with "abc"
			// pending, this call returns "abc" and sets textPending; the next paused call returns
			// null and clears it.
			try{
				return selectedText;
			}finally{
				textPending=selectedText!=null;
				selectedText=null;
			}
		}
		textPending=false;
		if (isEnd) {
			BookSpeaker.speakFlag = false;
			return null;
		}
		String txt = pageTurner.fetchText(pendingPageTurn, bookEncode);
		pendingPageTurn = false;
		
		// The cue is checked against the position where the fetched text starts, so it sounds as a
		// sentence with a note begins.
		playNoteSound(pageTurner.getLastPosition(), txt);
		
		refreshPages();
		if(txt == null){ 
			handler.sendEmptyMessage(12);
			isEnd = true;
		} else {
			sleepTimer.checkTimeout();
		}
		return txt;
	}

	// Inner class, so it reads and changes the activity's own state. Only key-up events act, and
	// nothing happens during selection. The codes are the platform's media key codes: 87 next, 88
	// previous, 79 headset hook, 85 play/pause, 126 play, 127 pause.
	public class MediaButtonReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if(Intent.ACTION_MEDIA_BUTTON .equals(action)){
        		KeyEvent ke = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        		if(ke == null)return;
        		int keyCode = ke.getKeyCode();
        		switch(ke.getAction()){
        		case KeyEvent.ACTION_DOWN:break;
        		case KeyEvent.ACTION_UP:
        			if(selecting){
        				return;
        			}
        			switch(keyCode){
        			case 87:
        				// Network books move by whole chapters through the book itself; local
        				// books jump chapters inside the mapped file.
        				if(!BookContentRead.this.isBookInSelf()){
        					book.next(BookContentRead.this, BookContentRead.this);
        				}else{
        					BookContentRead.this.pageTurner.jumpChapter(true, BookContentRead.this.getBookInSelf(), BookContentRead.this.pager,BookContentRead.this.bookEncode, readingPaused);
        				}
        				return;
        			case 88:
        				if(!BookContentRead.this.isBookInSelf()){
							TipManager.getInstance().speakImmediately("网络小说不支持跳转上一章");
        				}else{
        					BookContentRead.this.pageTurner.jumpChapter(false, BookContentRead.this.getBookInSelf(), BookContentRead.this.pager,BookContentRead.this.bookEncode, readingPaused);
        				}
        				return;
        			case 79:
        			case 85:
        				toggleReading();
        				return;
        			// Play and pause toggle only when the speaker is in the opposite state, so
        			// repeated presses do not flip back.
        			case 126:
        				if(!BookSpeaker.getInstance().isPlaying()){
        					toggleReading();
        				}
        				return;
        			case 127:
        				if(BookSpeaker.getInstance().isPlaying()){
        					toggleReading();
        				}
        				return;
        			}
        			break;
        		}
        	}
        }
    }

	// A wrong password asks again, so the prompt repeats until the password is correct or the
	// dialog is cancelled, which closes the activity.
	protected void verifyPassword(String txt) {
    	if(pdfDocument.authenticatePassword(txt)){
    		loadPdfPages();
    	}else{
    		Fusion.syncForceTTS("密码错误，请重新输入密码");
    		promptPassword();
    	}
	}

	/**
     * 翻页并重绘页面.
     *
     * @param pageUp
     *            true: 下一页, false: 上一页
     */
        public void turnPage(final boolean pageUp) {
                if (pager.isStartOfFile() && pager.isFileEnd()) {
                        handler.postDelayed(pageHintRunnable, 1000);
                        return;
                }

                boolean flipped = pageUp ? flipForward() : flipBackward();

                handler.postDelayed(pageHintRunnable, 1000);
                if (flipped)
                        handler.postDelayed(resumeRunnable, 2000);
        }

	/** 语音命令: 按当前浏览模式读下一处, 同下方向键. */
	public void readUpOrDown() {
		if (selection != null) return;
		pageTurner.jumpTo(false, true, book, pager, bookEncode, readingPaused);
	}

	@Override
	public void onSpeakPaused() {
		readingPaused=true;
		pendingPageTurn=true;
	}

	@Override
	public void onSpeakResumed() {
		readingPaused=false;
	}

	@Override
	protected void onDestroy() {
		BookVoiceConfig.setContentRead(null);
		stopReading();
		if(soundPool!=null)
			soundPool.release();
		if(frontBitmap!=null)
			frontBitmap.recycle();
		if(this.audioManager!=null)
		this.audioManager.unregisterMediaButtonEventReceiver(this.mediaButtonComponent);
		if(this.mediaSession!=null)
			this.mediaSession.release();
		if(backBitmap!=null)
			backBitmap.recycle();
		if (receiver != null) {
			this.unregisterReceiver(receiver);
		}
		if (telephonyManager != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		if (bookAccess != null) {
			try {
				bookAccess.close();
				bookAccess = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			unbindService(BookSpeaker.serviceConnection);
		} catch (Exception e) {
		}
		BookSpeaker.releaseAudioTrack();
		super.onDestroy();
	}

	// Draws the page with the current cursor highlight on both canvases, then posts message 2. The
	// handler invalidates the view and saves the reading position there.
	void refreshPages() {
		pager.drawPageWithSelection(frontCanvas, getCursor(), currentPage, totalPages);
		pager.drawPageWithSelection(backCanvas, getCursor(), currentPage, totalPages);
		pageView.setPageBitmaps(frontBitmap, backBitmap);
		handler.sendEmptyMessage(2);
	}

	// Only checks that the path exists and speaks a tip when it does not.
	private static boolean checkFileExists(String path) {
		if (new File(path).exists()) {
			return true;
		} else {
			TipManager.getInstance().speak("文件不存在或文件为空");
			return false;
		}
	}

	// A BookPathName extra is used as is. Otherwise the Uri is resolved. For a MediaStore Uri the
	// DATA column is used. For "/external/…" paths the first segment is dropped, or the rest is
	// placed under external storage: "/external/foo/a.txt" gives "/foo/a.txt" or
	// <storage>/foo/a.txt. Leading segments are then stripped until a file exists. A file that is
	// still missing or unreadable is copied through the content resolver.
	private void handleIntent(Intent intent) {
		String path = null;
		if (intent.hasExtra("BookPathName")) {
			path = intent.getStringExtra("BookPathName");
		}else{
			Uri data = intent.getData();
			if(data==null){
				finish();
				return;
			}
			path=data.getPath();
			if(TextUtils.equals(data.getAuthority(), "media")){
				Cursor query = getContentResolver().query(data, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
				if(query!=null){
					if(query.moveToNext()){
						String str = query.getString(0);
						File file = new File(str);
						if(file.exists())path=file.getAbsolutePath();
					}
					query.close();
				}
			}else if(path.startsWith("/external")){
				int indexOf = path.indexOf("/", 1);
				File file= new File(path.substring(indexOf));
				if(file.exists()){
					path=file.getAbsolutePath();
				}else{
					// "/external" is 9 characters, so substring(9) keeps the part after it,
					// including the leading slash.
					file= new File(Environment.getExternalStorageDirectory(),path.substring(9));
					if(file.exists()){
						path=file.getAbsolutePath();
					}
				}
			}
			File file = new File(path);
			// Example: "/x/sdcard/a.txt" is tried as "/sdcard/a.txt", then "/a.txt". The loop
			// stops when no slash follows the first character.
			while (!file.exists()){
				int indexOf = path.indexOf("/", 1);
				if(indexOf==-1)break;
				path=path.substring(indexOf);
				file = new File(path);
			}
			if(!file.exists()||!file.canRead()){
				// The copy runs asynchronously and opens the book itself on success, so this
				// method returns here.
				copyUriToFile(file,data);
				return;
			}
		}
		
		openBookPath(path);
	}
	
	// Copies the Uri's content into a same-named file in a download folder on external storage,
	// behind a progress dialog. onSuccess opens the copy, or speaks a failure and finishes when
	// copy returned null. doInBackground always reports 200, so failure is signalled only by the
	// null file.
	private void copyUriToFile(final File file, final Uri data) {
		IAsyncTask task = new IAsyncTask() {
			private File openFile;

			@Override
			public boolean onSuccess() {
				if(openFile!=null){
					openBookPath(openFile.getAbsolutePath());
				}else{
					Fusion.syncForceTTS("读取文件失败");
					BookContentRead.this.finish();
				}
				return true;
			}
			
			@Override
			public void onCanceled() {
				
			}
			
			@Override
			public boolean onFail(int recode) {
				return false;
			}
			
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				openFile=copy(data,file.getName());
				return 200;
			}

			private File copy(Uri data, String name) {
				File openFile = null;
				InputStream open=null;
				FileOutputStream outputStream=null;
				try {
					File dir = new File(Environment.getExternalStorageDirectory(),"晨光读书下载");
					if(!dir.exists()){
						dir.mkdirs();
					}
					openFile = new File(dir,name);
					open = BookContentRead.this.getContentResolver().openInputStream(data);
					// An existing file is treated as already copied when the stream's available()
					// count equals its length.
					if(openFile.exists()&&open.available()==openFile.length()){
						return openFile;
					}
					outputStream = new FileOutputStream(openFile);
					byte[]buf=new byte[1024];
					int len;
					while((len=open.read(buf))>0){
						outputStream.write(buf, 0, len);
					}
					outputStream.flush();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally{
					if(outputStream!=null){
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(open!=null){
						try {
							open.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return openFile;
			}
		};
		AsyncTaskDialog.open(this, null, "读取文件", task);
	}

	// Converted text is stored in a .txt file with the same base name. If one already exists it is
	// opened directly, so each document is converted once. The path must contain a '.', since
	// substring(0, -1) would throw. A PDF is converted asynchronously (after any password). DOC
	// and DOCX text is appended to the .txt file here, and an empty or missing result speaks a tip
	// and closes.
	private void openBookFile(String path, boolean isLastRead) {
		lastRead=isLastRead;
		int lastIndexOf = path.lastIndexOf(".");
		String s = path.substring(0,lastIndexOf);
		txtFile = new File(s+".txt");
		String absolutePath = txtFile.getAbsolutePath();
		if(txtFile.exists()) {
			openTextBook(absolutePath, isLastRead);
			return;
		}
		String lowerPath = path.toLowerCase();
		if (lowerPath.endsWith(".pdf")) {
			// A password prompt returns at once; loadPdfPages later writes the .txt file and opens
			// it.
			pdfDocument = Document.openDocument(path);
			if(pdfDocument.needsPassword()){
				promptPassword();
			}else{
				loadPdfPages();
			}
			return;
		} else if (lowerPath.endsWith(".doc")){
			InputStream input = null;
			try {
				input = new FileInputStream(path);
				POIFSFileSystem fs = new POIFSFileSystem(input);
				HWPFDocument hwpf = new HWPFDocument(fs);
				String text = hwpf.getText().toString();
				StringBuilder sb=new StringBuilder();
				int length = text.length();
				for (int i = 0; i < length; i++) {
					char charAt = text.charAt(i);
					// Carriage returns, which the Word text uses between paragraphs, become '\n'
					// line breaks for the text reader.
					if(charAt=='\r'){
						sb.append("\n");
					}else{
					sb.append(charAt);
					}
				}
				BookVoiceConfig.appendToFile(sb.toString(), absolutePath);
			} catch (Exception e) { 
			} finally {
				if(input!=null){
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (lowerPath.endsWith(".docx")) {
			InputStream is = null;
			try   
	        {   
	 
	            is = new FileInputStream(path);   
	            XWPFDocument doc = new XWPFDocument(is);   
	            XWPFWordExtractor extractor = new XWPFWordExtractor(doc);   
	            String doc1 = extractor.getText();
	            BookVoiceConfig.appendToFile(doc1, absolutePath);
	        } catch (Exception e)   
	        {   
	            e.printStackTrace();   
	        } finally {
	        	if (is != null) {
		            try {
		                is.close();
		            } catch (IOException e) {
		            	e.printStackTrace();
		            }   
	            }
	        } 
		}
		if(txtFile.exists()&&txtFile.length()>0){
			openTextBook(txtFile.getAbsolutePath(), isLastRead);
		} else {
			TipManager.getInstance().speak(this, "文档中提取不到文字内容");
			finish();
		}
	}

	// Restores the saved page for a last-read open, else page 1. Document formats are sent to
	// openBookFile, which calls back here with the .txt path, so the recursion ends. After checks
	// that the file exists and is non-empty, it registers this activity, starts the music service,
	// settles the encoding and resets the end and pause flags. It then maps the file, draws the
	// first page and places the cursor at the saved position. Finally it starts speaking at once
	// for a last-read open or announces the page otherwise.
	private void openTextBook(String path, boolean isLastRead)
	{
		if (isLastRead)
		{
			currentPage = book.getPage();
		}
		else {
			currentPage = 1;
		}

		String lowerPath = path.toLowerCase();
		if ((lowerPath.endsWith(".pdf") || lowerPath.endsWith(".doc") || lowerPath.endsWith(".docx"))) {
			openBookFile(path, isLastRead);
			return;
		}

		bookPath = path;
		bookFile = new File(path);

		if (!bookFile.exists()) {
			TipManager.getInstance().speak(this, "文件不存在，请检查手机中是否插入了存储卡或者文件是否已删除");
			finish();
			return;
		}
		if (bookFile.length() == 0) {
			TipManager.getInstance().speak(this,"文件没有内容，请重新选择图书文件");
			finish();
			return;
		}
		BookVoiceConfig.setContentRead(this);

		// Only local books are remembered as the last read path; other books store an empty
		// string.
		BookApplication.getInstance().setLastReadingPath(isBookInSelf() ? bookFile.getAbsolutePath() : "");

		if (BookSpeaker.getInstance().getMusicPlayService() == null) {
			Intent i = new Intent();
			i.setClass(this, MusicPlayService.class);
			this.startService(i);
		}

		bookEncode = book.getEncode();
		// A detected charset is written back to the book so detection runs once.
		if(bookEncode==null){
			bookEncode=CharsetDetector.detect(bookFile);
			book.updateEncode(bookEncode);
		}
		isEnd = false;
		pendingPageTurn = false;
		readingPaused = false;
		setContentView(pageView);
		clearEndFlag();
		openBookReader();
		// Reset before loadTotalPages, which does nothing while the count is already known.
		totalPages = -1;
		loadTotalPages();

		// The back page is drawn first for the curl state, then the front. Both views finally show
		// the front bitmap, so the page appears flat.
		pageView.setTouchPoint(screenWidth / 2 + 20, screenHeight / 2 - 20);
		pageView.setTouchPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, true);
		pager.drawPage(backCanvas, currentPage, totalPages);
		pageView.setPageBitmaps(frontBitmap, backBitmap);
		pageView.setTouchPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, false);
		pager.drawPage(frontCanvas, currentPage, totalPages);
		pageView.setPageBitmaps(frontBitmap, frontBitmap);
		pageView.postInvalidate();
		int startPos = book.getStartPos();
		// The saved position can lie inside the page. Example: page start 4096 and saved 4180 move
		// the cursor 84 bytes into the page.
		if (startPos > pager.getPageStart()) {
			getCursor().seekByteOffset(startPos - pager.getPageStart(),bookEncode);
		}
		if (isLastRead) {
			BookSpeaker.getInstance().start2(this, this, 0);
		} else {
				speakPageInfo();
		}
	}

	// A null path only re-announces the page when reading is not active. Otherwise reading is
	// stopped before the book changes, the book's own voice (or the app voice) is applied, and any
	// ongoing call pauses speech before the book opens. openTextBook is always called with
	// isLastRead false, so speech does not start by itself.
	private void openBookPath(String path) {
		boolean hasNovel = getIntent().getBooleanExtra("has_novelread", false);
		if (path == null) {
			if (!BookSpeaker.getInstance().isActive() || readingPaused || isEnd) {
				speakPageInfo();
			}
			return;
		}
		stopReading();
		book = hasNovel?netBook: BookInSelf.checkBookInSelf(this, path);
		if(isBookInSelf()){
			final String voiceId = BookshelfDbHelper.getVoice(this, getBookInSelf().bookid);
			BookVoiceConfig.applyVoicePreference(new BookInVoicePreference(this, voiceId, result -> {}));
		}else{
			BookVoiceConfig.applyVoicePreference(BookVoiceConfig.appPreference);
		}

		// Runs the call-state logic now, so a book opened during a call starts in the paused
		// state.
		if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			phoneListener.onCallStateChanged(telephonyManager.getCallState(), null);
		}
		openTextBook(path, false);
	}

	/** 朗读一次提示, 直到标志被重置.
	 * @param info 要朗读的内容.
	 */
	public static void speakTipOnce(String info) {
		if (!tipAllowed) {
			return;
		}
		tipAllowed = false;
		TipManager.getInstance().speak(info);
	}

	// Speech is paused while the dialog is open. The bookmark uses the later of the page start and
	// the last read position, so it points at the sentence being read.
	private void confirmAddBookmark() {
		BookSpeaker.getInstance().pause();
		ConfirmDialog.open(BookContentRead.this, "确定要添加书签吗？", confirm -> {
			if (confirm) {
				book.addBookMark(BookContentRead.this, Math.max(pager.getPageStart(), pageTurner.getLastPosition()), currentPage, pager.getPageText());
				Fusion.syncForceTTS("添加成功");
			}
		});
	}

	// While speech is playing this offers a bookmark instead. The first call outside reading
	// starts a selection one character wide at the cursor, and later calls open the selection's
	// shortcut menu.
	private void startSelection() {
		handler.removeCallbacks(resumeRunnable);
		if (!readingPaused && BookSpeaker.getInstance().isActive()) {
			confirmAddBookmark();
		} else if (!selecting) {
			selecting = true;
			TextCursor cursor = getCursor();
			cursor.setEndLine(cursor.getStartLine());
			// At a line's end (as left by a copied selection) nothing follows on the line to select.
			cursor.setEndCol(Math.min(cursor.getStartCol() + 1, cursor.getLineLength(cursor.getStartLine())));
			selection = new TextSelection(this, cursor, isBookInSelf());
			Fusion.syncForceTTS("设为起始点");
			refreshPages();
		} else {
			selection.showShortcutMenu(book, bookEncode);
		}
	}

	// Takes the count from the shelf entry whose path matches, ignoring case. Otherwise the pager
	// counts pages in the background.
	private void loadTotalPages() {
		if (totalPages != -1) return;
		List<BookListItemWrap> bookList = BookApplication.getInstance().getBookList();
		if (bookList != null) {
			for (int i = 0; i < bookList.size(); i++) {
				BookListItemWrap book = bookList.get(i);
				if (book.pathName.equalsIgnoreCase(bookPath)) {
					totalPages = book.countTotalPage;
					return;
				}
			}
		}
		pager.loadFileInBackground(this, bookPath);
	}

	// Example for a last-read local book "三国.txt" on page 3 of 120 with the center key on: "三国
	// [n2]阅读界面，第3页,共120页,请按确定键或点击屏幕以开始阅读". With no total the "共…页,请" part is omitted. A name whose
	// only dot is at index 0 keeps its full text.
	private void speakPageInfo() {
		StringBuilder builder = new StringBuilder();
		boolean gotoLastRead = getIntent().getBooleanExtra("IsLastRead", false);
		if (gotoLastRead && isBookInSelf()) {
			String bookname = getBookInSelf().bookname;
			int dotPos = bookname.lastIndexOf(".");
			if (dotPos != -1 && dotPos > 0) {
				bookname = bookname.substring(0, dotPos);
			}
			builder.append(bookname);
		}
		builder.append(" " + "[n2]" + "阅读界面，第" + currentPage + "页,");
		if (totalPages > 0) {
			builder.append("共").append(totalPages).append("页,请");
		}
		if (DeviceUtil.isCenterKeyEnabled()) {
			builder.append("按确定键或");
		}
		builder.append("点击屏幕以开始阅读");
		TipManager.getInstance().speak(this, builder.toString());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so later getIntent calls (has_novelread, IsLastRead) see the new extras.
		setIntent(intent);
		if((intent.hasExtra("BookPathName") || intent.getData() != null)){
			handleIntent(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode() ) {
			keyPressCount++;
			if (keyPressCount >= 10 && !longPressFired) {
				longPressFired = true;
				longPressHandled = true;
				startSelection();
				return true;
			}
		} else if (keyCode == getUpKeyCode()) {
			navigateSelection(true, false);
			return true;
		} else if (keyCode == getDownKeyCode()) {
			navigateSelection(true, true);
			return true;
		} else if (keyCode == getLeftKeyCode()) {
			navigateSelection(false, false);
			return true;
		} else if (keyCode == getRightKeyCode()) {
			navigateSelection(false, true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	int keyPressCount = 0;
	boolean longPressFired = false;
	boolean longPressHandled = false;
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (keyCode == getCenterKeyCode() ||keyCode ==getEnterKeyCode()) {
				// 单击切换朗读, 500毫秒内再按一次则朗读笔记
				if (handler.hasMessages(13)) {
					handler.removeMessages(13);
					speakNotes();
				} else if (!longPressFired || !longPressHandled) {
					handler.sendEmptyMessageDelayed(13, 500);
				}
				keyPressCount = 0;
				longPressFired = false;
				longPressHandled = false;
				return true;
			} else if (keyCode == getUpKeyCode()) {
				if (selection != null) {
					return true;
				}
					// Up and down move by the traversal unit, backward and forward, unless a
					// selection is active.
					pageTurner.jumpTo(false, false, book, pager, bookEncode, readingPaused);
				return true;
			} else if (keyCode == getDownKeyCode()) {
				if (selection != null) {
					return true;
				}
					pageTurner.jumpTo(false, true, book, pager, bookEncode, readingPaused);
				return true;
			} else if (keyCode == getLeftKeyCode()) {
				if (selection != null) {
					return true;
				}
				if (readingPaused || isEnd || !BookSpeaker.getInstance().isActive()) {
					pageTurner.moveUnit(BookTraversal.ReadUnit.Char, false);
				}
				return true;
			} else if (keyCode == getRightKeyCode()) {
				if (selection != null) {
					return true;
				}
				if (readingPaused || isEnd || !BookSpeaker.getInstance().isActive()) {
					pageTurner.moveUnit(BookTraversal.ReadUnit.Char, true);
				}
				return true;
			} else if (keyCode >= 7 && keyCode <= 16) {
                            promptJump(keyCode == 7 ? null : String.valueOf(event.getDisplayLabel()));
			}else if(keyCode==67||keyCode==82){
				openMenu();
			}else if(keyCode==17||keyCode==18){
				pageTurner.switchMode(keyCode==17 ? -1 : 1);
			}
		return super.onKeyUp(keyCode, event);
	}

	// pendingPageTurn is passed once to the next fetchText and then cleared. isEnd is set when
	// fetchText returns null and blocks further fetching and resuming.
	boolean pendingPageTurn = false, isEnd = false;

	// The cursor belongs to the current pager, so it is replaced whenever a new file is opened.
	TextCursor getCursor() {
		return pager.getSelection();
	}

	// Restarts speech 200 ms later with the given text. Repeated calls within that time restart
	// the delay, so only the last one starts the speaker. A pending resume is cancelled so it
	// cannot take over.
	public void setPendingText(String selectedText) {
        this.selectedText=selectedText;
		handler.removeCallbacks(resumeRunnable);
		handler.removeCallbacks(openRunnable);
		handler.postDelayed(openRunnable, 200);
	}
	

	// Draws the current page on the front, counts one page forward unless at the file end, and
	// moves the pager on. Progress is saved. Returns false without drawing a back page when the
	// new page is the last. Otherwise the new page goes on the back canvas for the curl from the
	// right side.
	boolean flipForward() {
		pageView.setTouchPoint(screenWidth / 2 + 20, screenHeight / 2 - 20);
		pager.drawPage(frontCanvas, currentPage, totalPages);
		if (!pager.isFileEnd())
			currentPage++;
		pager.nextPage();
		book.onPageChange(this, currentPage, pager.getPageStart(), pager.getFontSize());
		if (pager.isAtEnd()) { // 下一页为最后一页
			return false;
		}

		pageView.setTouchPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, true);
		pager.drawPage(backCanvas, currentPage, totalPages);
		pageView.setPageBitmaps(frontBitmap, backBitmap);

		pageView.setTouchPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, false);
		return true;
	}

	// Mirror of flipForward with the curl starting at the left edge. The page count stays at 1 or
	// above and does not change on the first page.
	boolean flipBackward() {
		pageView.setTouchPoint(30, screenHeight / 2 - 10);
		pager.drawPage(frontCanvas, currentPage, totalPages);
		if (!pager.isStartOfFile()) {
			// 如果现在显示的不是第一页
			if (currentPage > 1)
				currentPage--;
		}
		pager.previousPage();
		book.onPageChange(this, currentPage, pager.getPageStart(), pager.getFontSize());
		if (pager.isAtStart()) {
			return false;
		}

		pageView.setTouchPoint(30, screenHeight / 2 - 10, true);
		pager.drawPage(backCanvas, currentPage, totalPages);
		pageView.setPageBitmaps(frontBitmap, backBitmap);

		pageView.setTouchPoint(30, screenHeight / 2 - 10, false);
		return true;
	}

	// Cancelling the dialog closes the reader, because the PDF cannot be read without its
	// password.
	protected void promptPassword() {
		InputDialog inputDialog = new InputDialog(BookContentRead.this, "请输入文档密码");
		inputDialog.setCancelText(null);
		inputDialog.setInput("");
		inputDialog.setValidator(InputDialog.DefaultValidator);
		inputDialog.setInputType(32);
		inputDialog.setInputNumberFirst(true);
		inputDialog.setOnResultListener(isOk -> {
			if(isOk){
				verifyPassword(inputDialog.getInput());
			}else{
				finish();
			}
		});
		inputDialog.show();
	}

	// Reflowable documents are laid out to the screen size first. A missing page count or an open
	// failure speaks a tip and closes. Each page's characters are joined line by line, and the
	// page text plus a blank line is appended to the .txt file. A page that throws keeps whatever
	// text was gathered before the error. The document is then freed and the .txt is opened with
	// the lastRead value saved by openBookFile.
	protected void loadPdfPages() {
		String hint = null;
		int countPages = 0;
		try {
            if (pdfDocument.isReflowable()) {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                pdfDocument.layout(dm.widthPixels, dm.heightPixels, 8.0f);
            }
			countPages = pdfDocument.countPages();
			if(countPages<=0){
				hint="文档为空！";
			}
		} catch (Throwable e) {
			pdfDocument=null;
			hint = "文档打开失败！";
		}
		if(hint!=null){
			Fusion.syncForceTTS(hint);
			finish();
			return;
		}
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<countPages;i++){
			Page loadPage = null;
			sb.setLength(0);
			try {
				loadPage = pdfDocument.loadPage(i);
				StructuredText text = loadPage.toStructuredText();
				StructuredText.TextBlock[] blocks = text.getBlocks();
				for(int l=0;l<blocks.length;l++){
					StructuredText.TextLine[] lines = blocks[l].lines;
					for(int k=0;k<lines.length;k++){
						StructuredText.TextChar[] chars = lines[k].chars;
						StringBuilder sb2=new StringBuilder();
						for (int j = 0; j < chars.length; j++) {
							sb2.append((char) chars[j].c);
						}
						sb.append(sb2);
						sb.append("\n");
					}
				}
			} catch (Throwable e) {
				Log.e("Util_", String.valueOf(e.getMessage()));
			}finally{
				if(loadPage!=null)
					loadPage.destroy();
			}
			if(sb.length()>0){
				BookVoiceConfig.appendToFile(sb.append("\n").toString(), txtFile.getAbsolutePath());
			}
		}
		pdfDocument.destroy();
		pdfDocument=null;
		if(txtFile.exists()&&txtFile.length()>0){
			openTextBook(txtFile.getAbsolutePath(), lastRead);
		} else {
			TipManager.getInstance().speak(this, "文档中提取不到文字内容");
			finish();
		}
	}

	// Step count last acted on in each swipe axis. A move event with the same count is ignored,
	// and the gesture-end handler clears it.
	int deltaX;
	int deltaY;

	// Left empty; chapter content is used only through onChapterFileReady.
	@Override
	public void onChapterContentReady(String name, String content) {

	}

	@Override
	public void onChapterFileReady(String path) {
		if (BookVoiceConfig.getContentRead() == this) {
			openTextBook(path, true);
		}
	}

	// selecting is true from startSelection until resetPageAt. A non-null selection diverts arrow
	// keys and swipes to the selection.
	private boolean selecting;
	private TextSelection selection;

	// Only network novels move chapters this way; speech is stopped before the book loads the next
	// one.
	public void nextNetChapter(){
		if(book instanceof NetNovelRead){
			stopReadingState(true);
			book.next(this, this);
		}
	}
	
	// Pauses speech and music and unbinds the speech service. It also cancels the sleep timer and
	// any pending resume or hint, and clears the end and page-turn flags.
	public void stopReadingState(boolean autoTurnPage) {
		BookSpeaker.getInstance().pause();
		BookVoiceConfig.setMusicPaused(false);
		DeviceUtil.unbindSpeakService(this);
		sleepTimer.cancel();
		pendingPageTurn = false;
		isEnd = false;
		if(autoTurnPage)clearEndFlag();
		handler.removeCallbacks(resumeRunnable);
		handler.removeCallbacks(pageHintRunnable);
	}

	// The added "。" ends the selection as a sentence. While selectionSpeaking is true, nextText
	// returns this same text on each call, until a resume clears it.
	public void speakSelection() {
		selectionSpeaking=true;
		selectedText=selection.getSelectedText()+"。";
		selection.refreshReader();
		BookSpeaker.getInstance().start2(this, this, 0);
		sleepTimer.start();
		BookVoiceConfig.setMusicPaused(true);
	}

	@Override
	public void stop() {
		book.onPageChange(this, currentPage, Math.max(pager.getPageStart(), pageTurner.getLastPosition()),pager.getFontSize());
	}

	public void addBookmark() {
		book.addBookMark(this, Math.max(pager.getPageStart(), pageTurner.getLastPosition()), currentPage, pager.getPageText());
		Fusion.syncForceTTS("添加成功");
	}
	private final Runnable openRunnable =new Runnable() {
		public void run() {
			BookSpeaker.getInstance().start2(BookContentRead.this, BookContentRead.this, 0);
		}
	};


	/** 延迟200毫秒朗读. */
	public void scheduleResume() {
		handler.removeCallbacks(resumeRunnable);
		handler.postDelayed(resumeRunnable,200);
	}
	
	// Does nothing once the end of the file was reached. Otherwise it clears the pause and
	// selection-speaking state, sets pendingPageTurn for the first fetch, and starts speech, the
	// sleep timer and the music pause.
	private Runnable resumeRunnable = new Runnable() {
		public void run() {
			if(isEnd){
				return;
			}
			readingPaused=false;
			pendingPageTurn=true;
			selectionSpeaking=false;
			BookSpeaker.getInstance().start2(BookContentRead.this, BookContentRead.this, 0);
			sleepTimer.start();
			BookVoiceConfig.setMusicPaused(true);
		}
	};

	// Example: page 15 in the middle of a book is spoken as "[n2]15页". The first and last pages,
	// or a one-page book, get their own hint instead.
	private Runnable pageHintRunnable = new Runnable() {
		public void run() {
			TipManager tipManager= TipManager.getInstance();
                        String hint;
			if (pager.isStartOfFile() && pager.isFileEnd()) {
				hint="当前书目只有一页";
			}else if (pager.isStartOfFile()) {
				hint="已是第一页了";
			} else if (pager.isFileEnd()) {
				hint="已是最后一页了";
			} else {
				hint= "[n2]" + currentPage + "页";
			}
            tipManager.speak(hint);
		}
	};

	// Created on the activity's thread, so drawing posted from other paths runs there. Messages: 1
	// redraws both pages with the selection and saves position; 2 invalidates and saves position;
	// 11 redraws the front after a page jump; 12 handles end of file; 13 is the delayed
	// single-press toggle.
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					pageView.setTouchPoint(screenWidth/2+20, screenHeight/2-20);
					pageView.setTouchPoint(screenWidth/2+20, screenHeight/2-20,true);
					pager.drawPage(backCanvas, currentPage, totalPages);
					pageView.setPageBitmaps(BookContentRead.this.frontBitmap, BookContentRead.this.backBitmap);

					pageView.setTouchPoint(screenWidth / 2 + 20, screenHeight / 2 - 20, false);

					pager.drawPageWithSelection(frontCanvas, getCursor(), currentPage, totalPages);
					pager.drawPageWithSelection(backCanvas, getCursor(),currentPage, totalPages);
					pageView.setPageBitmaps(BookContentRead.this.frontBitmap, BookContentRead.this.backBitmap);
					pageView.postInvalidate();
					stop();
					break;
				}
				case 2:
					pageView.postInvalidate();
					book.onPageChange(BookContentRead.this, currentPage, Math.max(pager.getPageStart(), pageTurner.getLastPosition()), pager.getFontSize());
					break;
				case 11:
					pager.drawPage(frontCanvas, currentPage, totalPages);
					pageView.setPageBitmaps(frontBitmap, frontBitmap);
					pageView.postInvalidate();
					clearEndFlag();
					break;
				case 12:
					// Marks the book finished at the current font size before deciding whether to
					// continue with the next book.
					book.onComplete(mContext, BookContentRead.this.pager.getFontSize());

					if (BookApplication.getInstance().isAutoReadNext() && book.hasNext(BookContentRead.this)) {
						book.next(BookContentRead.this, BookContentRead.this);
					} else {
						TipManager.getInstance().speak("已阅读到文件尾,请返回重新选择书目");
						BookVoiceConfig.setMusicPaused(false);
					}
					break;
				case 13:{
					toggleReading();
					break;
				}
			}
		};
	};
	private SoundPool soundPool;
	private int noteSoundId=-1;
	private int lineSoundId=-1;
	private int pageSoundId=-1;

	/** 如果当前句有笔记, 则播放笔记提示音.
	 * @param position 当前句的起始位置.
	 * @param title 当前朗读的文字
	 */
	public void playNoteSound(int position,String title){
		if (soundPool == null) return;
		if(isBookInSelf()&&getBookInSelf().isBookNoteExists(this, position, title,bookEncode)){
			soundPool.play(noteSoundId, 1, 1, 0, 0, 1);
		}
	}
	
	public void playLineSound() {
		if (soundPool != null) {
			soundPool.play(lineSoundId, 1, 1, 0, 0, 1);
		}
	}
	
	public void playPageSound(){
		if (soundPool != null) {
			soundPool.play(pageSoundId, 1, 1, 0, 0, 1);
		}
	}
	
	// Non-positive page numbers are ignored. The search runs on a new thread and sets currentPage
	// there. The redraw is posted as message 11 so it runs on the handler's thread.
	public void jumpToPage(final int page) {
		if (page>0) {
			TipManager.getInstance().speakImmediately("正在跳转");
			Thread t = new Thread() {
				public void run() {
					int foundPage = pager.findPageStart(BookContentRead.this, page, bookPath);
					if (foundPage == -1) {
						TipManager.getInstance().speak("跳转失败");
						return;
					}
					currentPage = foundPage;
					// When the found page equals the known total, the reply also says that the
					// book has only that many pages.
					if (totalPages == currentPage) {
						TipManager.getInstance().speakImmediately("书籍只有" + totalPages + "页,已跳转到最后一页,点击屏幕继续阅读");
					} else {
						TipManager.getInstance().speakImmediately("跳转完成,点击屏幕继续阅读");
					}

					pager.nextPage();
					book.onPageChange(BookContentRead.this, currentPage, pager.getPageStart(), pager.getFontSize());
					handler.sendEmptyMessage(11);
				}
			};
			t.start();
		}
	}

	// Stops reading first. A null key on a network novel moves to the next chapter, or says there
	// are no more. Otherwise it asks for a page number, showing the current and total pages, and
	// jumps to it.
	void promptJump(String key) {
		stopReadingState(false);
		if (key == null && book instanceof NetNovelRead) {
			if (book.hasNext(this)) {
				book.next(this, this);
			} else {
				Fusion.syncTTS("没有更多章节啦！");
			}
			return;
		}
        InputDialog.openInput(this, "请输入跳转到的页数。当前" + currentPage + "页，共" + totalPages + "页", null, null,
                2, InputDialog.DefaultValidator,
                new InputDialog.IInputHandler() {
					@Override
					public void onInput(String value) {
						jumpToPage(Integer.valueOf(value));
					}
				});
	}

	public void jumpToPageAsync(final int page, final boolean doTTS) {
        new AsyncTaskDialog(this, null, "跳转") {
            @Override
            public void open(String title, IAsyncTask asyncTask) {
                super.open(title, asyncTask);
                // 打开对话框时停止朗读
                TipManager.getInstance().stop();
            }
        }.open("", new DefaultAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				currentPage = pager.getPageNumberAt(BookContentRead.this, page, bookPath);
				pager.nextPage();
				book.onPageChange(BookContentRead.this, currentPage, pager.getPageStart(), pager.getFontSize());
				clearEndFlag();
				if (doTTS) {
					int len = pager.getPageStart() ;
					int length = pager.readText(len, page - len).length();
					TextCursor cursor = getCursor();
					List<String> lines = cursor.getLines();
					for(int i=0;i<lines.size();i++){
						String s = lines.get(i);
						length-=s.length();
						if(length<0){
							cursor.setStartLine(i);cursor.setEndLine(i);
							cursor.setStartCol(s.length()+(length));
							cursor.setEndCol(s.length()+(length));
							break;
						}
					}
				}
				return 200;
			}

            @Override
            public boolean onSuccess() {
                pendingPageTurn = false;
                pager.drawPage(frontCanvas, currentPage, totalPages);
                pageView.setPageBitmaps(frontBitmap, frontBitmap);
                pageView.postInvalidate();
                if (doTTS)
                    handler.postDelayed(resumeRunnable, 200);
                else
                    TipManager.getInstance().speakImmediately("跳转完成,点击屏幕继续阅读");
                return true;
            }
        });
	}

	// Ends any selection and collapses the cursor to the given line and column before redrawing.
	public void resetPageAt(int startLine, int startCol) {
		selecting = false;
		selection = null;
		TextCursor cursor = getCursor();
		cursor.setStartLine(startLine);
		cursor.setEndLine(startLine);
		cursor.setStartCol(startCol);
		cursor.setEndCol(startCol);
		refreshPages();
	}

    @Override
	public void onStart2(long startFrom) {
		
	}

	// Clears the registration first so late chapter callbacks are ignored, then stops reading and
	// the music service before leaving.
	@Override
	public void onBackPressed() {
		BookVoiceConfig.setContentRead(null);
			stopReading();
			TipManager.getInstance().speak("返回");
		super.onBackPressed();
	}
}
