/*
 * Holds one MainActivity reference, fixed once by the constructor.
 */
package pl.brilanex.remote;

public final class ActivityRef {
public final MainActivity activity;
public ActivityRef(MainActivity activity) { this.activity = activity; }
}
