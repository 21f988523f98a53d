/*
 * Quantizes the image to RGBA.palette in place, scanning rows top to bottom and each row left to
 * right. Each pixel's rounding error is spread to neighbours not yet visited, using a separate
 * RGBA grid, and the same image object is returned.
 */
package zaldanor.image;

/*
 * Floyd-Steinberg implementation.
 */
public final class Dither implements Transform
{
  @Override
  public PixelImage apply( final PixelImage img )
  {
    final int w = img.getWidth();
    final int h = img.getHeight();

    // Working copy indexed [y][x]; neighbours collect error here before their own turn, so the
    // palette colours written to img never feed back into later choices.
    final RGBA[][] rgba = new RGBA[ h ][ w ];

    for ( int y = 0; y < h; ++y )
      for ( int x = 0; x < w; ++x )
        rgba[ y ][ x ] = new RGBA( img.getPixel( x, y ) );

    for ( int y = 0; y < img.getHeight(); ++y )
    {
      for ( int x = 0; x < img.getWidth(); ++x )
      {
        final RGBA oldColor = rgba[ y ][ x ];

        final RGBA newColor =
          RGBA.findClosestPaletteColor( oldColor, RGBA.palette );

        // Puts the newColor to image
        img.setPixel( x, y, newColor.toRGB() );

        final RGBA error = oldColor.sub( newColor );

        // The shares are 7, 3, 5 and 1 sixteenths, which add up to one; a neighbour outside the
        // image is skipped, and its share of the error is dropped.
        if ( x + 1 < w )
          rgba[ y ][ x + 1 ] = rgba[ y ][ x + 1 ].add( error.mul( 7. / 16 ) );

        if ( x - 1 >= 0 && y + 1 < h )
          rgba[ y + 1 ][ x - 1 ] =
            rgba[ y + 1 ][ x - 1 ].add( error.mul( 3. / 16 ) );

        if ( y + 1 < h )
          rgba[ y + 1 ][ x ] = rgba[ y + 1 ][ x ].add( error.mul( 5. / 16 ) );

        if ( x + 1 < w && y + 1 < h )
          rgba[ y + 1 ][ x + 1 ] =
            rgba[ y + 1 ][ x + 1 ].add( error.mul( 1. / 16 ) );
      }
    }

    return img;
  }
}
