// Stand-in for JBox2D 2.0's Vec2 (not served), with the members the sketch calls; the physics
// itself is handed on to dyn4j.
package org.jbox2d.common;

public class Vec2
{
	public float x;
	public float y;

	public Vec2()
	{
	}

	public Vec2(float x_, float y_)
	{
		x = x_;
		y = y_;
	}

	public Vec2 set(Vec2 v)
	{
		x = v.x;
		y = v.y;
		return this;
	}
}
