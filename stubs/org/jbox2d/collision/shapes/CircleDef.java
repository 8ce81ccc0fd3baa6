// Stand-in for JBox2D 2.0's CircleDef (not served): a circle, made as a dyn4j circle.
package org.jbox2d.collision.shapes;

import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;

public class CircleDef extends ShapeDef
{
	public float radius;

	@Override
	public Convex toConvex()
	{
		return Geometry.createCircle(radius);
	}
}
