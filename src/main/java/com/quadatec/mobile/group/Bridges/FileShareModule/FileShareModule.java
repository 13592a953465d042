/*
 * Exposes two promise-based methods to React Native that turn a file path into a content URI
 * through FileProvider, using the package name plus ".provider" as authority. shareFile checks
 * that the file exists, picks a MIME type from the extension, and launches a system chooser with
 * an ACTION_SEND intent. getUriForFile returns only the URI string. Failures reject the promise
 * with a method-specific code.
 */
package com.quadatec.mobile.group.Bridges.FileShareModule;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.util.Locale;

@ReactModule(name = FileShareModule.NAME)
public final class FileShareModule extends ReactContextBaseJavaModule {
  public static final String NAME = "FileShareModule";

  public FileShareModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Helper method to determine MIME type from file extension
   */
  private String getMimeType(String path) {
    String type = null;
    // The extension is lowercased with Locale.ROOT so "PDF" and "pdf" match regardless of device
    // language; an unknown extension yields null.
    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
    if (extension != null) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
    return type;
  }

  @ReactMethod
  public final void shareFile(String filePath, String title, Promise promise) {
    try {
      File file = new File(filePath);
      if (!file.exists()) {
        promise.reject("E_FILE_NOT_FOUND", "File not found at path: " + filePath);
        return;
      }

      // FileProvider throws if no provider is registered under this authority or the file lies
      // outside its configured paths; the catch below reports that as E_SHARE_ERROR.
      String authority = getReactApplicationContext().getPackageName() + ".provider";
      Uri fileUri = FileProvider.getUriForFile(getReactApplicationContext(), authority, file);

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      // Grant temporary read permission to the content URI
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      String type = getMimeType(filePath);
      if (type == null) {
        type = "application/octet-stream";
      }

      shareIntent.setType(type);
      shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);

      Intent chooser = Intent.createChooser(shareIntent, title);
      // Needed because the chooser is started from the application context, which is not an
      // Activity.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getReactApplicationContext().startActivity(chooser);

      // Resolves once the chooser is launched, not when the user completes the share.
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("E_SHARE_ERROR", "Failed to share file: " + e.getMessage(), e);
    }
  }

  /**
   * Helper to just get the URI without sharing
   */
  @ReactMethod
  public final void getUriForFile(String filePath, Promise promise) {
    try {
      // Unlike shareFile, this does not check that the file exists first.
      File file = new File(filePath);
      String authority = getReactApplicationContext().getPackageName() + ".provider";
      Uri fileUri = FileProvider.getUriForFile(getReactApplicationContext(), authority, file);
      promise.resolve(fileUri.toString());
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("E_GET_URI_ERROR", "Failed to get content URI for file: " + e.getMessage(), e);
    }
  }
}
