package com.google.common.base;

import android.media.MediaParser.InputReader;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.List;

/** Static helpers that call through to platform and library APIs. */
public final class ApiCalls {

  /**
   * Delegates to {@code InputReader.read(data, offset, length)}
   *
   * @param inputReader The inputReader.
   * @param data The destination in which to write data.
   * @param offset The offset into the destination at which data should be written.
   * @param length The maximum number of bytes to read and write.
   * @return The value returned by the reader.
   * @throws IOException If an error occurs reading from the input.
   */
  public static int read(InputReader inputReader, byte[] data, int offset, int length)
      throws IOException {
    // A return of -1 means the end of the input was reached, so callers must check it before using
    // the count.
    return inputReader.read(data, offset, length);
  }

  /**
   * Delegates to {@code InputReader.getLength()}
   *
   * @param inputReader The inputReader.
   * @return The length reported by the reader.
   */
  public static long getLength(InputReader inputReader) {
    // A return of -1 means the length is unknown.
    return inputReader.getLength();
  }

  public static InputReader asInputReader(Object inputReader) {
    // A null argument passes through and returns null; any object that is not an InputReader
    // throws ClassCastException here.
    return (InputReader) inputReader;
  }

  /**
   * Creates a new {@link SurfaceControl.Transaction}.
   *
   * @return {@link SurfaceControl.Transaction}
   */
  public static SurfaceControl.Transaction newTransaction() {
    return new SurfaceControl.Transaction();
  }

  public static SurfaceSyncGroup newSurfaceSyncGroup(String name) {
    return new SurfaceSyncGroup(name);
  }

  public static FileSystemException newFileSystemException(String path) {
    // Only the file path is set; the other path and the reason stay null.
    return new FileSystemException(path);
  }

  /** Does nothing. */
  public static void noOp() {}

  /** Calls {@link DefaultTimeBar#setSystemGestureExclusionRects} */
  public static void setSystemGestureExclusionRects(DefaultTimeBar target, List rects) {
    // The raw List lets any element type through at compile time.
    target.setSystemGestureExclusionRects(rects);
  }
}
