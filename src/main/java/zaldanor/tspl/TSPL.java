/*
 * Drives a label printer by writing TSPL command text and raw bytes through the write method
 * inherited from Command. Most command methods build one line and pass it to sendcommand, which
 * appends CR LF. The download methods instead send a DOWNLOAD header, then the raw data, then a
 * trailing CR LF, and then call delay. The nested Reader sends query bytes through a TSPL
 * instance, waits, and reads the reply from a separate input stream, turning it into a string.
 */
package zaldanor.tspl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import juno.io.IOUtils;

import zaldanor.Command;
import zaldanor.connection.PrinterSocket;

public class TSPL extends Command
{
  public TSPL( final PrinterSocket socket )
  {
    super( socket );
  }

  /**
   * Sends four lines in a fixed order: SIZE, SPEED, DENSITY, then GAP or BLINE chosen by bline;
   * note that gap takes its arguments as (gap, gapOffset, bline).
   */
  public void setup(
    final float widthMM,
    final float heightMM,
    final int speed,
    final int density,
    final boolean bline,
    final float gap,
    final float gapOffset )
  {
    size( widthMM, heightMM );
    speed( speed );
    density( density );
    gap( gap, gapOffset, bline );
  }

  /**
   * Floats are concatenated with Float.toString, so size(50, 30) sends SIZE 50.0 mm, 30.0 mm.
   */
  public void size( final float widthMM, final float heightMM )
  {
    sendcommand( "SIZE " + widthMM + " mm, " + heightMM + " mm" );
  }

  /**
   * The strings are inserted verbatim with no unit appended, so size("2", "1") sends SIZE 2, 1 and
   * the caller chooses the unit.
   */
  public void size( final String width, final String height )
  {
    sendcommand( "SIZE " + width + ", " + height );
  }

  public void speed( final int ips )
  {
    sendcommand( "SPEED " + ips );
  }

  public void density( final int density )
  {
    sendcommand( "DENSITY " + density );
  }

  /**
   * Both keywords take the same two millimetre values; gap(2, 0, true) sends BLINE 2.0 mm, 0.0 mm.
   */
  public void gap( final float gap, final float offset, final boolean bline )
  {
    if ( bline )
    {
      sendcommand(
        "BLINE " + gap + " mm, "
          + offset + " mm" );
    }
    else
    {
      sendcommand(
        "GAP " + gap + " mm, "
          + offset + " mm" );
    }
  }

  public void gap( final float gap, final float offset )
  {
    gap( gap, offset, false );
  }

  public void setRibbonOn()
  {
    sendcommand( "SET RIBBON ON" );
  }

  public void setRibbonOff()
  {
    sendcommand( "SET RIBBON OFF" );
  }

  public void setRibbonInside()
  {
    sendcommand( "SET RIBBON INSIDE" );
  }

  public void setRibbonOutside()
  {
    sendcommand( "SET RIBBON OUTSIDE" );
  }

  /**
   * The two values are joined by a comma with no space, and no range check is made here.
   */
  public void direction( final int direction, final int mirror )
  {
    sendcommand( "DIRECTION " + direction + "," + mirror );
  }

  public void reference( final int x, final int y )
  {
    sendcommand( "REFERENCE " + x + "," + y );
  }

  public void offset( final float offset )
  {
    sendcommand( "OFFSET " + offset + " mm" );
  }

  public void codepage( final String codepage )
  {
    sendcommand( "CODEPAGE " + codepage );
  }

  /**
   * Only font and content are quoted and escaped; numbers are written in decimal, so text(10, 20,
   * "3", 0, 1, 1, "Hi") sends TEXT 10, 20, "3", 0, 1, 1, "Hi".
   */
  public void text(
    final int x,
    final int y,
    final String font,
    final int rotation,
    final int xmultiplication,
    final int ymultiplication,
    final String content )
  {
    final String p1 = x + ", " + y;
    final String p2 = "\"" + escape( font ) + "\"";
    final String p3 = "" + rotation;
    final String p4 = "" + xmultiplication;
    final String p5 = "" + ymultiplication;
    final String p6 = "\"" + escape( content ) + "\"";
    sendcommand( "TEXT " + p1 + ", " + p2 + ", " + p3 + ", " + p4 + ", " + p5 + ", "
                 + p6 );
  }

  public void bar( final int x, final int y, final int w, final int h )
  {
    sendcommand( "BAR " + x + ", " + y + ", " + w + ", " + h );
  }

  /**
   * Fields after x,y are separated by " ," rather than ", ", so barcode(10, 10, "128", 50, 1, 0,
   * 2, 2, "A") sends BARCODE 10,10 ,"128" ,50 ,1 ,0 ,2 ,2 ,"A".
   */
  public void barcode(
    final int x,
    final int y,
    final String type,
    final int height,
    final int readable,
    final int rotation,
    final int narrow,
    final int wide,
    final String content )
  {
    final String p1 = x + "," + y;
    final String p2 = "\"" + escape( type ) + "\"";
    final String p3 = "" + height;
    final String p4 = "" + readable;
    final String p5 = "" + rotation;
    final String p6 = "" + narrow;
    final String p7 = "" + wide;
    final String p8 = "\"" + escape( content ) + "\"";
    sendcommand( "BARCODE " + p1 + " ," + p2 + " ," + p3 + " ," + p4 + " ," + p5 + " ,"
                 + p6 + " ," + p7 + " ," + p8 );
  }

