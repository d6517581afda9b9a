package org.telrorix.entity;

/**
 * Exposes three sizes of an allocation: payload, total locked and free locked.
 */
public interface MemoryAllocation {
  long getPayloadSize();

  long getTotalLockedSize();

  long getLockedFreeSize();
}
