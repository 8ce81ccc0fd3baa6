// Stand-in for JBox2D 2.0's PolygonDef (not served): a box, made as a dyn4j rectangle.
package org.jbox2d.collision.shapes;

import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;

public class PolygonDef extends ShapeDef
{
	float halfWidth;
	float halfHeight;

	public void setAsBox(float hx, float hy)
	{
		halfWidth = hx;
		halfHeight = hy;
	}

	@Override
	public Convex toConvex()
	{
		return Geometry.createRectangle(halfWidth * 2, halfHeight * 2);
	}
}
