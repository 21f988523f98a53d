// Stand-in for zaldanor.image.PixelImage (outside printer library): pixels read and written as packed ARGB ints.
package zaldanor.image;

public interface PixelImage {
    int getWidth();

    int getHeight();

    int getPixel(int x, int y);

    void setPixel(int x, int y, int argb);
}
