// Stand-in for the MuPDF Java bindings (native, not obtainable here): one page of a PDF, its text extracted with Apache PDFBox.
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;

public class Page {
	private final PDDocument document;
	private final int number;

	Page(PDDocument document, int number) {
		this.document = document;
		this.number = number;
	}

	public StructuredText toStructuredText() {
		try {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setLineSeparator("\n");
			stripper.setStartPage(number + 1);
			stripper.setEndPage(number + 1);
			return new StructuredText(stripper.getText(document));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void destroy() {
	}
}
