package com.PelneBex.GMAO;

import java.awt.Point;
import java.util.Vector;

// Bresenham's line algorithm: the pixels making up a straight line.
public class Bresenham {

	// Every integer point of the line from (x1,y1) to (x2,y2), both ends
	// included, in order from (x1,y1).  Works in all eight octants; each
	// point is a step of at most one pixel in x and in y from the one before.
	public static Point[] lineBresenham(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x2 - x1);
		int dy = Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1;
		int sy = y1 < y2 ? 1 : -1;
		int err = dx - dy;
		int x = x1;
		int y = y1;

		Vector<Point> points = new Vector<Point>(Math.max(dx, dy) + 1);
		while (true) {
			points.add(new Point(x, y));
			if (x == x2 && y == y2)
				break;
			int e2 = 2 * err;
			if (e2 > -dy) {
				err -= dy;
				x += sx;
			}
			if (e2 < dx) {
				err += dx;
				y += sy;
			}
		}
		return points.toArray(new Point[points.size()]);
	}
}
