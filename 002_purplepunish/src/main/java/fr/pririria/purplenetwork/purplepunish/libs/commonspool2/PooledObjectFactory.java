/*
 * Unkeyed lifecycle callbacks for pooled objects, matching the keyed factory without the key
 * argument.
 */
package fr.pririria.purplenetwork.purplepunish.libs.commonspool2;

import org.apache.commons.pool2.PooledObject;

public interface PooledObjectFactory<T> {
    void activateObject(PooledObject<T> pooledObject) throws Exception;

    void destroyObject(PooledObject<T> pooledObject) throws Exception;

    /**
     * Drops the destroy mode and calls the two-argument destroyObject.
     */
    default void destroyObject(PooledObject<T> pooledObject, DestroyMode destroyMode) throws Exception {
        destroyObject(pooledObject);
    }

    PooledObject<T> makeObject() throws Exception;

    void passivateObject(PooledObject<T> pooledObject) throws Exception;

    boolean validateObject(PooledObject<T> pooledObject);
}
