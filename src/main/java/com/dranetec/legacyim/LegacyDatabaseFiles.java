package com.dranetec.legacyim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

abstract class LegacyDatabaseFiles {
  static String validateComponent(String value) {
    if (value == null
        || value.isEmpty()
        || value.length() > 256
        || value.equals(".")
        || value.equals("..")
        || value.indexOf('/') >= 0
        || value.indexOf('\\') >= 0
        || value.indexOf(0) >= 0) {
      throw new IllegalArgumentException("Invalid legacy identity component");
    }
    for (int index = 0; index < value.length(); index++) {
      if (Character.isISOControl(value.charAt(index))) {
        throw new IllegalArgumentException("Invalid legacy identity component");
      }
    }
    return value;
  }

  static File resolveStorageDir(File filesDir, String appKey, String imUserId) throws IOException {
    File canonicalFilesDir = filesDir.getCanonicalFile();
    File parent = new File(canonicalFilesDir, validateComponent(appKey));
    parent = new File(parent, validateComponent(imUserId));
    File result = new File(parent, "storage");
    if (!result.getCanonicalFile().equals(result.getAbsoluteFile())) {
      throw new IOException("Legacy database symlinks are not supported");
    }
    return result;
  }

  static void deleteRecursively(File target) {
    File[] children = target.listFiles();
    if (children != null) {
      for (File child : children) {
        try {
          if (child.isDirectory() && child.getCanonicalFile().equals(child.getAbsoluteFile())) {
            deleteRecursively(child);
          } else {
            child.delete();
          }
        } catch (IOException error) {
          child.delete();
        }
      }
    }
    target.delete();
  }

  static boolean isSqliteFile(File file) throws IOException {
    byte[] header = new byte[16];
    try (FileInputStream input = new FileInputStream(file)) {
      int bytesRead = input.read(header);
      if (bytesRead != header.length) {
        return false;
      }
    }
    return Arrays.equals(header, "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII));
  }

  private static void copyFile(File source, File destination) throws IOException {
    try (FileInputStream input = new FileInputStream(source);
         FileOutputStream output = new FileOutputStream(destination)) {
      byte[] buffer = new byte[1 << 16];
      int bytesRead;
      while ((bytesRead = input.read(buffer)) != -1) {
        output.write(buffer, 0, bytesRead);
      }
    }
  }

  // Existence, size and modification time of the database and its WAL file.
  static String fileStamp(File database) throws IOException {
    StringBuilder builder = new StringBuilder();
    for (String suffix : new String[] {"", "-wal"}) {
      File file = new File(database.getPath() + suffix);
      if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
        throw new IOException("Legacy database symlinks are not supported");
      }
      builder.append(file.exists()).append(':').append(file.length()).append(':')
        .append(file.lastModified()).append(';');
    }
    return builder.toString();
  }

  static void copyDatabaseWithWal(File source, File destination, String expectedStamp) throws IOException {
    if (!expectedStamp.equals(fileStamp(source))) {
      throw new IOException("Source changed");
    }
    copyFile(source, destination);
    File sourceWal = new File(source.getPath() + "-wal");
    if (sourceWal.isFile()) {
      copyFile(sourceWal, new File(destination.getPath() + "-wal"));
    }
    if (!expectedStamp.equals(fileStamp(source))) {
      throw new IOException("Source changed");
    }
  }
}
