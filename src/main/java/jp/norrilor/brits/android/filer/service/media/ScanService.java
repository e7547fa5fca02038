/*
 * Handles scan requests from MediaScanner.requestScan one intent at a time on IntentService's
 * worker thread, passing the "file" extra to scanPath.
 */
package jp.norrilor.brits.android.filer.service.media;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

public class ScanService extends IntentService {

    /**
     * The system creates the service through this no-argument constructor.
     */
    public ScanService () {
        super("ScanService");
    }

    public ScanService (String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals("jp.norrilor.brits.android.filer.ACTION_SCAN") && intent.hasExtra("file")) {
                File path = new File(intent.getStringExtra("file"));
                MediaScanner.scanPath(this, path);
            }
        }
    }
}
