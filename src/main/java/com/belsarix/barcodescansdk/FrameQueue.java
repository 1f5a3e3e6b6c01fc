package com.belsarix.barcodescansdk;

import java.util.ArrayDeque;

/**
 * Frame buffers passed from the camera thread (acquire, submit) to the worker (poll, recycle).
 * When no buffer is free the camera's frame is dropped.
 */
public class FrameQueue
{
   private static final int BUFFERS = 2;
   private final ArrayDeque<FrameData> free = new ArrayDeque<FrameData>();
   private final ArrayDeque<FrameData> filled = new ArrayDeque<FrameData>();
   private FrameData pending = null;

   public synchronized void allocate(int size)
   {
      free.clear();
      filled.clear();
      pending = null;
      for (int i = 0; i < BUFFERS; ++i) {
         free.add(new FrameData(size));
      }
   }

   /** A free buffer to fill, or null when all are in use. */
   public synchronized FrameData acquire()
   {
      pending = free.poll();
      return pending;
   }

   /** Queues the buffer given by the last acquire. */
   public synchronized void submit()
   {
      if (pending != null) {
         filled.add(pending);
         pending = null;
         notifyAll();
      }
   }

   /** The oldest queued frame, kept queued until recycle. */
   public synchronized FrameData poll()
   {
      return filled.peek();
   }

   /** Waits a short while for a frame, so that a stopped worker sees running cleared. */
   public synchronized void await() throws InterruptedException
   {
      if (filled.isEmpty()) {
         wait(100);
      }
   }

   /** Gives the frame returned by poll back to the free buffers. */
   public synchronized void recycle()
   {
      FrameData frame = filled.poll();
      if (frame != null) {
         free.add(frame);
      }
   }
}
