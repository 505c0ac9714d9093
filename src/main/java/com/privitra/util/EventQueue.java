package com.privitra.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/** The input queue InputEventThread drains: a thread-safe FIFO. */
public final class EventQueue extends ConcurrentLinkedQueue<Object> {
}
