package com.ZennoNix;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings that the screens read when they start: {@link #getPlayerType}, the player
 * type stored under "player_type" in the default preferences, {@link PlayerType#STREAM} unless
 * another type is stored there.
 */
public final class PodcastPreferences
{
   private PodcastPreferences()
   {
   }

   public static PlayerType getPlayerType(Context context)
   {
      String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", "");
      for (PlayerType type : PlayerType.values())
      {
         if (type.name().equals(name))
            return type;
      }
      return PlayerType.STREAM;
   }
}
