// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here.
package com.luck.picture.lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class DateUtils {
    private static final AtomicInteger count = new AtomicInteger();

    /** The prefix, the time to the millisecond and a count, e.g. CMP_20261217093000123_7. */
    public static String getCreateFileName(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + "_" + count.incrementAndGet();
    }
}
