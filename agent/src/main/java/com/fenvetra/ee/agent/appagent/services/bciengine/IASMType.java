/*
 * Generic view of a type descriptor exposing its sort, dimensions, names, descriptor, size and
 * opcode adjustment, with getDelegate returning the wrapped object.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface IASMType<T>
{
    T getDelegate();

    int getSort();

    int getDimensions();

    String getClassName();

    String getInternalName();

    String getDescriptor();

    int getSize();

    int getOpcode(int opcode);

    boolean equals(Object o);

    int hashCode();

    String toString();
}
