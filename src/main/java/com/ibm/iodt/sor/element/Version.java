/*
 * Records a named version at a timestamp, together with one property name and its value. Identity
 * depends only on the name and the timestamp, so two versions that differ only in property or
 * value are equal and hash alike.
 */
package com.ibm.iodt.sor.element;

public class Version {
	protected String name;
	protected long timestamp;
	protected String property;
	protected String propertyValue;
	
	public Version(String n, long tstamp, String prop, String propval) {
		name=n;
		timestamp=tstamp;
		property=prop;
		propertyValue=propval;
	}
	
	public String getName() {
		return name;
	}
	
	public String getProperty() {
		return property;
	}
	
	public String getPropertyValue() {
		return propertyValue;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj==null || !(obj instanceof Version))
			return false;
		Version v = (Version)obj;
		// A null name on this object does not throw here, but a null name on the argument does,
		// because equals is called on v.name.
		return (v.name.equals(name) && v.timestamp==timestamp);
	}
	
	@Override
	public int hashCode() {
		// Mixes the name's hash with the timestamp folded from 64 to 32 bits by XOR of its high
		// and low halves; a null name counts as 0.
		return 31 * (name==null ? 0 : name.hashCode()) + (int)(timestamp ^ (timestamp>>>32));
	}
}
