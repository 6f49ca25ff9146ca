/*
 * Checks that Base64.encode pads short input with '=' and breaks long output into lines, and that
 * Base64.decode returns the original bytes, padding and line breaks included.
 */
package com.telnevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodePadsAndDecodeGivesTheBytesBack()
	{
		String[][] cases = { { "a", "YQ==" }, { "ab", "YWI=" }, { "abc", "YWJj" }, { "\u00ff\u00fe\u00fd\u0080", "//79gA==" } };
		for (String[] c : cases)
		{
			// ISO_8859_1 turns each char below 256 into exactly one byte, so the last case yields
			// the bytes 0xFF 0xFE 0xFD 0x80.
			byte[] bytes = c[0].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			assertEquals(c[1], Base64.encode(bytes));
			assertArrayEquals(bytes, Base64.decode(c[1]));
		}
	}
	
	@Test
	public void encodeBreaksTheLineAfter72BytesAndDecodeReadsOverIt()
	{
		byte[] bytes = new byte[75];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i + 1);
		String encoded = Base64.encode(bytes);
		
		// 75 bytes make 100 Base64 characters. The first 72 bytes give 96 characters, then comes
		// one '\n', then 4 characters for the last 3 bytes: 101 in all.
		assertEquals(97 + 4, encoded.length());
		assertEquals('\n', encoded.charAt(96));
		assertArrayEquals(bytes, Base64.decode(encoded));
	}
}
