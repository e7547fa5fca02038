/*
 * Shows a screen with no title that the system keeps out of screenshots and off non-secure
 * displays, with a long toast of the easter_license text.
 */
package jp.norrilor.brits.android.filer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import jp.norrilor.brits.android.filer.app.R;

public class EasterActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_easter);

        Toast.makeText(this, getString(R.string.easter_license), Toast.LENGTH_LONG).show();
    }
}
