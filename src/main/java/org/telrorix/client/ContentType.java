package org.telrorix.client;

/**
 * The content type that a Mapper reads and writes.
 */
public interface ContentType {
}
