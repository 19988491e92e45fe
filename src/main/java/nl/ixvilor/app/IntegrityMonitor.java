/*
 * Empty abstract class with no members and no behaviour of its own.
 */
package nl.ixvilor.app;

public abstract class IntegrityMonitor {
}
