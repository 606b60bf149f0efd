/*
 * Shows a cached image file in an ImageView through Picasso as soon as it is built. It then acts
 * as the network callback: the downloaded body is written to a temp file and renamed over the
 * cached file. The view is reloaded when the new file's size differs. A static map ties each view
 * to its latest callback, so building a newer one for the same view cancels the older one, whose
 * later result is ignored.
 */
package com.solderex.rest.utils;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.solderex.R;
import com.solderex.util.FileUtils;
import com.solderex.util.Logger;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BitmapCallback extends SuccessfulCallback<ResponseBody> {
    // Latest callback per view; an older one for the same view gets cancelled
    private static final Map<ImageView, BitmapCallback> cache = new HashMap<>();
    private File file;
    private File tmpFile;
    private ImageView imageView;
    private int errorRes;
    private int placeholder;
    private boolean isCancelled = false;

    public BitmapCallback(long userId, ImageView view) {
        // Avatar variant. Example: userId 42 uses the cache file "ava_42.png", with ic_couple as
        // both error and placeholder drawable.
        this(String.format("ava_%d.png", userId), view, R.drawable.ic_couple, R.drawable.ic_couple);
    }

    public BitmapCallback(String fileName, ImageView view, int errorRes) {
        this(fileName, view, errorRes, 0);
    }

    /**
     * Both files live in the app cache dir. The temp file is the final name plus ".tmp", so a
     * partial download never replaces the shown file.
     */
    public BitmapCallback(String fileName, ImageView view, int errorRes, int placeholder) {
        this.file = new File(view.getContext().getCacheDir(), fileName);
        this.tmpFile = new File(view.getContext().getCacheDir(), fileName + ".tmp");
        this.imageView = view;
        this.errorRes = errorRes;
        this.placeholder = placeholder;
        // Marks the view's previous callback cancelled before registering this one, so only the
        // newest request for a view can update it.
        if (cache.containsKey(view)) {
            cache.get(view).isCancelled = true;
        }
        cache.put(view, this);
        // Shows whatever is already cached, or the placeholder or error drawable, before the
        // download finishes.
        loadImage();
    }

    private void loadImage() {
        RequestCreator creator = Picasso.get()
                .load(file);
        // A zero resource id means no error or placeholder drawable is set.
        if (errorRes != 0) {
            creator.error(errorRes);
        }
        if (placeholder != 0) {
            creator.placeholder(placeholder);
        }
        creator.into(imageView);
    }

    @Override
    protected void onFailed(int errorCode) {
        // Only the current callback removes the entry; a cancelled one would otherwise evict its
        // newer replacement.
        if (!isCancelled) {
            cache.remove(imageView);
        }
    }

    @Override
    protected void onSuccess(ResponseBody data) {
        if (isCancelled) {
            return;
        }
        // Drops this view's entry before handling the body, so the map no longer refers to the
        // view.
        cache.remove(imageView);
        if (data == null) {
            // A null body is treated like a failure with code -1.
            onFailed(-1);
        } else {
            try {
                FileUtils.saveToFile(tmpFile.getAbsolutePath(), data.byteStream());
                // Reload only when the downloaded image differs in size from the cached one
                boolean isEquals = file.length() == tmpFile.length();
                // Reloads only when the rename succeeds. The invalidate clears Picasso's memory
                // copy of the file; without it, loadImage would show the old bitmap.
                if (tmpFile.renameTo(file) && !isEquals) {
                    Picasso.get().invalidate(file);
                    loadImage();
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }
}
