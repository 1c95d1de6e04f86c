/*
 * Hands out increasing ints starting at 1, safely across threads, from an atomic counter that
 * restarts with each process.
 */
package com.qualavio.forlifeg.berenk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so that PendingIntents which differ only in their extras stay apart.
 */
final class IdSource {

  private static final AtomicInteger next = new AtomicInteger(1);

  private IdSource() {
  }

  static int nextId() {
    return next.getAndIncrement();
  }
}
