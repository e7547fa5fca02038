/*
 * Pages through image files, one inflated view per page, each tagged with its FileInfo so
 * getItemPosition can match pages to the list after it changes. Images load through Glide with
 * both memory and disk caching off. Taps on the page or its photo go to one shared click listener.
 * addItem and clear do not notify, so callers must call notifyDataSetChanged afterwards.
 */
package jp.norrilor.brits.android.filer.ui.pager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener;

public class PhotoPagerAdapter extends PagerAdapter {

    private List<FileInfo> items = new ArrayList<>();

    private Context context;

    private LayoutInflater inflater;

    private View.OnClickListener itemClickListener;

    public PhotoPagerAdapter(Context context) {
        // Glide requests use the application context, so they are not tied to an activity's
        // lifecycle; the inflater comes from the context passed in.
        this.context = context.getApplicationContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A page whose file is no longer in items is destroyed on notifyDataSetChanged. A file
        // that is still present reports its current index.
        int index = POSITION_NONE;
        View view = (View) object;
        FileInfo fileInfo = (FileInfo) view.getTag(R.id.file);
        int i = 0;
        for (FileInfo item : items) {
            if (item.equals(fileInfo)) {
                index = i;
                break;
            }
            i++;
        }
        return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FileInfo fileInfo = getItem(position);
        View view = inflater.inflate(R.layout.pager_item_image, container, false);
        // getItemPosition reads this tag later to find the page's file.
        view.setTag(R.id.file, fileInfo);
        view.setOnClickListener(itemClickListener);
        PhotoView image = (PhotoView) view.findViewById(R.id.image);

        // The tap listener reads the field at tap time, so a listener set after this page was
        // built still gets photo taps, while the page view keeps the one captured above.
        image.setOnViewTapListener(new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(view);
                }
            }
        });

        // A null item or a missing or unreadable file leaves the page blank; with caching off,
        // each page decodes its file again.
        if (fileInfo != null && fileInfo.file.exists() && fileInfo.file.canRead()) {
            Glide.with(context).load(fileInfo.file)
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter()
                    .animate(R.anim.fade_in).into(image);
        }

        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Clearing the listener, tag and drawable drops the page's references before it is
        // removed.
        view.setOnClickListener(null);
        view.setTag(R.id.file, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        if (image != null) {
            image.setImageDrawable(null);
        }
        container.removeView(view);
    }

    public void addItem(FileInfo fileInfo) {
        items.add(fileInfo);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        int id = view.getId();
        // Matches when the view is the page itself or the view found by its id inside the page.
        return ((View) object).findViewById(id) == view || view == object;
    }

    public FileInfo getItem(int position) {
        FileInfo item = null;
        try {
            // An out-of-range position, such as 5 with three items, yields null instead of
            // throwing.
            item = items.get(position);
        } catch (IndexOutOfBoundsException e) {
            // just ignore
        }
        return item;
    }

    public void clear() {
        items.clear();
    }

}
