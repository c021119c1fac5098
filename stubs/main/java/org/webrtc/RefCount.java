// Stand-in for the WebRTC native media engine's org.webrtc API: reference counter running a callback at zero.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

final class RefCount {
  private final AtomicInteger count = new AtomicInteger(1);
  private final Runnable onZero;

  RefCount(Runnable onZero) { this.onZero = onZero; }

  void retain() {
    if (count.getAndIncrement() <= 0) throw new IllegalStateException("retain() called on an object with refcount < 1");
  }

  void release() {
    int left = count.decrementAndGet();
    if (left < 0) throw new IllegalStateException("release() called on an object with refcount < 1");
    if (left == 0 && onZero != null) onZero.run();
  }
}
