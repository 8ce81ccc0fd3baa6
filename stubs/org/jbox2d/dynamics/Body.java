// Stand-in for JBox2D 2.0's Body (not served), with the members the sketch calls. Each one wraps a
// dyn4j body in the world of the PBox2D that made it, and dyn4j does the physics.
package org.jbox2d.dynamics;

import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.world.World;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.ContactEdge;

public class Body
{
	public final org.dyn4j.dynamics.Body body = new org.dyn4j.dynamics.Body();
	World<org.dyn4j.dynamics.Body> world;
	boolean fixedRotation;
	Object userData;

	public Body(BodyDef def, World<org.dyn4j.dynamics.Body> world_)
	{
		world = world_;
		fixedRotation = def.fixedRotation;
		userData = def.userData;
		body.translate(def.position.x, def.position.y);
		// dyn4j's body points back here, so that contacts can be handed out as these bodies
		body.setUserData(this);
		world.addBody(body);
	}

	/** Adds a fixture. The body stays static until setMassFromShapes. */
	public void createShape(ShapeDef def)
	{
		BodyFixture fixture = body.addFixture(def.toConvex(), def.density, def.friction, def.restitution);
		fixture.setSensor(def.isSensor);
		fixture.setFilter(new CategoryFilter(def.filter.categoryBits, def.filter.maskBits));
		body.setMass(MassType.INFINITE);
	}

	public void setMassFromShapes()
	{
		body.setMass(fixedRotation ? MassType.FIXED_ANGULAR_VELOCITY : MassType.NORMAL);
	}

	public void setXForm(Vec2 position, float angle)
	{
		body.getTransform().setTranslation(position.x, position.y);
		body.getTransform().setRotation(angle);
	}

	public Vec2 getLinearVelocity()
	{
		Vector2 v = body.getLinearVelocity();
		return new Vec2((float) v.x, (float) v.y);
	}

	public void setLinearVelocity(Vec2 v)
	{
		body.setLinearVelocity(v.x, v.y);
	}

	public void setAngularVelocity(float w)
	{
		body.setAngularVelocity(w);
	}

	public void setLinearDamping(float d)
	{
		body.setLinearDamping(d);
	}

	public void setAngularDamping(float d)
	{
		body.setAngularDamping(d);
	}

	public void allowSleeping(boolean flag)
	{
		body.setAtRestDetectionEnabled(flag);
	}

	public float getAngle()
	{
		return (float) body.getTransform().getRotationAngle();
	}

	public Object getUserData()
	{
		return userData;
	}

	/** The bodies this one touched in the last step, sensor contacts included; null for none. */
	public ContactEdge getContactList()
	{
		ContactEdge first = null;
		for(org.dyn4j.dynamics.Body other : world.getInContactBodies(body, true))
			first = new ContactEdge((Body) other.getUserData(), first);
		return first;
	}
}
