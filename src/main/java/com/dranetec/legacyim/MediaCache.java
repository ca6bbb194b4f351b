package com.dranetec.legacyim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class MediaCache {
  /**
   * code holds a short reason such as "size", "base64" or "local_not_authorized"; the exception
   * carries no message text.
   */
  static final class CacheException extends Exception { final String code; CacheException(String code) { this.code = code; } }

  private final File cacheRoot;
  private final File mediaDir;
  private final String cacheKeyPrefix;
  private final String namespace;
  private final long maxBytes;
  private final int maxFiles;
  /**
   * Running totals for files this instance has written. They start at zero and grow only in
   * cacheBytes, after a successful rename.
   */
  private long totalBytes;
  private int fileCount;

  /**
   * The defaults are a 256 MiB byte budget (268435456 bytes) and Integer.MAX_VALUE as the
   * file-count limit.
   */
  MediaCache(File cacheDir, File mediaDir, String prefix, String uin, String namespace) throws IOException, NoSuchAlgorithmException { this(cacheDir, mediaDir, prefix, uin, namespace, 256L * 1024 * 1024, Integer.MAX_VALUE); }
  /**
   * cacheRoot is made canonical here so that validateLocalFile can compare it with canonical paths
   * by a plain prefix test.
   */
  MediaCache(File cacheDir, File mediaDir, String prefix, String uin, String namespace, long maxBytes, int maxFiles) throws IOException, NoSuchAlgorithmException { cacheRoot = cacheDir.getCanonicalFile(); this.mediaDir = mediaDir; cacheKeyPrefix = md5Base64Url(prefix, uin); this.namespace = namespace; this.maxBytes = maxBytes; this.maxFiles = maxFiles; }

  static String md5Base64Url(String prefix, String uin) throws NoSuchAlgorithmException {
    // The MD5 of prefix followed by uin gives 16 bytes, which encode to 22 unpadded URL-safe
    // characters.
    return encodeBase64Url(MessageDigest.getInstance("MD5").digest((prefix + uin).getBytes(StandardCharsets.UTF_8)));
  }

  private static String sha256Hex(String value) throws NoSuchAlgorithmException {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  private File resolveFile(String md5, String ext, long byteLength) throws CacheException, IOException, NoSuchAlgorithmException {
    // mkdir creates only mediaDir itself, so its parent must already exist or an IOException
    // follows.
    if (!mediaDir.isDirectory() && !mediaDir.mkdir())
      throw new IOException("Media snapshot unavailable");
    // The name is the 64-character SHA-256 hex of namespace, a newline and md5, plus the
    // extension. The same md5 under another namespace therefore maps to a different file.
    File file = new File(mediaDir, sha256Hex(namespace + "\n" + md5) + "." + ext);
    // A new file must fit the remaining byte budget and the file count limit.
    if (!file.isFile() && (byteLength <= 0 || byteLength > maxBytes - totalBytes || fileCount >= maxFiles))
      throw new CacheException("cache_budget_rebuild_required");
    // A file that already exists is returned without a budget check and is not counted again.
    return file;
  }

  static byte[] decodeBase64(String value, int maxBytes) throws CacheException {
    // Rejects input longer than maxBytes could need. For maxBytes 10 the limit is (10+2)/3*4 = 16
    // characters. The long cast keeps this sum from overflowing near Integer.MAX_VALUE.
    if (value == null || value.isEmpty() || value.length() % 4 != 0 || value.length() > ((long) maxBytes + 2) / 3 * 4) throw new CacheException("base64");
    int padding = value.endsWith("==") ? 2 : value.endsWith("=") ? 1 : 0;
    // Decoded size: for example, "QQ==" gives 4/4*3-2 = 1 byte.
    int length = value.length() / 4 * 3 - padding;
    if (length <= 0 || length > maxBytes) throw new CacheException("size");
    byte[] out = new byte[length]; int o = 0;
    for (int i = 0; i < value.length(); i += 4) {
      boolean tail = i + 4 == value.length();
      int a = base64Value(value.charAt(i)), b = base64Value(value.charAt(i + 1));
      // '=' counts as zero only in the final block. Elsewhere base64Value returns -1, and the
      // check below rejects the block.
      int c = value.charAt(i + 2) == '=' && tail ? 0 : base64Value(value.charAt(i + 2));
      int d = value.charAt(i + 3) == '=' && tail ? 0 : base64Value(value.charAt(i + 3));
      // Besides rejecting bad characters, this rejects '=' followed by a data character and any
      // non-zero unused bits in the padded tail, so only the canonical encoding passes. "QR=="
      // fails because 'R' is 17 and 17 & 0x0f is 1.
      if (a < 0 || b < 0 || c < 0 || d < 0 || (value.charAt(i + 2) == '=' && value.charAt(i + 3) != '=') || (tail && padding == 2 && (b & 0x0f) != 0) || (tail && padding == 1 && (c & 0x03) != 0)) throw new CacheException("base64");
      int triple = (a << 18) | (b << 12) | (c << 6) | d;
      // The o < length guards drop the bytes that padding stands for in the last block.
      if (o < length) out[o++] = (byte) (triple >> 16);
      if (o < length) out[o++] = (byte) (triple >> 8);
      if (o < length) out[o++] = (byte) triple;
    }
    return out;
  }

  /**
   * Uses the standard alphabet with '+' and '/', unlike encodeBase64Url. '=' and every other
   * character map to -1.
   */
  private static int base64Value(char c) { return c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26 : c >= '0' && c <= '9' ? c - '0' + 52 : c == '+' ? 62 : c == '/' ? 63 : -1; }
  private static String encodeBase64Url(byte[] input) {
    StringBuilder out = new StringBuilder(); int value = 0, bits = 0; final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    // Emits one character per complete 6 bits; 16 input bytes give 21 characters with 2 bits left
    // over.
    for (byte b : input) { value = (value << 8) | (b & 0xff); bits += 8; while (bits >= 6) { bits -= 6; out.append(alphabet.charAt((value >> bits) & 63)); } }
    // The leftover bits are shifted left to fill one last character, and no '=' padding is added.
    if (bits > 0) out.append(alphabet.charAt((value << (6 - bits)) & 63));
    return out.toString();
  }

  /**
   * getRawPath keeps the percent-encoding from toURI, so a space in the path stays %20 in the URL.
   */
  private static String toFileUrl(File file) { return "file://" + file.toURI().getRawPath(); }

  String getCachedUrl(String localFileUri) throws CacheException {
    return toFileUrl(validateLocalFile(localFileUri));
  }

  static String detectImageFormat(byte[] bytes) throws CacheException {
    // The JPEG test also needs more than 3 bytes in the buffer.
    if (bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff) return "jpg";
    if (startsWithSignature(bytes, new byte[] { (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G', (byte) '\r', (byte) '\n', (byte) 0x1a, (byte) '\n' })) return "png";
    throw new CacheException("image_format");
  }

  String cacheBytes(String md5, byte[] bytes, String ext) throws CacheException, IOException, NoSuchAlgorithmException {
    File file = resolveFile(md5, ext, bytes.length);
    // The existing file's contents are not compared with bytes.
    if (file.isFile()) return toFileUrl(file);
    File temp = new File(file.getPath() + ".part");
    try {
      try (FileOutputStream output = new FileOutputStream(temp)) { output.write(bytes); }
      // The bytes go to a .part file first and are then renamed into place, so the final name
      // appears only after the write has finished.
      if (!temp.renameTo(file)) throw new IOException("Media snapshot unavailable");
      totalBytes += bytes.length; fileCount++;
      return toFileUrl(file);
    } finally {
      // After a successful rename the .part file no longer exists and this does nothing; after a
      // failure it removes the partial file.
      temp.delete();
    }
  }
  static boolean isAmrAudio(byte[] b) { return startsWithSignature(b, "#!AMR\n".getBytes(StandardCharsets.US_ASCII)) || startsWithSignature(b, "#!AMR-WB\n".getBytes(StandardCharsets.US_ASCII)); }
  /**
   * b must be strictly longer than p, so a buffer that holds exactly the signature returns false.
   */
  private static boolean startsWithSignature(byte[] b, byte[] p) { if (b.length <= p.length) return false; for (int i = 0; i < p.length; i++) if (b[i] != p[i]) return false; return true; }
  // Accepts only regular, non-symlinked files inside a "<prefix>_<digits>" directory under the cache root.
  File validateLocalFile(String localFileUri) throws CacheException {
    // A CacheException passes through with its code. Any other exception, such as a malformed URI
    // or an IOException from getCanonicalFile, becomes local_not_authorized.
    try {
      URI uri = new URI(localFileUri); File file;
      // A bare absolute path is used as given, but new URI has already parsed it. A path with
      // characters that are illegal in a URI, such as a space, therefore falls to the catch.
      if (uri.getScheme() == null && localFileUri.startsWith("/")) file = new File(localFileUri);
      else if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getAuthority() == null && uri.getQuery() == null && uri.getFragment() == null) file = new File(uri); else throw new CacheException("local_not_authorized");
      // Any symlink or '.' or '..' segment makes canonical differ from absolute, and the file is
      // refused.
      File absolute = file.getAbsoluteFile(), canonical = file.getCanonicalFile(); if (!canonical.equals(absolute)) throw new CacheException("local_not_authorized");
      // The trailing separator stops a sibling directory such as <root>2 from passing the prefix
      // test.
      String root = cacheRoot.getPath() + File.separator; if (!canonical.getPath().startsWith(root)) throw new CacheException("local_not_authorized");
      // slash <= 0 refuses a file directly under the root and an empty first segment.
      String relative = canonical.getPath().substring(root.length()); int slash = relative.indexOf(File.separatorChar); if (slash <= 0) throw new CacheException("local_not_authorized");
      String namespace = relative.substring(0, slash), prefix = cacheKeyPrefix + "_";
      // The first directory must be cacheKeyPrefix, then '_', then 1 to 19 digits, for example
      // <prefix>_12345.
      if (!namespace.startsWith(prefix) || !namespace.substring(prefix.length()).matches("[0-9]{1,19}")) throw new CacheException("local_not_authorized");
      if (!canonical.isFile() || canonical.length() <= 0) throw new CacheException("local_missing");
      // 300 MiB is 314572800 bytes.
      if (canonical.length() > 300L * 1024 * 1024) throw new CacheException("size"); return canonical;
    } catch (CacheException error) { throw error; } catch (Exception error) { throw new CacheException("local_not_authorized"); }
  }
}
