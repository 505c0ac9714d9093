/*
 * Empty class; the ConnectionSettings constructor creates one instance for each settings object.
 */
package rdp.model;

public final class Placeholder {
}
