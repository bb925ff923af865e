// Stand-in for Google Play services' AdvertisingIdClient (Play service, not rebuilt): a random id made once per install.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.IOException;
import java.util.UUID;

/**
 * Works on any thread here, while the Play services client throws IllegalStateException when
 * called on the main thread.
 */
public final class AdvertisingIdClient {
  private AdvertisingIdClient() {}

  public static Info getAdvertisingIdInfo(Context context) throws IOException {
    SharedPreferences prefs = context.getSharedPreferences("stub_advertising_id", Context.MODE_PRIVATE);
    synchronized (AdvertisingIdClient.class) {
      String id = prefs.getString("id", null);
      if (id == null) {
        id = UUID.randomUUID().toString();
        prefs.edit().putString("id", id).commit();
      }
      return new Info(id);
    }
  }

  public static final class Info {
    private final String id;
    private Info(String id) { this.id = id; }
    public String getId() { return id; }
  }
}