  /**
   * Only data is quoted and escaped; ecc, mode, model and mask are inserted as given, so they must
   * already be valid command tokens.
   */
  public void qrcode(
    final int x,
    final int y,
    final String ecc,
    final int cellwidth,
    final String mode,
    final int rotation,
    final String model,
    final String mask,
    final String data )
  {
    sendcommand( "QRCODE " + x + ", " + y + ", " + ecc + ", " + cellwidth + ", "
                 + mode + ", " + rotation + ", " + model + ", " + mask + ", \"" + escape(
                   data ) + "\"" );
  }

  public void downloadfile( final String filename, final File file )
  {
    // The header announces file.length() before the contents are written, so the file must keep
    // that size until write(file) has finished.
    write( "DOWNLOAD F,\"" + filename + "\"," + file.length() + "," );
    write( file );
    write( "\r\n" );
    delay( 100L );
  }

  public void downloadfile( final String filename, final byte[] bytes )
  {
    // Same framing as the File form, with the array length as the announced byte count.
    write( "DOWNLOAD F,\"" + filename + "\"," + bytes.length + "," );
    write( bytes );
    write( "\r\n" );
    delay( 100L );
  }

  public void downloadfile( final String filename, final InputStream in )
  {
    try
    {
      // The whole stream is read first, so the announced length is the number of bytes sent.
      final byte[] bytes = IOUtils.readByteArray( in );
      write( "DOWNLOAD F,\"" + filename + "\"," + bytes.length + "," );
      write( bytes );
      write( "\r\n" );
      delay( 100L );
    }
    catch ( final IOException e )
    {
      // A failure while reading the stream happens before the header is written, so no partial
      // DOWNLOAD reaches the printer in that case.
      throwException( e );
    }
    finally
    {
      // The stream is closed on every path, including failure, so callers must not use it
      // afterwards.
      IOUtils.closeQuietly( in );
    }
  }

  public void putbmp( final int x, final int y, final String filename )
  {
    sendcommand( "PUTBMP " + x + ", " + y + ", \"" + filename + "\"" );
  }

  /**
   * Returns this so further calls can be chained after the PRINT line.
   */
  public TSPL print( final int sets, final int copies )
  {
    sendcommand( "PRINT " + sets + ", " + copies );
    return this;
  }

  public void formfeed()
  {
    sendcommand( "FORMFEED" );
  }

  public void nobackfeed()
  {
    sendcommand( "SET TEAR OFF" );
  }

  public void cls()
  {
    sendcommand( "CLS" );
  }

  /**
   * Each double quote becomes \["], so a"b becomes a\["]b and other characters pass through
   * unchanged; a null argument throws NullPointerException.
   */
  public static String escape( final String s )
  {
    return s.replace( "\"", "\\[\"]" );
  }

  /**
   * Every command line ends with CR LF; downloadfile, restart and the Reader queries call write
   * directly instead.
   */
  public void sendcommand( final String s )
  {
    write( s + "\r\n" );
  }

  public void restart()
  {
    // Three raw bytes with no CR LF terminator.
    write( new byte[] { 27, 33, 82 } );
  }

  /**
   * Pairs a TSPL used for sending with the input stream that carries the printer's replies. Each
   * query writes its request through tspl, waits through tspl.delay, then reads what is available;
   * the no-argument forms wait 1000.
   */
  public static class Reader
  {
    final TSPL tspl;

    final InputStream in;

    public Reader( final TSPL tspl, final InputStream in )
    {
      this.tspl = tspl;

      this.in = in;
    }

    public InputStream inputStream()
    {
      return in;
    }

    public String status()
    {
      return status( 1000L );
    }

