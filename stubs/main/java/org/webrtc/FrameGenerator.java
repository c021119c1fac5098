// Stand-in for the WebRTC native media engine's org.webrtc API: the "sensor" of the stand-in capturers, a moving
// gradient at the asked size and rate, made on the capture thread.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class FrameGenerator {
  private final Handler handler;
  private final CapturerObserver observer;
  private ScheduledExecutorService timer;
  private volatile Object session;
  private long frameIndex;

  FrameGenerator(Handler handler, CapturerObserver observer) {
    this.handler = handler;
    this.observer = observer;
  }

  /**
   * (Re)starts frames of width x height at fps; onFirstFrame runs after the first one. A plain timer paces the
   * frames and posts each one without delay, so they flow in real time (also where the looper clock is simulated).
   */
  synchronized void start(int width, int height, int fps, Runnable onFirstFrame) {
    stop();
    Object current = new Object();
    session = current;
    timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "FrameGeneratorTimer");
      thread.setDaemon(true);
      return thread;
    });
    boolean[] first = {true};
    timer.scheduleAtFixedRate(() -> {
      if (!handler.getLooper().getThread().isAlive()) return;
      handler.post(() -> {
        if (session != current) return;
        VideoFrame frame = new VideoFrame(draw(width, height, frameIndex++), 0, System.nanoTime());
        observer.onFrameCaptured(frame);
        frame.release();
        if (first[0]) {
          first[0] = false;
          if (onFirstFrame != null) onFirstFrame.run();
        }
      });
    }, 0, 1_000_000_000L / Math.max(1, fps), TimeUnit.NANOSECONDS);
  }

  /** No frame is delivered after this returns on the capture thread. */
  synchronized void stop() {
    session = null;
    if (timer != null) timer.shutdownNow();
    timer = null;
  }

  /** Runs task on the capture thread and waits for it (inline when already there or when the thread has ended). */
  static void runAndWait(Handler handler, Runnable task) throws InterruptedException {
    if (Looper.myLooper() == handler.getLooper()) {
      task.run();
      return;
    }
    CountDownLatch done = new CountDownLatch(1);
    if (!handler.post(() -> {
      try {
        task.run();
      } finally {
        done.countDown();
      }
    })) {
      task.run();
      return;
    }
    done.await(5, TimeUnit.SECONDS);
  }

  /** Luma ramps diagonally and moves 4 pixels per frame; chroma ramps across and down. */
  private static JavaI420Buffer draw(int width, int height, long index) {
    JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
    ByteBuffer y = buffer.getDataY();
    byte[] row = new byte[width];
    for (int line = 0; line < height; line++) {
      for (int x = 0; x < width; x++) row[x] = (byte) (x + line + index * 4);
      y.position(line * buffer.getStrideY());
      y.put(row);
    }
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    ByteBuffer u = buffer.getDataU();
    ByteBuffer v = buffer.getDataV();
    for (int line = 0; line < chromaHeight; line++) {
      for (int x = 0; x < chromaWidth; x++) {
        u.put(line * buffer.getStrideU() + x, (byte) (x * 255 / chromaWidth));
        v.put(line * buffer.getStrideV() + x, (byte) (line * 255 / chromaHeight));
      }
    }
    return buffer;
  }
}
