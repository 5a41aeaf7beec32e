// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
// with no screen to choose on, it takes the newest images in the device's Pictures folder (up to
// the max number, none over the max size), runs the crop engine and then the compress engine when
// set, and returns them; onCancel when there are none.
package com.luck.picture.lib.basic;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.PictureSelectorStyle;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The style, image engine, minimum count, video limits and the camera and video-with-image
 * switches are taken and ignored here, while the real PictureSelector applies them on its gallery
 * screen; only the compress and crop engines, the maximum count, the file size limit and the
 * selection mode reach forResult.
 */
public final class PictureSelectionModel {
    private final Context context;
    private CompressFileEngine compressEngine;
    private CropFileEngine cropEngine;
    private int maxSelectNum = 1;
    private long maxFileSizeKb;
    private int selectionMode = SelectModeConfig.MULTIPLE;

    PictureSelectionModel(Context context) {
        this.context = context;
    }

    public PictureSelectionModel setSelectorUIStyle(PictureSelectorStyle style) {
        return this;
    }

    public PictureSelectionModel setImageEngine(ImageEngine engine) {
        return this;
    }

    public PictureSelectionModel setCompressEngine(CompressFileEngine engine) {
        compressEngine = engine;
        return this;
    }

    public PictureSelectionModel setCropEngine(CropFileEngine engine) {
        cropEngine = engine;
        return this;
    }

    public PictureSelectionModel setMaxSelectNum(int num) {
        maxSelectNum = num;
        return this;
    }

    public PictureSelectionModel setMinSelectNum(int num) {
        return this;
    }

    public PictureSelectionModel setMaxVideoSelectNum(int num) {
        return this;
    }

    public PictureSelectionModel setMinVideoSelectNum(int num) {
        return this;
    }

    public PictureSelectionModel isDisplayCamera(boolean display) {
        return this;
    }

    public PictureSelectionModel isWithSelectVideoImage(boolean with) {
        return this;
    }

    public PictureSelectionModel setSelectMaxFileSize(long kb) {
        maxFileSizeKb = kb;
        return this;
    }

    public PictureSelectionModel setSelectionMode(int mode) {
        selectionMode = mode;
        return this;
    }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|webp|gif|bmp)")
                        && (maxFileSizeKb <= 0 || f.length() <= maxFileSizeKb * 1024));
        int max = selectionMode == SelectModeConfig.SINGLE ? 1 : maxSelectNum;
        if (files == null || files.length == 0 || max <= 0) {
            listener.onCancel();
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        ArrayList<LocalMedia> result = new ArrayList<>();
        Map<String, LocalMedia> bySource = new HashMap<>();
        ArrayList<Uri> toCompress = new ArrayList<>();
        for (File file : Arrays.copyOf(files, Math.min(max, files.length))) {
            LocalMedia media = new LocalMedia(file.getAbsolutePath());
            if (cropEngine != null) {
                File out = new File(context.getCacheDir(), "CROP_" + System.nanoTime() + ".jpg");
                cropEngine.onStartCrop(Uri.fromFile(file), Uri.fromFile(out));
                if (out.exists()) media.cutPath = out.getAbsolutePath();
            }
            Uri source = Uri.fromFile(new File(media.cutPath != null ? media.cutPath : media.getRealPath()));
            bySource.put(source.toString(), media);
            toCompress.add(source);
            result.add(media);
        }
        if (compressEngine != null) {
            compressEngine.onStartCompress(context, toCompress, (source, compressed) -> {
                LocalMedia media = bySource.get(source);
                if (media != null && compressed != null) media.compressPath = compressed;
            });
        }
        listener.onResult(result);
    }
}
