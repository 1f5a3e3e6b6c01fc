package com.belsarix.barcodescansdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sounds loaded from raw resources under the caller's ids, played on the music stream.
 */
public class SoundPlayer
{
   private final Context context;
   private final SoundPool pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
   private final SparseIntArray sounds = new SparseIntArray();

   public SoundPlayer(Context context)
   {
      this.context = context;
   }

   public void load(int id, int resId)
   {
      sounds.put(id, pool.load(context, resId, 1));
   }

   public void play(int id, boolean loop)
   {
      pool.play(sounds.get(id), 1.0f, 1.0f, 1, loop ? -1 : 0, 1.0f);
   }
}
