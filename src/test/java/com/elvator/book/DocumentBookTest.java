/*
 * Opens PDF and DOCX files in BookContentRead the way a file manager would, through a VIEW intent.
 * It then checks the UTF-8 text written beside each file, what the reader speaks and what its page
 * shows. The PDFs are built at test time with PDFBox, one page per string and optionally
 * password-protected, and the DOCX is built with POI. Every activity opened is kept so that the
 * teardown can shut it down and close the bookshelf database.
 */
package com.elvator.book;

import static com.elvator.Gestures.spoken;
import static com.elvator.Gestures.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J17: PDF and DOCX books are turned into the .txt beside them and read (a .doc cannot be made here: POI writes no new .doc). */
@RunWith(RobolectricTestRunner.class)
public class DocumentBookTest {
	private static final String PDF = "application/pdf";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<BookContentRead>> opened = new ArrayList<>();

	@After
	public void close() {
		// Each reader is paused, stopped and destroyed in that order before the shared database is
		// closed, so the next test starts with none open.
		for (ActivityController<BookContentRead> c : opened) c.pause().stop().destroy();
		BookshelfDbHelper.closeDatabase();
	}

	// As a file manager hands a document over (the manifest's VIEW filter).
	private BookContentRead open(File file, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type);
		// The component comes from the manifest's filter for this data and type; if no filter
		// accepts the type, resolveActivity answers null and the test fails here.
		intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
		opened.add(Robolectric.buildActivity(BookContentRead.class, intent).setup());
		// setup takes the new activity through create, start and resume before it is returned.
		return opened.get(opened.size() - 1).get();
	}

	private File pdf(String name, String password, String... pages) throws Exception {
		File file = new File(app.getFilesDir(), name);
		try (PDDocument doc = new PDDocument()) {
			for (String text : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.beginText();
					s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
					s.newLineAtOffset(50, 700);
					s.showText(text);
					s.endText();
				}
			}
			// The second argument is the user password the reader must ask for; with a null
			// password the file is saved unprotected.
			if (password != null) doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			doc.save(file);
		}
		return file;
	}

	private String text(String name) throws Exception {
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), "UTF-8");
	}

	@Test
	public void pdfIsTurnedIntoTextBesideItAndRead() throws Exception {
		open(pdf("hills.pdf", null, "Rain in the hills.", "Flowers by the water."), PDF);
		// Each PDF page becomes its text plus a blank line, so two pages give two blocks, each
		// ending in two newlines.
		assertEquals("Rain in the hills.\n\nFlowers by the water.\n\n", text("hills.txt"));
		assertTrue(spoken().toString(), spoken().toString().contains("阅读界面，第1页,"));
		assertTrue(BookContentRead.getPageView().getContentDescription().toString().startsWith("Rain in the hills."));

		// the file list takes extensions in any case; so does the reader
		open(pdf("年报.PDF", null, "Annual rain."), PDF);
		assertEquals("Annual rain.\n\n", text("年报.txt"));
		assertTrue(BookContentRead.getPageView().getContentDescription().toString().startsWith("Annual rain."));
	}

	@Test
	public void docxIsTurnedIntoTextBesideItAndRead() throws Exception {
		File docx = new File(app.getFilesDir(), "山居笔记.docx");
		try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
			doc.createParagraph().createRun().setText("第一章 山居");
			doc.createParagraph().createRun().setText("山中有雨，水边有花。");
			doc.write(out);
		}
		open(docx, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		// DOCX paragraphs end in one newline each, not the two that PDF pages get.
		assertEquals("第一章 山居\n山中有雨，水边有花。\n", text("山居笔记.txt"));
		assertTrue(spoken().toString(), spoken().toString().contains("阅读界面，第1页,"));
	}

	@Test
	public void passwordPdfAsksForThePasswordAndADocumentWithoutTextIsSaidSo() throws Exception {
		open(pdf("locked.pdf", "1234", "Locked rain."), PDF);
		assertTrue(spoken().toString(), spoken().contains("请输入文档密码"));
		// A wrong password is answered with a retry prompt and writes no text file; only the right
		// one, 1234, produces locked.txt.
		input("4321");
		assertTrue(spoken().toString(), spoken().contains("密码错误，请重新输入密码"));
		assertFalse(new File(app.getFilesDir(), "locked.txt").exists());
		input("1234");
		assertEquals("Locked rain.\n\n", text("locked.txt"));

		// A page drawn from an empty string holds no text, so the reader says so and finishes
		// instead of showing a page.
		BookContentRead empty = open(pdf("blank.pdf", null, ""), PDF);
		assertTrue(spoken().toString(), spoken().contains("文档中提取不到文字内容"));
		assertTrue(empty.isFinishing());
	}
}
