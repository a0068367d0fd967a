/*
 * Declares version operations: creating a version from a long value, a name, or both, and looking
 * up or deleting one by name, with deleteVersion returning a boolean.
 */
package com.ibm.iodt.sor;

import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;

public interface Versionable {

    Version createVersion(long t) throws SORException;
    Version createVersion(String name) throws SORException, SORConcurrencyException;
    Version createVersion(String name, long t) throws SORException, SORConcurrencyException;
    Version getVersion(String name) throws SORException;
    boolean deleteVersion(String name) throws SORException, SORConcurrencyException;

}
