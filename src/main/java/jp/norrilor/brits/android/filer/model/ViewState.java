package jp.norrilor.brits.android.filer.model;

/**
 * ビューの状態
 */
public class ViewState {
    /**
     * ファイルノード
     */
    private FileNode node = null;

    /**
     * ソートオプション
     */
    private Sorting option = null;

    /**
     * ノードを参照
     *
     * @return ノード
     */
    public FileNode getNode() {
        // Null until setNode is called. The sort option is likewise null until setOption.
        return node;
    }

    /**
     * ノードを設定
     *
     * @param node
     *            ノード
     */
    public void setNode(FileNode node) {
        this.node = node;
    }

    /**
     * ソートオプションを設定する
     *
     * @param option
     *            ソートオプション
     */
    public void setOption(Sorting option) {
        this.option = option;
    }

    /**
     * ソートオプションを参照
     *
     * @return ソートオプション
     */
    public Sorting getOption() {
        return option;
    }

}
