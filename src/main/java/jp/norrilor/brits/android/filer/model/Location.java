package jp.norrilor.brits.android.filer.model;

import java.io.Serializable;

/**
 * 位置
 */
public class Location implements Serializable {
    /**
     * 名前
     */
    private String name = null;

    /**
     * 位置
     */
    private int index = 0;

    /**
     * 名前を参照
     *
     * @return 名前
     */
    public String getName() {
        // Null until setName is called. The index starts at 0.
        return name;
    }

    /**
     * 名前を設定
     *
     * @param name
     *            名前
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 位置を参照
     *
     * @return 位置
     */
    public int getIndex() {
        return index;
    }

    /**
     * 位置を設定
     *
     * @param index
     *            位置
     */
    public void setIndex(int index) {
        // Location is Serializable, so any field added must also be serializable.
        this.index = index;
    }

}
