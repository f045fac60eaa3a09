/*
 * Keyed lifecycle callbacks for pooled objects, covering make, activate, passivate, validate and
 * destroy, each given the key of the object.
 */
package fr.pririria.purplenetwork.purplepunish.libs.commonspool2;

import org.apache.commons.pool2.PooledObject;

public interface KeyedPooledObjectFactory<K, V> {
    void activateObject(K key, PooledObject<V> pooledObject) throws Exception;

    void destroyObject(K key, PooledObject<V> pooledObject) throws Exception;

    /**
     * Ignores the destroy mode and delegates to the two-argument form, so implementers only need
     * to write that one.
     */
    default void destroyObject(K key, PooledObject<V> pooledObject, DestroyMode destroyMode) throws Exception {
        destroyObject(key, pooledObject);
    }

    PooledObject<V> makeObject(K key) throws Exception;

    void passivateObject(K key, PooledObject<V> pooledObject) throws Exception;

    boolean validateObject(K key, PooledObject<V> pooledObject);
}
