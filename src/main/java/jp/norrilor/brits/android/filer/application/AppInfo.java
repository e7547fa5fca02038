/*
 * Static helpers that report the build variant and the device form factor; they keep no state.
 */
package jp.norrilor.brits.android.filer.application;

import android.content.Context;

public class AppInfo {
    /**
     * 無料版かどうかを判定
     * @return 無料版かどうか
     */
    public static boolean isFreeVersion() {
        return "jp.norrilor.brits.android.filer.app".equals("jp.norrilor.brits.android.filer.free");
    }

    /**
     * タブレット型かどうかを判定
     * @param context コンテキスト
     * @return タブレット型かどうか
     */
    public static boolean isTablet(Context context) {
        // Uses the smallest screen width, so rotating the device does not change the answer: a
        // 360dp phone gives false and a 600dp tablet gives true.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
