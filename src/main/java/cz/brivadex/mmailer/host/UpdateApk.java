/*
 * Downloads the installer package over HTTPS into a file the caller supplies, then checks it
 * against the installed app. download opens the connection and accepts only a direct 200 reply. It
 * then passes the streams to copy, which enforces the size limits, polls a shared cancel flag and
 * reports progress. verify reads the finished file and compares its package name, signers and
 * version code with the installed app through PackageManager. Rejected marks an unacceptable reply
 * or file, apart from plain I/O failures and cancellation.
 */
package cz.brivadex.mmailer.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads the app's installer package and checks that it is a newer build of this app,
 * signed with the same key.
 */
final class UpdateApk {
  static final String FILE_NAME = "mmailer-setup-android.apk";

  static final String MIME_TYPE = "application/vnd.android.package-archive";

  private static final String DOWNLOAD_URL =
      "https://updates.example/download/" + FILE_NAME;

  /**
   * 128 MiB is 134,217,728 bytes. copy checks after every read of at most 32 KiB, so its int total
   * stays far below overflow.
   */
  private static final int MAX_BYTES = 128 * 1024 * 1024;

  /**
   * copy calls this with 0 first, then at most about every 150 ms, then once more with the final
   * count.
   */
  interface Progress {
    /** total is -1 when the server did not say how big the file is. */
    void received(int bytes, int total);
  }

  /** Thrown when the server's answer or the downloaded file is not acceptable. */
  static final class Rejected extends IOException {
    Rejected(String message) {
      super(message);
    }
  }

  private UpdateApk() {}

  static void download(File out, AtomicBoolean cancelled, Progress progress) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(DOWNLOAD_URL).openConnection();
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(12_000);
      // Applies to each read, not to the whole download.
      connection.setReadTimeout(15_000);
      connection.setRequestProperty("Accept", MIME_TYPE + ", application/octet-stream");
      // Asking for an unencoded body keeps the Content-Length equal to the bytes read, which copy
      // compares exactly.
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Cache-Control", "no-cache");

      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        // Redirects are not followed, so any answer other than 200 is rejected.
        throw new Rejected("Server neposkytl instalační soubor (HTTP " + code + ").");
      }

      try (InputStream in = connection.getInputStream();
          OutputStream stream = new FileOutputStream(out)) {
        // getContentLength gives -1 when the length is unknown or does not fit in an int, and copy
        // treats -1 as unknown.
        copy(in, stream, connection.getContentLength(), cancelled, progress);
      }
    } finally {
      connection.disconnect();
    }
  }

  static void copy(
      InputStream in,
      OutputStream out,
      int expected,
      AtomicBoolean cancelled,
      Progress progress)
      throws IOException {
    // An unknown length (-1) passes. A declared length of 0 or above 134,217,728 is refused before
    // any byte is written.
    if (expected == 0 || expected > MAX_BYTES) {
      throw new Rejected("Instalační soubor má neplatnou velikost.");
    }
    progress.received(0, expected);

    byte[] buffer = new byte[32 << 10];
    int total = 0;
    long last = System.nanoTime();
    // Cancellation is seen only between reads, so a stalled read can hold it back for up to the 15
    // s read timeout.
    while (!cancelled.get()) {
      int read = in.read(buffer);
      if (read == -1) {
        break;
      }
      total += read;
      if (total > MAX_BYTES || (expected > 0 && total > expected)) {
        // Stop as soon as the stream exceeds the limit or the announced length.
        throw new Rejected("Instalační soubor má neplatnou velikost.");
      }
      out.write(buffer, 0, read);

      long now = System.nanoTime();
      // 150,000,000 ns is 150 ms, which throttles progress callbacks.
      if (now - last >= 150_000_000L) {
        last = now;
        progress.received(total, expected);
      }
    }
    // The flag is checked again because the loop also ends on end of stream, and a cancel set at
    // that point still counts.
    if (cancelled.get()) {
      throw new IOException("Download cancelled");
    }
    // With an unknown length, only an empty body fails here. With expected 1000 and 990 bytes
    // read, the file is reported as incomplete.
    if (total == 0 || (expected > 0 && total != expected)) {
      throw new Rejected("Instalační soubor se nestáhl celý.");
    }
    progress.received(total, expected);
  }

  /**
   * This file and the installed app must be the SAME app: same package, signed with the same
   * key, and strictly newer.
   */
  static void verify(Context context, File file) throws IOException {
    PackageManager pm = context.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    PackageInfo remote = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    // getPackageArchiveInfo gives null when the archive cannot be parsed.
    if (remote == null || !context.getPackageName().equals(remote.packageName)) {
      throw new Rejected("Stažený soubor není aktualizace této aplikace.");
    }
    PackageInfo local;
    try {
      local = pm.getPackageInfo(context.getPackageName(), flags);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IOException("Could not read the installed package", e);
    }
    Signature[] localSigners = signers(local);
    // An empty local signer list is refused so that two empty arrays cannot match. Arrays.equals
    // compares element by element in order and is false when the remote list is null.
    if (localSigners == null
        || localSigners.length == 0
        || !Arrays.equals(localSigners, signers(remote))) {
      throw new Rejected("Stažené APK má jiný podpis než nainstalovaný MMailer.");
    }
    // An equal version is refused too: installed 41 against downloaded 41 throws.
    if (versionCode(remote) <= versionCode(local)) {
      throw new Rejected("Na serveru zatím není novější verze MMaileru.");
    }
  }

  private static Signature[] signers(PackageInfo info) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      return info.signatures;
    }
    // On API 28 and later, signingInfo replaces the older signatures field.
    return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
  }

  private static long versionCode(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }
}
