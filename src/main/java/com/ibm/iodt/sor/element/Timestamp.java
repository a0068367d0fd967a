/*
 * Holds a start value and an end value as longs; the one-argument constructor leaves the end at 0,
 * and both getters return boxed Long values.
 */
package com.ibm.iodt.sor.element;

public class Timestamp {
	protected long hstart;
	protected long hend;
	
	public Timestamp(long start){
		hstart=start;
		hend=0;
	}
	
	public Timestamp(long start,long end){
		this(start);
		hend=end;
	}
	public Long hstart(){
		return hstart;
	}
	public Long hend(){
		return hend;
	}
}
