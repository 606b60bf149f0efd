/*
 * Static view helpers. They show and hide the soft keyboard through InputMethodManager and set an
 * EditText's text without the TextInputLayout hint animation. They also tint an activity's action
 * bar and status bar with a color given as an int, a color string or a Project.
 */
package com.solderex.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.solderex.entities.Project;
import com.solderex.base.BaseActivity;

public final class ViewUtils {
  /**
   * toggleSoftInputFromWindow switches the keyboard state, so calling this while the keyboard is
   * already shown may hide it.
   */
  public static void showKeyboard(View view) {
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInputFromWindow(view.getApplicationWindowToken(), 0, 0);
    }
  }

  /**
   * A null view is ignored.
   */
  public static void hideKeyboard(View view) {
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Sets the text with the hint animation of an enclosing TextInputLayout turned off.
   *
   * @param editText EditText instance to set text
   * @param text     text
   */
  public static void setTextKeepHint(EditText editText, String text) {
    // Null or blank text is skipped, so this method never clears a field.
    if (editText != null && StringUtils.isNotBlank(text)) {
      // TextInputLayout puts its EditText inside an inner frame, which makes the layout the
      // EditText's grandparent.
      ViewParent parent = editText.getParent().getParent();
      if (parent instanceof TextInputLayout) {
        TextInputLayout textInputLayout = (TextInputLayout) parent;
        // Animation is turned off only around setText, so the hint jumps into place instead of
        // animating, and later edits animate as usual.
        textInputLayout.setHintAnimationEnabled(false);
        editText.setText(text);
        textInputLayout.setHintAnimationEnabled(true);
      } else {
        editText.setText(text);
      }
    }
  }

  public static void applyColor(BaseActivity activity, int color) {
    ColorDrawable colorDrawable = new ColorDrawable(color);
    activity.getSupportActionBar().setBackgroundDrawable(colorDrawable);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The status bar gets the same hue and saturation with brightness scaled to 80%, so a value
      // of 1.0 becomes 0.8. Only the action bar is tinted below Lollipop, because
      // setStatusBarColor needs API 21.
      final float factor = 0.8f;
      float[] hsv = new float[3];
      Color.colorToHSV(color, hsv);
      hsv[2] *= factor;

      int statusBarColor = Color.HSVToColor(hsv);
      Window window = activity.getWindow();
      // The window must draw the system bar backgrounds for setStatusBarColor to have an effect.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(statusBarColor);
    }
  }

  public static void applyProjectColor(BaseActivity activity, Project project) {
    // The project's color is applied only when its icon is not blank; otherwise the bars keep
    // their current colors.
    if (StringUtils.isNotBlank(project.icon)) {
      applyColor(activity, project.getIntColor());
    }
  }

  public static void applyColorString(BaseActivity activity, String color) {
    // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
    // IllegalArgumentException on anything it cannot parse.
    applyColor(activity, Color.parseColor(color));
  }
}
