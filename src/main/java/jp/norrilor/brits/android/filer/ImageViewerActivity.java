/*
 * Full-screen image viewer with two modes. For a local file it uses a ViewPager to page through
 * every image in the same directory, sorted by that directory's view options. For a content URI
 * with no file path it shows the single image in a PhotoView loaded by Glide. On each page
 * selection an ImageLoadTask reads the image size off the main thread and fills the info panel
 * through showInfo; a tap on the image slides the panel. The current path is saved under "file",
 * so loadFromSavedState reopens the same image after recreation.
 */
package jp.norrilor.brits.android.filer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.model.ViewOption;
import jp.norrilor.brits.android.filer.service.ViewOptionStore;
import jp.norrilor.brits.android.filer.service.sort.SortFactory;
import jp.norrilor.brits.android.filer.ui.pager.PhotoPagerAdapter;
import jp.norrilor.brits.android.filer.util.FileUtils;
import jp.norrilor.brits.android.filer.util.ImageUtils;
import jp.norrilor.brits.android.filer.util.ShareUtils;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewerActivity extends BaseFileActivity {
    private PhotoPagerAdapter adapter;
    private ViewPager viewPager;
    private View fileInfoView;
    private TextView nameText;
    private TextView dateText;
    private TextView sizeText;
    private TextView fileSizeText;
    private PhotoView photoView;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Records the state setInfoVisible last animated to; each tap flips it.
     */
    private boolean infoVisible;

    public ImageViewerActivity() {
        infoVisible = false;
    }

    /**
     * Values shown in the info panel; dimensions stays null when the size could not be read, and
     * showInfo then hides the size line.
     */
    static class ImageInfo {
        String fileName;
        long modifiedTime;
        long fileSize;
        Point dimensions;
    }

    static class ImageLoadTask extends AsyncTask {
        /**
         * Held weakly so a running task does not keep a destroyed activity alive; in that case the
         * result is dropped.
         */
        private WeakReference<ImageViewerActivity> activityRef;

        public ImageLoadTask(ImageViewerActivity activity) {
            activityRef = new WeakReference<ImageViewerActivity>(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread. Only the first FileInfo is used, and reading the pixel size
            // from the file is the slow step.
            return loadImageInfo((FileInfo[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showImageInfo((ImageInfo) result);
        }

        protected ImageInfo loadImageInfo(FileInfo... params) {
            FileInfo fileInfo = params[0];
            ImageInfo info = new ImageInfo();
            info.fileName = fileInfo.name;
            info.modifiedTime = fileInfo.lastModified;
            info.fileSize = fileInfo.size;
            info.dimensions = ImageUtils.getImageSizeFromPath(fileInfo.path);
            return info;
        }

        protected void showImageInfo(ImageInfo info) {
            ImageViewerActivity activity = activityRef.get();
            if (activity != null) {
                activity.showInfo(info);
            }
        }
    }

    /**
     * 指定したページの情報を読み込む
     */
    private void loadPageInfo(int position) {
        FileInfo fileInfo = adapter.getItem(position);
        if (fileInfo != null) {
            // SERIAL_EXECUTOR runs tasks one at a time in submission order, so after fast swiping
            // the last page selected is also the last page whose info is shown.
            new ImageLoadTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new FileInfo[]{fileInfo});
        }
    }

    /**
     * 前回の状態から復旧する
     */
    private void loadFromSavedState(Bundle savedState) {
        // A saved path wins over the intent. If neither yields a File, the intent is tried as a
        // document URI, and with nothing usable the viewer closes.
        String path = null;
        if (savedState != null && savedState.containsKey("file")) {
            path = savedState.getString("file");
        }

        // 復旧できなかったらIntentからロード
        File file = (path != null ? new File(path) : getFileFromIntent(getIntent()));
        if (file != null) {
            loadDirectory(file);
        } else {
            DocumentFile dfile = getDocumentFileFromIntent(getIntent());
            if (dfile != null) {
                loadFromUri(dfile);
            } else {
                finish();
            }
        }
    }

    /**
     * Uriから情報を取得(コンテントプロバイダ向け)
     */
    private void loadFromUri(DocumentFile file) {
        // Single-image mode: the pager is hidden and the PhotoView shows the image.
        photoView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        fileInfoView.setVisibility(View.VISIBLE);
        try {
            // The first stream is used up reading the image bounds, so a second stream is opened
            // for Glide.
            InputStream boundsStream = getContentResolver().openInputStream(file.getUri());
            ImageInfo info = new ImageInfo();
            info.fileName = file.getName();
            info.fileSize = file.length();
            info.dimensions = ImageUtils.getImageSizeFromStream(boundsStream);
            info.modifiedTime = file.lastModified();
            showInfo(info);

            if (boundsStream != null) {
                boundsStream.close();
            }

            InputStream stream = getContentResolver().openInputStream(file.getUri());
            // Memory and disk caches are both skipped, so Glide decodes the image from the stream.
            Glide.with(getApplicationContext())
                    .load(stream)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter()
                    .animate(R.anim.fade_in)
                    .into(photoView);
        } catch (IOException e) {
            // A failure to open the URI is only logged; the views keep the visibility set above.
            Log.e("tetra", "loadFile", e);
        }
    }

    /**
     * ファイルを指定してディレクトリ内の画像を抽出
     */
    private void loadDirectory(File file) {
        photoView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        fileInfoView.setVisibility(View.VISIBLE);

        // A file with no parent leaves the pager empty, and an unlistable directory (listFiles
        // returns null) returns before the adapter is touched.
        File dir = file.getParentFile();
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            ArrayList<FileInfo> list = new ArrayList<FileInfo>();
            for (File value : files) {
                // Keeps entries that FileUtils types as 30 and that exist; hidden entries are kept
                // only when the setting shows hidden files.
                if (FileUtils.getFileType(value) == 30 && (settings.isShowHidden() || !value.isHidden()) && value.exists()) {
                    list.add(new FileInfo(value));
                }
            }
            // 並べ替え
            ViewOption option = ViewOptionStore.getInstance().getViewOption(this, dir);
            Collections.sort(list, SortFactory.create(option.getSortItem(), option.getSortDirection()));

            adapter.clear();
            // Index of the opened file in the sorted list, or 0 if it is not among them; for
            // example, with a.jpg, b.png, c.jpg sorted and b.png opened, the index is 1.
            int currentPosition = 0;
            for (FileInfo fileInfo : list) {
                adapter.addItem(fileInfo);
                if (fileInfo.file.equals(file)) {
                    currentPosition = adapter.getCount() - 1;
                }
            }
            adapter.notifyDataSetChanged();

            // ページを移動
            viewPager.setCurrentItem(currentPosition, false);
            // Info is loaded directly because moving to the page already current, such as 0 on a
            // fresh pager, reports no page change.
            loadPageInfo(currentPosition);
        }
    }

    /**
     * 画像情報を表示する
     */
    private void showInfo(ImageInfo info) {
        String name = info.fileName;
        // Follows the show-extension setting through FileUtils.stripExtension.
        if (!settings.isShowExtension()) {
            name = FileUtils.stripExtension(info.fileName);
        }

        nameText.setText(name);
        // A time of 0 means unknown and shows an empty date; otherwise date and time, in the
        // user's formats from onCreate, are joined by two spaces.
        if (info.modifiedTime > 0) {
            Date date = new Date(info.modifiedTime);
            dateText.setText(String.format(Locale.ENGLISH, "%s  %s", dateFormat.format(date), timeFormat.format(date)));
        } else {
            dateText.setText("");
        }

        if (info.dimensions != null) {
            sizeText.setVisibility(View.VISIBLE);
            sizeText.setText(String.format(Locale.getDefault(), "%d x %d", info.dimensions.x, info.dimensions.y));
        } else {
            sizeText.setVisibility(View.GONE);
        }

        fileSizeText.setText(FileUtils.formatSize(info.fileSize));
    }

    private void setInfoVisible(boolean visible) {
        infoVisible = visible;

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        int viewHeight = fileInfoView.getHeight();
        // The panel is moved down by its full measured height while the flag is true, and back to
        // 0 when it is false. The flag starts false with the panel at 0, so the first tap moves
        // the panel by its height.
        int endY = (visible ? viewHeight : 0);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(AnimationUtils.loadInterpolator(this, visible ? android.R.interpolator.fast_out_linear_in : android.R.interpolator.linear_out_slow_in));
        animatorSet.setDuration(shortAnimTime);
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(fileInfoView, View.TRANSLATION_Y, endY)
        );
        animatorSet.cancel();
        animatorSet.start();
    }

    private void setupViews() {
        adapter = new PhotoPagerAdapter(this);
        // One listener serves both pager pages and the single PhotoView, so a tap toggles the info
        // panel in either mode.
        adapter.setOnItemClickListener(imageClickListener);

        photoView = (PhotoView) findViewById(R.id.image);
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                imageClickListener.onClick(view);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        fileInfoView = findViewById(R.id.file_info);
        nameText = (TextView) findViewById(R.id.name_text);
        dateText = (TextView) findViewById(R.id.date_text);
        sizeText = (TextView) findViewById(R.id.size_text);
        fileSizeText = (TextView) findViewById(R.id.file_size_text);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar gets its own copy of the menu and forwards clicks to onOptionsItemSelected,
        // so share works from it.
        toolbar.inflateMenu(R.menu.activity_image_viewer);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
    }

    private FileInfo getCurrentImage() {
        if (adapter != null && viewPager != null) {
            // In URI mode the adapter is never filled; when this returns null, shareCurrentImage
            // falls back to the intent's URI.
            return adapter.getItem(viewPager.getCurrentItem());
        }
        return null;
    }

    private void shareCurrentImage() {
        FileInfo fileInfo = getCurrentImage();
        if (fileInfo != null) {
            ShareUtils.shareFile(this, fileInfo.file);
        } else {
            // No pager item is available, so the content URI the viewer was opened with is shared
            // instead.
            Uri uri = getIntent().getData();
            ShareUtils.shareUri(this, uri, "image/*");
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            loadPageInfo(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setInfoVisible(!infoVisible);
        }
    };

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        // The launch intent's extras are checked for the same "file" key as saved state; without
        // it, the intent's own data is used.
        loadFromSavedState(getIntent().getExtras());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags and requestWindowFeature must come before setContentView, because
        // requesting a window feature after content is set throws.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_viewer);

        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        setupViews();

        // Without permission, loading waits for onPermissionGranted.
        if (ensurePermission()) {
            loadFromSavedState(savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_image_viewer, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewPager != null) {
            // Detaches the adapter from the pager as the activity is torn down.
            viewPager.setAdapter(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == R.id.menu_share) {
            shareCurrentImage();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adapter != null && viewPager != null) {
            // Stores the shown image's path under the key that loadFromSavedState reads; URI mode
            // has no pager items and saves nothing.
            if (adapter.getCount() > 0 && viewPager.getCurrentItem() >= 0) {
                FileInfo fileInfo = getCurrentImage();
                if (fileInfo != null) {
                    outState.putString("file", fileInfo.path);
                }
            }
        }
    }
}
