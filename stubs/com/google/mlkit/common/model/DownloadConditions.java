// Stand-in for ML Kit (not served): the conditions a model download waits for.
package com.google.mlkit.common.model;

public class DownloadConditions {
  private final boolean wifiRequired;

  private DownloadConditions(boolean wifiRequired) {
    this.wifiRequired = wifiRequired;
  }

  public boolean isWifiRequired() {
    return wifiRequired;
  }

  public static class Builder {
    private boolean wifiRequired;

    public Builder requireWifi() {
      wifiRequired = true;
      return this;
    }

    public DownloadConditions build() {
      return new DownloadConditions(wifiRequired);
    }
  }
}
