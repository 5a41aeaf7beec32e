// Stand-in for Luban (top.zibin.luban): the served build lacks setCompressQuality and setMaxWidthAndHeight;
// this one compresses for real: pictures over the ignore size are scaled to the max side (when
// set) and written as JPEG at the quality given, under the name the rename listener gives, in the
// app's cache; smaller ones are copied unchanged. Runs on the calling thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class Luban {
    private final Context context;
    private List<Uri> sources;
    private int ignoreKb = 100;
    private int quality = 60;
    private int maxSide = -1;
    private OnRenameListener renameListener;
    private OnNewCompressListener compressListener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(List<Uri> sources) {
        this.sources = sources;
        return this;
    }

    public Luban ignoreBy(int kb) {
        ignoreKb = kb;
        return this;
    }

    public Luban setCompressQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public Luban setMaxWidthAndHeight(int maxSide) {
        this.maxSide = maxSide;
        return this;
    }

    public Luban setRenameListener(OnRenameListener listener) {
        renameListener = listener;
        return this;
    }

    public Luban setCompressListener(OnNewCompressListener listener) {
        compressListener = listener;
        return this;
    }

    /**
     * Compresses each source in turn on the calling thread and calls the listener there, one
     * onSuccess or onError per source, so launch returns only when all are done; the public Luban
     * instead does the work on a background thread and delivers results to the main thread.
     */
    public void launch() {
        compressListener.onStart();
        for (Uri uri : sources) {
            String source = uri.toString();
            try {
                compressListener.onSuccess(source, compress(uri));
            } catch (IOException | RuntimeException e) {
                compressListener.onError(source, e);
            }
        }
    }

    private File compress(Uri uri) throws IOException {
        byte[] bytes;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            bytes = in.readAllBytes();
        }
        String path = uri.getPath() != null ? uri.getPath() : uri.toString();
        String name = renameListener != null ? renameListener.rename(path) : System.currentTimeMillis() + ".jpg";
        File dir = new File(context.getCacheDir(), "luban_disk_cache");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File out = new File(dir, name);
        try (OutputStream os = new FileOutputStream(out)) {
            if (bytes.length <= ignoreKb * 1024L) {
                os.write(bytes);
                return out;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IOException("not a picture: " + uri);
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (maxSide > 0 && side > maxSide) {
                float scale = (float) maxSide / side;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        }
        return out;
    }
}
