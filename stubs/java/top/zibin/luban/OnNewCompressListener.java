// Stand-in for Luban (top.zibin.luban): the served build lacks setCompressQuality and setMaxWidthAndHeight;
package top.zibin.luban;

import java.io.File;

public interface OnNewCompressListener {
    void onStart();

    void onSuccess(String source, File compressFile);

    void onError(String source, Throwable e);
}
