package jp.norrilor.brits.android.filer.model;

/**
 * ソートオプション
 */
public class Sorting {
    /**
     * ソートモード
     */
    private int mode = 0;

    /**
     * ソート方向
     */
    private int direction = 0;

    /**
     * キー
     */
    private String key = null;

    /**
     * キーを設定
     *
     * @param key
     *            キー
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * キーを参照
     *
     * @return キー
     */
    public String getKey() {
        // Null until setKey is called.
        return key;
    }

    /**
     * ソートモードを参照
     *
     * @return ソートモード
     */
    public int getMode() {
        // Starts at 0 until setMode is called.
        return mode;
    }

    /**
     * ソートモードを設定
     *
     * @param mode
     *            ソートモード
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * ソート方向を参照
     *
     * @return ソート方向
     */
    public int getDirection() {
        return direction;
    }
}
