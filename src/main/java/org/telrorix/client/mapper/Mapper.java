/*
 * Converts objects to and from input streams, keyed by a name, and reports its content type.
 */
package org.telrorix.client.mapper;

import java.io.InputStream;

import org.telrorix.client.ContentType;

public interface Mapper {

  <K, V> InputStream fromObject(V object, K name);

  <K, V> V toObject(InputStream inputStream, Class<V> targetType, K name);

  ContentType getContentType();
}
