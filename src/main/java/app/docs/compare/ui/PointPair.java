/*
 * Mutable holder for the start and end point of one line segment.
 */
package app.docs.compare.ui;

import org.eclipse.swt.graphics.Point;

class PointPair {
   public PointPair(Point startPoint, Point endPoint) {
      this.startPoint = startPoint;
      this.endPoint = endPoint;
   }

   Point startPoint;
   Point endPoint;
}
