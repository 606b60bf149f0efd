package com.solderex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

  /**
   * Writes the whole stream to the file at path, replacing it, and closes the stream.
   */
  public static void saveToFile(String path, InputStream in) throws IOException {
    OutputStream out = new FileOutputStream(path);
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } finally {
      out.close();
      in.close();
    }
  }

  /**
   * Crops the avatar to a centred circle for a notification's large icon; null stays null.
   */
  public static Bitmap prepareAvatar(Bitmap avatar) {
    if (avatar == null) {
      return null;
    }
    int size = Math.min(avatar.getWidth(), avatar.getHeight());
    Bitmap square = Bitmap.createBitmap(avatar, (avatar.getWidth() - size) / 2,
        (avatar.getHeight() - size) / 2, size, size);
    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
    return output;
  }
}
