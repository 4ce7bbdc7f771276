// Stand-in for the MuPDF Java bindings (native, not obtainable here): PDF documents read with Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {
	private final File file;
	private PDDocument document;
	private boolean needsPassword;
	// Why the document could not be opened; countPages reports it.
	private IOException error;

	private Document(File file) {
		this.file = file;
	}

	public static Document openDocument(String path) {
		Document doc = new Document(new File(path));
		try {
			doc.document = Loader.loadPDF(doc.file);
		} catch (InvalidPasswordException e) {
			doc.needsPassword = true;
		} catch (IOException e) {
			doc.error = e;
		}
		return doc;
	}

	public boolean needsPassword() {
		return needsPassword;
	}

	public boolean authenticatePassword(String password) {
		try {
			document = Loader.loadPDF(file, password);
			needsPassword = false;
			return true;
		} catch (InvalidPasswordException e) {
			return false;
		} catch (IOException e) {
			// not a password fault: countPages reports it
			error = e;
			return true;
		}
	}

	// PDF pages have a fixed layout.
	public boolean isReflowable() {
		return false;
	}

	public void layout(float width, float height, float em) {
	}

	public int countPages() {
		if (document == null) {
			throw new RuntimeException("cannot open document " + file, error);
		}
		return document.getNumberOfPages();
	}

	public Page loadPage(int number) {
		return new Page(document, number);
	}

	public void destroy() {
		try {
			if (document != null) {
				document.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		document = null;
	}
}
