/*
 * Empty abstract base type with no members or behaviour.
 */
package pl.brilanex.remote;

public abstract class BaseComponent {}
