package org.telrorix.service;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.telrorix.entity.MemoryAllocation;
import org.telrorix.entity.media.ContainerMeta;

/**
 * The in-memory store: containers by name, each with the objects it holds.
 */
@ApplicationScoped
public class TelroRixAccessor {

  private final Map<String, Container> containers = new TreeMap<>();

  public synchronized void createContainer(String containerName, ContainerMeta containerMeta) {
    if (containers.containsKey(containerName)) {
      throw new TelroRixServiceException(Status.CONFLICT, "Container exists: " + containerName);
    }
    containers.put(containerName, new Container(containerMeta));
  }

  public synchronized Container getContainer(String containerName) {
    Container container = containers.get(containerName);
    if (container == null) {
      throw new NotFoundException("Unknown container " + containerName);
    }
    return container;
  }

  public synchronized void deleteContainer(String containerName) {
    if (containers.remove(containerName) == null) {
      throw new NotFoundException("Unknown container " + containerName);
    }
  }

  /**
   * The container names, sorted.
   */
  public synchronized List<String> getContainerNames() {
    return new ArrayList<>(containers.keySet());
  }

  /**
   * An object as stored: the body is its metadata bytes, then its segment bytes.
   */
  public record StoredObject(String objectKey, String contentType, long priority, byte[] metadata,
      byte[] segment) {
    long size() {
      return metadata.length + segment.length;
    }
  }

  /**
   * A container's objects, and its space as a MemoryAllocation: the locked bytes are its meta's
   * size.
   */
  public static class Container implements MemoryAllocation {

    private final ContainerMeta meta;

    private final Map<String, StoredObject> objects = new HashMap<>();

    private long payloadSize;

    Container(ContainerMeta meta) {
      this.meta = meta;
    }

    public ContainerMeta meta() {
      return meta;
    }

    @Override
    public synchronized long getPayloadSize() {
      return payloadSize;
    }

    @Override
    public long getTotalLockedSize() {
      return meta.size;
    }

    @Override
    public synchronized long getLockedFreeSize() {
      return meta.size - payloadSize;
    }

    /**
     * Stores the object, replacing one under the same key; 507 when it would take more than the
     * locked bytes still free, the replaced object's bytes counted as free.
     */
    public synchronized void put(StoredObject object) {
      StoredObject replaced = objects.get(object.objectKey());
      long freed = replaced == null ? 0 : replaced.size();
      if (object.size() > getLockedFreeSize() + freed) {
        throw new TelroRixServiceException(507, "Not enough locked memory left in the container");
      }
      objects.put(object.objectKey(), object);
      payloadSize += object.size() - freed;
    }

    public synchronized StoredObject get(String objectKey) {
      StoredObject object = objects.get(objectKey);
      if (object == null) {
        throw new NotFoundException("Unknown object " + objectKey);
      }
      return object;
    }

    /**
     * Deletes the object; 409 when a given content type or primary key hash does not match it.
     */
    public synchronized void delete(String objectKey, String contentType, Long primaryKeyHash) {
      StoredObject object = get(objectKey);
      if (contentType != null && !contentType.equals(object.contentType())
          || primaryKeyHash != null && primaryKeyHash != objectKey.hashCode()) {
        throw new TelroRixServiceException(Status.CONFLICT, "Object does not match " + objectKey);
      }
      objects.remove(objectKey);
      payloadSize -= object.size();
    }

    /**
     * The keys that start with the prefix (all without one), sorted.
     */
    public synchronized List<String> getKeys(String prefix) {
      return objects.keySet().stream()
          .filter(objectKey -> prefix == null || objectKey.startsWith(prefix))
          .sorted()
          .toList();
    }
  }
}