    public String status( final long millis )
    {
      try
      {
        // Returned when no known reply is recognised.
        final String status = "";
        final byte[] printerstatus = new byte[3];
        printerstatus[0] = 27;
        printerstatus[1] = 33;
        printerstatus[2] = 83;
        final byte[] bytes = new byte[1024];
        tspl.write( printerstatus );
        tspl.delay( millis );
        int i;
        // Each read fills the buffer from index 0, so after the loop the start of bytes holds the
        // last chunk read.
        while ( inputStream().available() > 0 )
        {
          inputStream().read( bytes );
        }
        // A reply is inspected only when bytes[0] is 2 and bytes[5] is 3. The patterns are then
        // tried at offsets 0 to 7, and the first branch that matches wins, so the order of the
        // branches decides the result.
        if ( bytes[0] == 2 && bytes[5] == 3 )
        {
          for ( i = 0; i <= 7; ++i )
            if ( bytes[i] == 2 && bytes[i + 1] == 64
                 && bytes[i + 2] == 64 && bytes[i + 3] == 64
                 && bytes[i + 4] == 64 && bytes[i + 5] == 3 )

              return "Ready";
            else if ( bytes[i] == 2 && bytes[i + 1] == 69
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 96 && bytes[i + 5] == 3
                      || bytes[i] == 2 && bytes[i + 1] == 64
                         && bytes[i + 2] == 64 && bytes[i + 3] == 64
                         && bytes[i + 4] == 96 && bytes[i + 5] == 3 )

              return "Head Open";
            else if ( bytes[i] == 2 && bytes[i + 1] == 69
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 72 && bytes[i + 5] == 3 )

              return "Ribbon Jam";
            else if ( bytes[i] == 2 && bytes[i + 1] == 69
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 68 && bytes[i + 5] == 3 )

              return "Ribbon Empty";
            else if ( bytes[i] == 2 && bytes[i + 1] == 69
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 65 && bytes[i + 5] == 3 )

              return "No Paper";
            else if ( bytes[i] == 2 && bytes[i + 1] == 69
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 66 && bytes[i + 5] == 3 )

              return "Paper Jam";
            else if ( bytes[i] == 2 && bytes[i + 1] == 69
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 65 && bytes[i + 5] == 3 )

              return "Paper Empty";
            else if ( bytes[i] == 2 && bytes[i + 1] == 67
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 64 && bytes[i + 5] == 3 )

              return "Cutting";
            else if ( bytes[i] == 2 && bytes[i + 1] == 75
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 64 && bytes[i + 5] == 3 )

              return "Waiting to Press Print Key";
            else if ( bytes[i] == 2 && bytes[i + 1] == 76
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 64 && bytes[i + 5] == 3 )
              return "Waiting to Take Label";

            else if ( bytes[i] == 2 && bytes[i + 1] == 80
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 64 && bytes[i + 5] == 3 )

              return "Printing Batch";

            else if ( bytes[i] == 2 && bytes[i + 1] == 96
                      && bytes[i + 2] == 64 && bytes[i + 3] == 64
                      && bytes[i + 4] == 64 && bytes[i + 5] == 3
                      || bytes[i] == 2 && bytes[i + 1] == 69
                         && bytes[i + 2] == 64 && bytes[i + 3] == 64
                         && bytes[i + 4] == 64 && bytes[i + 5] == 3 )
              return "Pause";
        }
        return status;
      }
      catch ( final IOException e )
      {
        // Rethrown unchecked with the same message and cause, so callers need no throws clause;
        // the other queries do the same.
        throw new RuntimeException( e.getMessage(), e );
      }
    }

    public String printer_completestatus()
    {
      return printer_completestatus( 1000L );
    }

    public String printer_completestatus( final long millis )
    {
      try
      {
        final byte[] printerstatus = { 27, 33, 83 };
        tspl.write( printerstatus );
        tspl.delay( millis );
        // Waits until the printer answers
        while ( inputStream().available() <= 0 )
        {
        }
        final byte[] bytes = new byte[1024];
        // A single read; when len > 0 the four bytes after the first are decoded with the platform
        // charset, even if fewer arrived, and the fresh buffer supplies zeros for the rest.
        final int len = inputStream().read( bytes );
        if ( len > 0 )
          return new String( bytes, 1, 4 );
        else
          return "-1";
      }
      catch ( final IOException e )
      {
        throw new RuntimeException( e.getMessage(), e );
      }
    }

    public String printername()
    {
      return printername( 1000L );
    }

    public String printername( final long millis )
    {
      try
      {
        final byte[] bytes = new byte[1024];
        final byte[] printerstatus = "~!T".getBytes();
        tspl.write( printerstatus );
        tspl.delay( millis );
        // Reads only while more than five bytes are available, each read overwriting the buffer
        // from the start. The whole 1024-byte buffer is then decoded, so unfilled positions appear
        // as NUL characters in the result.
        while ( inputStream().available() > 5 )
        {
          inputStream().read( bytes );
        }
        return new String( bytes );
      }
      catch ( final IOException e )
      {
        throw new RuntimeException( e.getMessage(), e );
      }
    }

    public String printermemory()
    {
      return printermemory( 1000L );
    }

    public String printermemory( final long millis )
    {
      try
      {
        final byte[] bytes = new byte[1024];
        final byte[] printerstatus = "~!A".getBytes();
        tspl.write( printerstatus );
        tspl.delay( millis );
        // Same pattern as printername, but reading continues only while more than ten bytes are
        // available. If ten or fewer arrived, nothing is read and the returned string is all NUL
        // characters.
        while ( inputStream().available() > 10 )
        {
          inputStream().read( bytes );
        }
        return new String( bytes );
      }
      catch ( final IOException e )
      {
        throw new RuntimeException( e.getMessage(), e );
      }
    }
  }
}
