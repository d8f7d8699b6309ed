// Stand-in for the card detector library (cvlib), which no registry here serves.
package cvlib.base;

/**
 * A region the detector looks at.
 */
public class Area {

    private final Rect rect;

    public Area(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }
}
