/*
 * A single method that receives one pooled object of type T.
 */
package fr.pririria.purplenetwork.purplepunish.libs.commonspool2;

public interface UsageTracking<T> {
    void use(T pooledObject);
}
