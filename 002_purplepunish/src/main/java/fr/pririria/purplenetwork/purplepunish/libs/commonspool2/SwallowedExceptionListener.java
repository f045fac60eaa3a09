/*
 * A single callback that receives one Exception, which implementers handle as they choose.
 */
package fr.pririria.purplenetwork.purplepunish.libs.commonspool2;

public interface SwallowedExceptionListener {
    void onSwallowException(Exception exception);
}
