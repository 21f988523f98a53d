// Stand-in for zaldanor.image.Transform (outside printer library): an image operation, implemented by the in-repo Dither.
package zaldanor.image;

public interface Transform {
    PixelImage apply(PixelImage img);
}
