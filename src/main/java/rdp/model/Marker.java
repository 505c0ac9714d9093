/*
 * Empty interface; ConnectionSettings uses it as the type of channelSink.
 */
package rdp.model;

public interface Marker {
}
