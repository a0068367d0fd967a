package com.ibm.iodt.sor.query;

public class ParserUtils
{
	/**
	 * Converts the first four hexadecimal digits of a String (the body of a UCHAR escape) into the
	 * corresponding character.
	 */
	public static char uCharToChar(String uChar)
	{
	  int num = 0;
	  for (int i=0; i<4; i++)
	  {
	    int d = Character.digit(uChar.charAt(i), 16);
	    if (d == -1) throw new NumberFormatException("Invalid UCHAR encounted: "+uChar);
	    num = (num << 4) + d;
	  }
	    
	  return (char)num;
	}
}
