// Stand-in for the card detector library (cvlib), which no registry here serves.
package cvlib.zcard;

import cvlib.base.Area;
import cvlib.base.Rect;

/**
 * Finds a passport page in NV21 preview frames: its edges against the card-shaped region the
 * screen shows, and its machine readable zone in the region's lower band.
 */
public class ZPassport {

    private int width;
    private int height;
    private Area considerArea = new Area(new Rect(0, 0, 0, 0));
    private Area mrzArea = new Area(new Rect(0, 0, 0, 0));
    private Rect card;
    private boolean leftEdgeFound;
    private boolean rightEdgeFound;
    private boolean topEdgeFound;
    private boolean bottomEdgeFound;
    private boolean mrzFound;
    private int cropWidth;
    private int cropHeight;

    /**
     * The consider area is the centred region of the given height to width ratio, and the MRZ
     * area its lower quarter. The rotation is that of the screen; frames are read as they come.
     */
    public void configure(int width, int height, double ratio, int rotation) {
        this.width = width;
        this.height = height;
        int areaWidth = width * 4 / 5;
        int areaHeight = (int) (areaWidth * ratio);
        if (areaHeight > height * 9 / 10) {
            areaHeight = height * 9 / 10;
            areaWidth = (int) (areaHeight / ratio);
        }
        Rect consider = new Rect((width - areaWidth) / 2, (height - areaHeight) / 2, areaWidth, areaHeight);
        considerArea = new Area(consider);
        mrzArea = new Area(new Rect(consider.x, consider.y + areaHeight * 3 / 4, areaWidth, areaHeight / 4));
    }

    public Area getConsiderArea() {
        return considerArea;
    }

    public Area getMrzArea() {
        return mrzArea;
    }

    /**
     * Returns true when a page was found in the frame's luminance plane.
     */
    public boolean detect(byte[] frame) {
        reset();
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = frame[i] & 0xff;
        }
        CardFinder finder = new CardFinder(luma, width, height);
        card = finder.card;
        if (card == null)
            return false;

        Rect consider = considerArea.getRect();
        int toleranceX = consider.width / 10;
        int toleranceY = consider.height / 10;
        leftEdgeFound = Math.abs(card.x - consider.x) <= toleranceX;
        rightEdgeFound = Math.abs(card.x + card.width - consider.x - consider.width) <= toleranceX;
        topEdgeFound = Math.abs(card.y - consider.y) <= toleranceY;
        bottomEdgeFound = Math.abs(card.y + card.height - consider.y - consider.height) <= toleranceY;
        mrzFound = holdsText(luma, finder.threshold);
        return true;
    }

    /**
     * Text-like marks: between 5% and 60% of the pixels where the MRZ band and the page overlap
     * are dark.
     */
    private boolean holdsText(int[] luma, int threshold) {
        Rect mrz = mrzArea.getRect();
        int left = Math.max(mrz.x, card.x);
        int right = Math.min(mrz.x + mrz.width, card.x + card.width);
        int top = Math.max(mrz.y, card.y);
        int bottom = Math.min(mrz.y + mrz.height, card.y + card.height);
        if (left >= right || top >= bottom)
            return false;
        int dark = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (luma[y * width + x] <= threshold)
                    dark++;
            }
        }
        int all = (right - left) * (bottom - top);
        return dark * 20 >= all && dark * 5 <= all * 3;
    }

    public boolean isLeftEdgeFound() {
        return leftEdgeFound;
    }

    public boolean isRightEdgeFound() {
        return rightEdgeFound;
    }

    public boolean isTopEdgeFound() {
        return topEdgeFound;
    }

    public boolean isBottomEdgeFound() {
        return bottomEdgeFound;
    }

    public boolean isMrzFound() {
        return mrzFound;
    }

    /**
     * The page found last, in ARGB pixels scaled to the given width, or null when none was found.
     */
    public int[] cropImage(byte[] frame, int toWidth) {
        if (card == null)
            return null;
        int[] argb = new int[width * height];
        for (int y = card.y; y < card.y + card.height; y++) {
            for (int x = card.x; x < card.x + card.width; x++) {
                argb[y * width + x] = nv21ToArgb(frame, x, y);
            }
        }
        cropWidth = toWidth;
        cropHeight = Math.max(1, Math.round((float) card.height * toWidth / card.width));
        return CardFinder.scale(argb, width, card, cropWidth, cropHeight);
    }

    private int nv21ToArgb(byte[] frame, int x, int y) {
        int luma = frame[y * width + x] & 0xff;
        int chroma = width * height + (y / 2) * width + (x / 2) * 2;
        int v = (frame[chroma] & 0xff) - 128;
        int u = (frame[chroma + 1] & 0xff) - 128;
        int red = clamp(luma + 1.402f * v);
        int green = clamp(luma - 0.344f * u - 0.714f * v);
        int blue = clamp(luma + 1.772f * u);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** Width of the last crop. */
    public int i() {
        return cropWidth;
    }

    /** Height of the last crop. */
    public int j() {
        return cropHeight;
    }

    /** Clears the last result. */
    public void reset() {
        card = null;
        leftEdgeFound = false;
        rightEdgeFound = false;
        topEdgeFound = false;
        bottomEdgeFound = false;
        mrzFound = false;
    }
}
