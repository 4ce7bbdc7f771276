// Stand-in for the MuPDF Java bindings (native, not obtainable here): the text of a page as blocks of lines of characters.
package com.artifex.mupdf.fitz;

import java.util.ArrayList;
import java.util.List;

public class StructuredText {
	public static class TextBlock {
		public TextLine[] lines;
	}

	public static class TextLine {
		public TextChar[] chars;
	}

	public static class TextChar {
		public int c;
	}

	private final TextBlock[] blocks;

	// Blank lines end a block; the lines keep no line breaks.
	StructuredText(String text) {
		List<TextBlock> blockList = new ArrayList<>();
		List<TextLine> lines = new ArrayList<>();
		for (String line : (text + "\n").split("\n", -1)) {
			line = line.replace("\r", "");
			if (!line.trim().isEmpty()) {
				TextLine textLine = new TextLine();
				int[] codePoints = line.codePoints().toArray();
				textLine.chars = new TextChar[codePoints.length];
				for (int i = 0; i < codePoints.length; i++) {
					textLine.chars[i] = new TextChar();
					textLine.chars[i].c = codePoints[i];
				}
				lines.add(textLine);
			} else if (!lines.isEmpty()) {
				TextBlock block = new TextBlock();
				block.lines = lines.toArray(new TextLine[0]);
				blockList.add(block);
				lines.clear();
			}
		}
		blocks = blockList.toArray(new TextBlock[0]);
	}

	public TextBlock[] getBlocks() {
		return blocks;
	}
}
