/*
 * Static text and device helpers for an lcdui screen layer. wrapText breaks a char array into
 * lines that fit pixel widths, measuring tokens from wordLength with a Font, and truncate cuts one
 * string to a width with a suffix. The other methods stand alone: a blank check, two distance
 * formulas, probes for optional location and Bluetooth APIs by class loading, an hour adjustment
 * and URL encoding. The only shared state is maxLines, which each wrapText call overwrites.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;

public final class TextUtils {
	/**
	 * Returns true for null, for the empty string and for strings made only of spaces, tabs, line
	 * feeds and carriage returns; any other character gives false.
	 */
	public static boolean isBlank( String strg ) {
		if (strg == null)
			return true;
		char[] chrs = strg.toCharArray();
		for (int i = 0; i < chrs.length; i++) {
			if ((chrs[i] != ' ') && (chrs[i] != '\t') && (chrs[i] != '\n') && (chrs[i] != '\r')) {
				return false;
            }
		}
		return true;
	}

    private static int maxLines = 100;

    /* ------------------------------ TEXT ------------------------------------ */

    public static char[][] wrapText( char[] chars, Font font, int lineWidth, int maxLines_ ) {
        return wrapText( chars, font, lineWidth, lineWidth, maxLines_ );
    }

    /**
     * Consumes tokens from wordLength: one space, a run up to the next space or line feed, or a
     * line feed. Each line is built in a 100-char buffer and a token is added only while the count
     * stays below 100, so a line holds at most 99 characters. Spaces are tokens too, so lines may
     * begin or end with one; only the first line uses firstLineWidth.
     */
    public static char[][] wrapText( char[] chars, Font   font,
                                     int    firstLineWidth,
                                     int    restLinesWidth,
                                     int    maxLines_ ) {
        maxLines = maxLines_;
        int inpLen = chars.length;
        int inpPos = 0;
        int outLen = 0;
        char[][] outLines;
        char[] outBuf = new char[100];
        int lineWidth = 0;
        int lineIdx = 0;
        int lineLen;
        for( inpPos =  0, outLen = 0, lineWidth = 0, lineIdx = 0, outLines = new char[maxLines][];
             inpPos < inpLen && lineIdx < maxLines; ) {
            // Detect the allowed line  ----------------------------------------------------------
            int allowedWidth = ( lineIdx == 0) ? firstLineWidth : restLinesWidth;
            // Detect word size ------------------------------------------------------------------
            lineLen =  wordLength( chars, inpPos, null, 0 );
            // A line feed closes the current line; an empty line is stored as one space so the row
            // still has a character.
            if ( lineLen == -1 ) {// paragraph detected
                if ( outLen != 0 ) {
                    outLines[lineIdx] = new char[ outLen ];
                    for ( int i=0; i<outLen; i++ ) outLines[lineIdx][i] = outBuf[i];
                } else {
                    outLines[lineIdx] = new char[1];
                    outLines[lineIdx][0] = ' ';
                }
                lineWidth = 0;
                lineIdx++;
                outLen = 0;
                inpPos++;
                outBuf = new char[100];
                continue;
            }
            int wordWidth = font.charsWidth( chars, inpPos, lineLen );
            if ( lineWidth + wordWidth <= allowedWidth && outLen+lineLen < 100 ) {
                for ( int i=0; i<lineLen; i++ ) outBuf[ outLen+i ] = chars[inpPos+i];
                lineWidth+=wordWidth;
                outLen   +=lineLen;
                inpPos   +=lineLen;
            } else if ( wordWidth > allowedWidth ) {
                lineLen =  wordLength( chars, inpPos, font, allowedWidth-lineWidth );
                for ( int i=0; i<lineLen; i++ ) outBuf[ outLen+i ] = chars[inpPos+i];
                outLen+=lineLen;
                // Store line
                outLines[lineIdx] = new char[ outLen ];
                for ( int i=0; i<outLen; i++ ) outLines[lineIdx][i] = outBuf[i];
                lineWidth = 0;
                lineIdx++;
                outLen = 0;
                inpPos+=lineLen;
                outBuf = new char[100];
            } else {
                // Store line
                outLines[lineIdx] = new char[ outLen ];
                for ( int i=0; i<outLen; i++ ) outLines[lineIdx][i] = outBuf[i];
                lineIdx++;
                outLen = 0;
                outBuf = new char[100];
                lineWidth = 0;
                for ( int i=0; i<lineLen; i++ ) outBuf[ outLen+i ] = chars[inpPos+i];
                lineWidth+=wordWidth;
                outLen   +=lineLen;
                inpPos   +=lineLen;
            }
        }
        // A partial line is kept if a row is free. When all maxLines rows were used, the last
        // row's final three characters become dots if it is longer than three.
        if (lineIdx < maxLines) {
            if ( outLen != 0 ) {
                outLines[lineIdx] = new char[ outLen ];
                for ( int i=0; i<outLen; i++ ) outLines[lineIdx][i] = outBuf[i];
            } else {
                outLines[lineIdx] = new char[1];
                outLines[lineIdx][0] = ' ';
            }
            lineIdx++;
        } else if ( outLines[lineIdx-1].length > 3 ) {
            outLines[lineIdx-1][ outLines[lineIdx-1].length - 1 ] = '.';
            outLines[lineIdx-1][ outLines[lineIdx-1].length - 2 ] = '.';
            outLines[lineIdx-1][ outLines[lineIdx-1].length - 3 ] = '.';
        }

        // Trims the array to the rows filled. Empty input skips the loop and returns one row
        // holding a space.
        if (lineIdx < outLines.length) {
            char[][] outLines2 = new char[lineIdx][];
            for ( int i=0; i<lineIdx; i++ )
                outLines2[i] = outLines[i];
            outLines = outLines2;
        }

        return outLines;
    }

    /**
     * Without a font, returns the length of the word starting at idx0
     * (1 for a space, -1 for a line break). With a font, returns how many
     * characters from idx0 fit within the given width.
     */
    private static int wordLength( char[] chars, int idx0 , Font font, int lineRemainder_ ) {
        int len = chars.length;
        if (chars[idx0] == ' ') return 1;
        if (chars[idx0] == '\n') return -1;
        if (font == null) {
            for (int i = idx0; i< len; i++) {
                if ( (chars[i]  == ' ') ||
                     (chars[i]  == '\n'))
                  return i-idx0;
            }
            return len - idx0;
        } else {
            int lineRemainder = 0;
            int i = idx0;
            // Adds character widths until the sum exceeds the remainder, then steps back one.
            // Example: 6 px characters with 20 px left sum 6, 12, 18, 24, stopping at i = 4 and
            // returning 3 characters of 18 px.
            while ( lineRemainder <= lineRemainder_ ) {
                lineRemainder+=font.charWidth( chars[i] );
                if ( ++i >= len ) break;
            }
            return i-idx0-1;
        }
    }

    /**
     * Returns strg as is when it fits; otherwise adds the suffix width and drops characters from
     * the end until both fit. Example: ten 6 px characters (60) in 40 px with an 18 px suffix fall
     * from 78 to 36 after seven removals, leaving three characters plus the suffix.
     */
    public static String truncate( String strg, Font font, int lineWidth, String suffix ) {
        int strgWidth = font.stringWidth( strg );
        if ( strgWidth > lineWidth ) {
            strgWidth += font.stringWidth( suffix );
            char[] chars = strg.toCharArray();
            int idxStart = chars.length;
            while( strgWidth > lineWidth ) {
                idxStart--;
                strgWidth -= font.charWidth( chars[idxStart] );
            }
            return new String( new String( chars, 0, idxStart )+suffix );
        }
        return strg;
    }

    /**
     * Calcula geométricamente la distancia entre los puntos (px1, py1) y (px2, py2).
     */
    public static double distancia( double px1, double py1, double px2, double py2 ) {
      return Math.sqrt( Math.abs( px1 - px2 ) * Math.abs( px1 - px2 ) +
                        Math.abs( py1 - py2 ) * Math.abs( py1 - py2 ) );
    }

    /**
     * Calcula geométricamente la distancia.
     */
    public static int integerDistancia( int px1, int py1, int px2, int py2 ) {
        int distancia = Math.abs( px1 - px2 ) * Math.abs( px1 - px2 ) +
                        Math.abs( py1 - py2 ) * Math.abs( py1 - py2 );
        // Counts perfect squares up to the squared distance, giving its integer square root, since
        // d steps 1, 4, 9, 16 by adding the next odd number. Example: (0,0) to (3,4) gives 25,
        // stopping at d 36 with i 5; a squared distance of 24 gives 4.
        int i = 0;
        for (int d=1; d <= distancia; d+= i*2 + 1) {
            i++;
        }
        return i;
    }

    /**
     * Tests if current device supports GPS.
     * @return true if the device seems to support GPS, false otherwise.
     */
    public static boolean soportaGPS() {
        // Class.forName throws ClassNotFoundException, caught as Exception, if any location class
        // is absent, so true means all six loaded.
        try {
            System.err.println( "Util.soportaGPS:1" );
            java.lang.Class.forName("javax.microedition.location.LocationException");
            System.err.println( "Util.soportaGPS:1" );
            java.lang.Class.forName("javax.microedition.location.LocationProvider");
            System.err.println( "Util.soportaGPS:1" );
            java.lang.Class.forName("javax.microedition.location.Location");
            System.err.println( "Util.soportaGPS:1" );
            java.lang.Class.forName("javax.microedition.location.Coordinates");
            System.err.println( "Util.soportaGPS:1" );
            java.lang.Class.forName("javax.microedition.location.LocationListener");
            System.err.println( "Util.soportaGPS:1" );
            java.lang.Class.forName("javax.microedition.location.Criteria");
            System.err.println( "Util.soportaGPS: return true" );
            return true;
        } catch (Exception e) {
            System.err.println( "Util.soportaGPS:return false" );
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tests if current device supports Bluetooth.
     * @return true if the device seems to support Bluetooth, false otherwise.
     */
    public static boolean soportaBluetooth() {
        // Same probe for Bluetooth: true only if all seven classes load.
        try {
            java.lang.Class.forName("javax.bluetooth.DeviceClass");
            java.lang.Class.forName("javax.bluetooth.DiscoveryAgent");
            java.lang.Class.forName("javax.bluetooth.DiscoveryListener");
            java.lang.Class.forName("javax.bluetooth.LocalDevice");
            java.lang.Class.forName("javax.bluetooth.RemoteDevice");
            java.lang.Class.forName("javax.bluetooth.ServiceRecord");
            java.lang.Class.forName("javax.bluetooth.UUID");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

	/**
	 * Gets GMT hour with offset for daylight savings.
	 * @return hour of day with the offset applied
	 */
	public static int getHourWithOffset() {
        // Reads the date in GMT. For three listed years it adds two hours from a late-March day
        // until a late-October day and one hour otherwise, with per-year day limits; any other
        // year returns the hour in the device's default time zone.
        Calendar c    = Calendar.getInstance( TimeZone.getTimeZone("GMT") );
        int      year  = c.get( Calendar.YEAR );
        int      month = c.get( Calendar.MONTH );
        int      day   = c.get( Calendar.DATE );
        int      hour  = c.get( Calendar.HOUR_OF_DAY );
        if (year == 2010) {
            if (     (month>=Calendar.MARCH)  && (month != Calendar.MARCH  || day >= 28)
                  && (month<=Calendar.OCTOBER )  && (month != Calendar.OCTOBER   || day < 31) )
            {
                hour+=2;
            } else {
                ++hour;
            }
        } else if (year == 2011) {
            if (     (month>=Calendar.MARCH)  && (month != Calendar.MARCH  || day >= 27)
                  && (month<=Calendar.OCTOBER )  && (month != Calendar.OCTOBER   || day < 30) )
            {
                hour+=2;
            } else {
                ++hour;
            }
        } else if (year == 2012) {
            if (     (month>=Calendar.MARCH)  && (month != Calendar.MARCH  || day >= 25)
                  && (month<=Calendar.OCTOBER )  && (month != Calendar.OCTOBER   || day < 28) )
            {
                hour+=2;
            } else {
                ++hour;
            }
        } else {
            hour = Calendar.getInstance().get( Calendar.HOUR_OF_DAY );
        }
        return hour;
	}

	/**
	 * Writes % and lowercase hex, padding values below 16, so 10 becomes %0a.
	 */
	private static void appendHexEscape(int value, StringBuffer buffer) {
		buffer.append('%');
		if (value < 16) {
			buffer.append('0');
        }
		buffer.append(Integer.toHexString(value));
	}

    /**
     * Escapes a string per rfc2396
     * @param strg string to be encoded
     * @return encoded string
     */
    public static String urlEncode(String strg) {
		// writeUTF writes a two-byte length then modified UTF-8, and throws an IOException past
		// 65535 bytes, which returns null here.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		final StringBuffer encodedStrg = new StringBuffer();
		try {
			dos.writeUTF(strg);
		} catch (IOException e) {
			return null;
        }
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		// Skips the two length bytes so only character bytes are encoded.
		bais.read();
		bais.read();
        int val;
		while ((val = bais.read()) >= 0) {
			if (   (val >= 'a' && val <= 'z') || (val >= 'A' && val <= 'Z')
				|| (val >= '0' && val <= '9') || (val == '.') || (val == '-')
				|| (val == '*') || (val == '_'))
			{
				encodedStrg.append((char) val);
			} else if (val == ' ') {
				encodedStrg.append('+');
			} else if (val < (1 << 7)) {
				appendHexEscape(val, encodedStrg);
			} else if (val < 0xE0) {
				appendHexEscape(val, encodedStrg);
				appendHexEscape(bais.read(), encodedStrg);
			} else if (val < 0xF0) {
				appendHexEscape(val, encodedStrg);
				appendHexEscape(bais.read(), encodedStrg);
				appendHexEscape(bais.read(), encodedStrg);
			}
		}
        return encodedStrg.toString();
	}

}
