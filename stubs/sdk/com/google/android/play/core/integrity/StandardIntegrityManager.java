// Stand-in for Play Integrity's StandardIntegrityManager (Play service, not rebuilt): a provider whose every request gives a fresh random token.
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

/**
 * Makes no call to Play here: both tasks complete at once, the cloud project number is ignored,
 * and each token is a random string rather than Play's encrypted verdict.
 */
public final class StandardIntegrityManager {
  StandardIntegrityManager() {}

  public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
    return Tasks.forResult(new StandardIntegrityTokenProvider());
  }

  public static final class StandardIntegrityTokenProvider {
    private StandardIntegrityTokenProvider() {}
    public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
      return Tasks.forResult(new StandardIntegrityToken("stub-" + UUID.randomUUID()));
    }
  }

  public static final class StandardIntegrityToken {
    private final String token;
    private StandardIntegrityToken(String token) { this.token = token; }
    public String token() { return token; }
  }

  public static final class PrepareIntegrityTokenRequest {
    private PrepareIntegrityTokenRequest() {}
    public static Builder builder() { return new Builder(); }
    public static final class Builder {
      private Builder() {}
      public Builder setCloudProjectNumber(long cloudProjectNumber) { return this; }
      public PrepareIntegrityTokenRequest build() { return new PrepareIntegrityTokenRequest(); }
    }
  }

  public static final class StandardIntegrityTokenRequest {
    private StandardIntegrityTokenRequest() {}
    public static Builder builder() { return new Builder(); }
    public static final class Builder {
      private Builder() {}
      public StandardIntegrityTokenRequest build() { return new StandardIntegrityTokenRequest(); }
    }
  }
}
