// Stand-in for JBox2D 2.0's ShapeDef (not served): the fixture settings shared by PolygonDef and
// CircleDef, which Body.createShape hands on to a dyn4j fixture.
package org.jbox2d.collision.shapes;

import org.dyn4j.geometry.Convex;

public abstract class ShapeDef
{
	public float density;
	public float friction;
	public float restitution;
	public boolean isSensor;
	public Filter filter = new Filter();

	/** Two fixtures collide only where each one's category meets the other's mask. */
	public static class Filter
	{
		public int categoryBits = 1;
		public int maskBits = 0xFFFF;
	}

	/** The dyn4j shape, in world units, centred on the body. */
	public abstract Convex toConvex();
}
