/*
 * Converts bytes to the standard Base64 alphabet and back. encode reads three input bytes at a
 * time and writes four characters from the byte table, which the static initializer fills once. It
 * adds a newline after every 72 input bytes and pads a short final group with '='. decode removes
 * those newlines, sizes its output from the text length and the trailing '=' count, and rebuilds
 * bytes from each group of four characters. No call keeps state between calls.
 */
package com.telnevo;

public class Base64 
{
  static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  static byte encodeData[] = new byte[64];
  static
  {
	for(int i = 0; i < 64; i++)
	encodeData[i] = (byte)charSet.charAt(i);
  }
  
  private Base64() {} //Prevents instantiation
  
  /* Encoded output gets a line break after every 72 input bytes.
   */
    
  public static String encode(String fileContents)
  {
	return encode(fileContents.getBytes());
  }
  
  public static String encode(byte[] encodeBuf)
  {
    return encode(encodeBuf, 0, encodeBuf.length);
  }  
  
  //The base 64 encoding algorithm ensures that each byte write is a 6 bit value
  public static String encode(byte[] encodeBuf, int pos, int len)
  {
	// Four characters per started group of three bytes, plus one newline per full 72 bytes. For
	// len 5 that is 8 + 0 = 8, filled as 1+1+2 and 1+1 characters in the loop, then one character
	// and one '=' below.
	byte[] decodeBuf = new byte[(len+2)/3*4 + (len / 72)];

	int oCnt = 0;
	int byteCnt = 0;
	int buf = 0, oldbuf = 0;
    
	for(int i = pos; i < len + pos; i++) //byteCnt maintains record of how many given mod 3
	{
	  // The byte is sign-extended into c, but every shift is followed by a mask, so only the
	  // byte's own bits reach the table. For example, byte 0xFF gives (-1 >> 2) & 0x3f = 63.
	  int c = encodeBuf[i];

	  switch (++byteCnt)
	  {
  	    case 1:
  	      decodeBuf[oCnt++] = encodeData[(c >> 2) & 0x3f]; //63 = 00111111
  	      break;
  	    case 2:
    	  decodeBuf[oCnt++] = encodeData[((oldbuf << 4) & 0x30) + ((c >> 4) & 0xf)]; //15 = 00001111, 48 = 00110000
    	  break;
  	    case 3:
  	      decodeBuf[oCnt++] = encodeData[((oldbuf << 2) & 0x3c) + ((c >> 6) & 0x3)]; //60 = 00111100
  	      decodeBuf[oCnt++] = encodeData[c & 0x3f];
  	      byteCnt = 0;
  	      break;
	  }

	  // Kept so the next byte's case, or the padding step, can take this byte's low bits.
	  oldbuf = c;

	  if(++buf >= 72)
	  {
	    buf = 0;
	    decodeBuf[oCnt++] = '\n';
	  }
	}

	switch(byteCnt) //Pad with '=' at the end
	{
	  case 1:
	    decodeBuf[oCnt++] = encodeData[(oldbuf << 4) & 0x30]; //48 = 00110000
	    decodeBuf[oCnt++] = '=';
	    decodeBuf[oCnt++] = '=';
	    break;
	  case 2:
	    decodeBuf[oCnt++] = encodeData[(oldbuf << 2) & 0x3c];
	    decodeBuf[oCnt++] = '=';
	    break;
	}
	
	return new String(decodeBuf);
  }

  public static byte[] decode(String encodeBuf)
  {
	encodeBuf = encodeBuf.replace("\n", ""); //The line breaks that encode puts in
	int Padding = 0;

	if(encodeBuf.endsWith("="))
      Padding++;
	if(encodeBuf.endsWith("=="))
      Padding++;

	// Example: "QUI=" has length 4, so (4 + 3) / 4 * 3 = 3, and one pad leaves 2 bytes.
	int decodelen = (encodeBuf.length() + 3) / 4 * 3 - Padding; //boundary
	byte[] decodeBuf = new byte[decodelen];
  
	try
	{
      int i = 0;
      int outCount = 0;
  
      while(i < encodeBuf.length())
      {
        int thisChar = charSet.indexOf(encodeBuf.charAt(i));

    	// Any character outside the alphabet, including the first '=', ends decoding and returns
    	// the bytes built so far.
    	if(thisChar == -1)
    	  return decodeBuf;

        switch(i % 4) //%4 get position in boundary of 4
    	{
    	  case 0:
    	    decodeBuf[outCount] = (byte)(thisChar << 2); //puts thisChar in first 6 bits
    	    break;
    	  case 1:
    	    decodeBuf[outCount++] |= (byte)((thisChar >> 4) & 0x3); //3 = 00000011
    	    decodeBuf[outCount] = (byte)(thisChar << 4);
    	    break;
    	  case 2:
    	    decodeBuf[outCount++] |= (byte)((thisChar >> 2) & 0xf); //15 = 00001111
    	    decodeBuf[outCount] = (byte)(thisChar << 6);
    	    break;
    	  case 3:
    	    decodeBuf[outCount++] |= (byte)(thisChar & 0x3f);
    	    break;
    	}
    	i++;
      }
	}
	catch(ArrayIndexOutOfBoundsException e) {}
	
	return decodeBuf;
  }
}
