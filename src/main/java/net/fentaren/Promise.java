/*
 * Empty interface with no members, so any class can implement it.
 */
package net.fentaren;

public interface Promise {
}
