package org.telrorix.entity.media;

/**
 * A container's settings as given on create: size is the number of bytes it locks for its objects.
 */
public class ContainerMeta {
  public Long size;
}
