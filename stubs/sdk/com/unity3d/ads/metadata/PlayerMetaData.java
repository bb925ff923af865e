// Stand-in for Unity Ads' PlayerMetaData (ad service, not rebuilt): keeps the last committed server id.
package com.unity3d.ads.metadata;

import android.content.Context;

public final class PlayerMetaData {
  private static volatile String committed;
  private String serverId;

  public PlayerMetaData(Context context) {}

  public void setServerId(String serverId) { this.serverId = serverId; }

  public void commit() { committed = serverId; }

  /** Test accessor: server id from the last commit(), or null if none. */
  public static String committedServerId() { return committed; }
}
