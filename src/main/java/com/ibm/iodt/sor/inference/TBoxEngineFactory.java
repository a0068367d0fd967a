package com.ibm.iodt.sor.inference;

/**
 * <p> This is the factory to create the TBoxEngine
 */

public final class TBoxEngineFactory {
	
	/**
	 * Returns whatever getInstance supplies; despite the name, no constructor is called here.
	 */
	public static TBoxEngineImpl newDefaultEngine(){
		return TBoxEngineImpl.getInstance();
	}
	
	public static PelletEngineImpl newPelletEngine(){
		return PelletEngineImpl.getInstance();
	}

}
