// Stand-in for JBox2D 2.0's ContactEdge (not served): one body touching another after the last
// step, as dyn4j reports it, linked to the next.
package org.jbox2d.dynamics.contacts;

import org.jbox2d.dynamics.Body;

public class ContactEdge
{
	public Body other;
	public ContactEdge next;

	public ContactEdge(Body other_, ContactEdge next_)
	{
		other = other_;
		next = next_;
	}
}
