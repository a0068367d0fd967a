/*
 * Base for model elements, holding a long ID set at construction; a zero ID raises
 * SORRuntimeException.
 */
package com.ibm.iodt.sor.element;

import com.ibm.iodt.sor.utils.SORRuntimeException;

public abstract class Entity {
	public Entity(long id){
		if(id==0)
			throw new SORRuntimeException("ID of entity cannot be zero.");
		this.id = id;
	}
	/**
	 * @return the ID of this entity 
	 */
	public long getID(){
		return id;
	}
	
	protected long id;
}
