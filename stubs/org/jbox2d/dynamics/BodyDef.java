// Stand-in for JBox2D 2.0's BodyDef (not served): what PBox2D.createBody reads to make a dyn4j
// body.
package org.jbox2d.dynamics;

import org.jbox2d.common.Vec2;

public class BodyDef
{
	public Vec2 position = new Vec2();
	public Object userData;
	public boolean fixedRotation;
}
