/*
 * Strips the characters \ / : * ? " < > | from text typed or pasted into a field, so only legal
 * file names can be entered; input without them is returned unchanged, which accepts it as is.
 */
package jp.norrilor.brits.android.filer.util;

import android.text.InputFilter;
import android.text.Spanned;

public class FileNameInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean hasWrongChar = source.toString().matches("^.*[\\\\|/|:|\\*|?|\\\"|<|>|\\|].*$");
        return hasWrongChar ?
                source.toString().replaceAll("[\\\\|/|:|\\*|?|\\\"|<|>|\\|]", "") : source;
    }
}
