/*
 * Writes the same Chinese text in several encodings, sometimes behind a byte-order mark, to a
 * temporary file and checks the name CharsetDetector.detect gives back for each.
 */
package com.elvator.book;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class CharsetDetectorTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static final String TEXT = "第一章 春雨\n清明时节，江南的小镇下起了细雨。老街上的石板被雨水洗得发亮，"
			+ "茶馆里坐满了躲雨的客人，说书先生正讲到英雄落难的那一回。\n";

	private String detect(byte[] bom, String charset) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bom);
		// Twenty copies of the text give the detector a long sample; the mark, if any, is written
		// once before them.
		for (int i = 0; i < 20; i++) {
			out.write(TEXT.getBytes(charset));
		}
		File file = dir.newFile();
		Files.write(file.toPath(), out.toByteArray());
		return CharsetDetector.detect(file);
	}

	@Test
	public void namesEachEncodingTheReaderHandles() throws Exception {
		assertEquals("gb2312", detect(new byte[0], "GBK"));
		assertEquals("big5", detect(new byte[0], "Big5"));
		assertEquals("utf-8", detect(new byte[0], "UTF-8"));
		// The same UTF-8 text is named in upper case when it starts with the mark and in lower
		// case without it.
		assertEquals("UTF-8", detect(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf}, "UTF-8"));
		assertEquals("utf-16", detect(new byte[] {(byte) 0xff, (byte) 0xfe}, "UTF-16LE"));
	}
}
