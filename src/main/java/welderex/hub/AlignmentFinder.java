/*
 * Finds four corner points of a black region in a binary image, starting from a small square
 * around a given point, which is the image centre by default. detect grows each side outward past
 * the black pixels it meets. It repeats this over all four sides until a pass finds no more black
 * on the borders. It then walks short diagonals in from each corner of the grown box to the first
 * black pixel, and expandCorners shifts each hit by one pixel. A side that reaches the image edge,
 * or a corner with no black hit, ends in NotFoundException.
 */
package welderex.hub;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

public final class AlignmentFinder {

  private static final int DEFAULT_WINDOW = 10;
  private static final int MIN_STEP = 1;

  private final BitMatrix image;
  private final int top;
  private final int left;
  private final int bottom;
  private final int right;
  private final int width;
  private final int height;

  public AlignmentFinder(BitMatrix image) throws NotFoundException {
    this(image, DEFAULT_WINDOW, image.getWidth() / 2, image.getHeight() / 2);
  }

  public AlignmentFinder(BitMatrix image, int window, int x, int y) throws NotFoundException {
    this.image = image;
    this.height = image.getHeight();
    this.width = image.getWidth();

    int offset = window / 2;
    this.left = x - offset;
    this.right = x + offset;
    this.top = y - offset;
    this.bottom = y + offset;

    // The box must lie fully inside the image; for example, the default window 10 on a 200x100
    // image gives x 95..105 and y 45..55, and an edge equal to the width or height is already out
    // of range.
    if (top < 0 || left < 0 || bottom >= height || right >= width) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  /**
   * Returns the four points in reverse argument order, each moved one pixel on both axes. Whether
   * the first argument's x is below half the image width picks the direction set: with width 100
   * and tl.x 30 the first branch runs, turning br (20, 40) into (19, 41).
   */
  private ResultPoint[] expandCorners(ResultPoint tl, ResultPoint tr,
                                     ResultPoint bl, ResultPoint br) {
    float tlx = tl.getX();
    float tly = tl.getY();
    float trx = tr.getX();
    float wy = tr.getY();
    float blx = bl.getX();
    float bly = bl.getY();
    float brx = br.getX();
    float bry = br.getY();
    if (tlx < width / 2.0f) {
      return new ResultPoint[]{
          new ResultPoint(brx - 1, bry + 1),
          new ResultPoint(trx + 1, wy + 1),
          new ResultPoint(blx - 1, bly - 1),
          new ResultPoint(tlx + 1, tly - 1),
      };
    } else {
      return new ResultPoint[]{
          new ResultPoint(brx + 1, bry + 1),
          new ResultPoint(trx + 1, wy - 1),
          new ResultPoint(blx - 1, bly + 1),
          new ResultPoint(tlx - 1, tly - 1),
      };
    }
  }

  /**
   * Returns whether any pixel from x1 to x2 inclusive is black on the fixed line y. When
   * horizontal is false, y names a column and x1..x2 are rows, because get takes the column first.
   */
  private boolean hasBlackAlong(int x1, int x2, int y, boolean horizontal) {
    if (horizontal) {
      for (int x = x1; x <= x2; x++) {
        if (image.get(x, y)) {
          return true;
        }
      }
    } else {
      for (int x = x1; x <= x2; x++) {
        if (image.get(y, x)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Samples round(distance) evenly spaced points from the start toward, but not including, the
   * end, and returns the first black one or null. From (0, 8) to (2, 10) the distance 2.83 gives 3
   * samples: (0, 8), (1, 9), (1, 9). A zero distance gives no samples and null.
   */
  private ResultPoint findBlackPoint(float x1, float y1, float x2, float y2) {
    int steps = MathUtils.round(MathUtils.distance(x1, y1, x2, y2));
    float dx = x2 - x1;
    float dy = y2 - y1;
    float kx = dx / steps;
    float ky = dy / steps;
    for (int i = 0; i < steps; i++) {
      int x = MathUtils.round(x1 + kx * i);
      int y = MathUtils.round(y1 + ky * i);
      if (image.get(x, y)) {
        return new ResultPoint(x, y);
      }
    }
    return null;
  }

  public ResultPoint[] detect() throws NotFoundException {
    int left = this.left;
    int right = this.right;
    int top = this.top;
    int bot = this.bottom;

    boolean invalidBound = false;
    boolean foundOnBorder = true;
    boolean atLeastOneFound = false;
    boolean rightFound = false;
    boolean botFound = false;
    boolean leftFound = false;
    boolean topFound = false;

    // Push every side outward until it no longer touches a black pixel.
    while (foundOnBorder) {
      foundOnBorder = false;

      boolean foundPoint = true;
      // Each side first moves outward over clear lines until its line meets black, then keeps
      // moving while the line is still black, stopping on the first clear line after black. A side
      // that reaches the image edge instead makes detection fail below.
      while ((foundPoint || !rightFound) && right < width) {
        foundPoint = hasBlackAlong(top, bot, right, false);
        if (foundPoint) {
          right++;
          rightFound = true;
          foundOnBorder = true;
        } else if (!rightFound) {
          right++;
        }
      }

      if (right >= width) {
        invalidBound = true;
        break;
      }

      foundPoint = true;
      while ((foundPoint || !botFound) && bot < height) {
        foundPoint = hasBlackAlong(left, right, bot, true);
        if (foundPoint) {
          bot++;
          botFound = true;
          foundOnBorder = true;
        } else if (!botFound) {
          bot++;
        }
      }

      if (bot >= height) {
        invalidBound = true;
        break;
      }

      foundPoint = true;
      while ((foundPoint || !leftFound) && left >= 0) {
        foundPoint = hasBlackAlong(top, bot, left, false);
        if (foundPoint) {
          left--;
          leftFound = true;
          foundOnBorder = true;
        } else if (!leftFound) {
          left--;
        }
      }

      if (left < 0) {
        invalidBound = true;
        break;
      }

      foundPoint = true;
      while ((foundPoint || !topFound) && top >= 0) {
        foundPoint = hasBlackAlong(left, right, top, true);
        if (foundPoint) {
          top--;
          topFound = true;
          foundOnBorder = true;
        } else if (!topFound) {
          top--;
        }
      }

      if (top < 0) {
        invalidBound = true;
        break;
      }

      // The loop repeats after any pass that moved a side for black, because growing one side
      // lengthens the lines the other sides test, which may then reach new black.
      if (foundOnBorder) {
        atLeastOneFound = true;
      }
    }

    if (!invalidBound && atLeastOneFound) {
      int maxSize = right - left;

      ResultPoint bottomRight = null;
      // Diagonals grow by one per try from the (left, bot) corner, joining (left, bot - i) to
      // (left + i, bot). The next three loops do the same at (left, top), (right, top) and (right,
      // bot), all bounded by the box width alone.
      for (int i = MIN_STEP; bottomRight == null && i < maxSize; i++) {
        bottomRight = findBlackPoint(left, bot - i, left + i, bot);
      }
      if (bottomRight == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint bottomLeft = null;
      for (int i = MIN_STEP; bottomLeft == null && i < maxSize; i++) {
        bottomLeft = findBlackPoint(left, top + i, left + i, top);
      }
      if (bottomLeft == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint topRight = null;
      for (int i = MIN_STEP; topRight == null && i < maxSize; i++) {
        topRight = findBlackPoint(right, top + i, right - i, top);
      }
      if (topRight == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint topLeft = null;
      for (int i = MIN_STEP; topLeft == null && i < maxSize; i++) {
        topLeft = findBlackPoint(right, bot - i, right - i, bot);
      }
      if (topLeft == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      // The hits go to expandCorners in this order: (right, bot), (left, bot), (right, top),
      // (left, top).
      return expandCorners(topLeft, bottomRight, topRight, bottomLeft);
    } else {
      throw NotFoundException.getNotFoundInstance();
    }
  }

}
