// Stand-in for PBox2D, Processing's wrapper of JBox2D 2.0 (neither is served), with the members
// the sketch calls. It hands the physics on to a dyn4j world.
package pbox2d;

import org.dyn4j.world.World;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;

import processing.core.PApplet;

public class PBox2D
{
	/** Pixels per world unit. World y points up, pixel y down. */
	static final float SCALE = 10;

	World<org.dyn4j.dynamics.Body> world;

	public PBox2D(PApplet parent)
	{
	}

	public void createWorld()
	{
		world = new World<org.dyn4j.dynamics.Body>();
	}

	public void setGravity(float x, float y)
	{
		world.setGravity(x, y);
	}

	/** One step of 1/60 s, dyn4j's default step. */
	public void step()
	{
		world.step(1);
	}

	public Vec2 coordPixelsToWorld(Vec2 pixel)
	{
		return new Vec2(pixel.x / SCALE, -pixel.y / SCALE);
	}

	public Vec2 getBodyPixelCoord(Body b)
	{
		return new Vec2((float) b.body.getTransform().getTranslationX() * SCALE, (float) -b.body.getTransform().getTranslationY() * SCALE);
	}

	public float scalarPixelsToWorld(float pixels)
	{
		return pixels / SCALE;
	}

	public Body createBody(BodyDef def)
	{
		return new Body(def, world);
	}

	public void destroyBody(Body b)
	{
		world.removeBody(b.body);
	}
}
