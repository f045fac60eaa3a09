/*
 * Lets a factory's three-argument destroyObject know why an object is destroyed.
 */
package fr.pririria.purplenetwork.purplepunish.libs.commonspool2;

public enum DestroyMode {
    NORMAL,
    ABANDONED
}
