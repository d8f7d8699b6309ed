// Stand-in for the card detector library (cvlib), which no registry here serves.
package cvlib.base;

/**
 * A rectangle in a frame's pixels.
 */
public class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
