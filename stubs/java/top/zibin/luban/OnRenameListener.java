// Stand-in for Luban (top.zibin.luban): the served build lacks setCompressQuality and setMaxWidthAndHeight;
package top.zibin.luban;

public interface OnRenameListener {
    String rename(String filePath);
}
