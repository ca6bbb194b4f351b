// Stand-in for ML Kit: a model that is downloaded to the device, named by its key.
package com.google.mlkit.common.model;

public abstract class RemoteModel {
  public abstract String getModelKey();
}
