/*
 * FileAdapter variant that draws Glide-loaded images in file rows when the thumbnail setting is
 * on. Entries of kind 70 go through a request prebuilt in initResources with ApkFileLoader and
 * ApkDecoder. Kinds 30 and 40 load as center-cropped bitmaps sized for the view mode, and all
 * other kinds keep the plain icon. A failure reported to onException adds the entry to failedItems
 * and rebinds its row, so that row falls back to the plain icon. clearItems empties the failure
 * set along with the lists.
 */
package jp.norrilor.brits.android.filer.ui.file;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.service.image.ApkDecoder;
import jp.norrilor.brits.android.filer.service.image.ApkFileLoader;

public class ThumbnailFileAdapter extends FileAdapter
		implements com.bumptech.glide.request.RequestListener<File, Bitmap>
{
	private String buildCacheKey(long lastModified, long size)
	{
		// For example, lastModified 1000 and size 2048 give "1000:2048". The key changes when
		// either value changes, so an image cached for an older version of the file is not reused.
		// Locale.ENGLISH keeps the digits ASCII.
		return String.format(Locale.ENGLISH, "%d:%d", lastModified, size);
	}

	private void markFailed(FileInfo info)
	{
		// An entry not found in the lists (position -1) is neither recorded nor rebound.
		int position = indexOfItem(info);
		if (position >= 0) {
			failedItems.add(info);
			notifyItemChanged(position);
		}
	}

	@Override
	protected void bindIcon(FileHolder holder, FileInfo info)
	{
		if (settings.isShowThumbnail() && !failedItems.contains(info)) {
			boolean cache = settings.isUseCache();
			if (info.kind == 70) {
				holder.iconImage.setVisibility(View.VISIBLE);
				glideRequest.load(info.file).into(holder.iconImage);
			} else if (info.kind == 30 || info.kind == 40) {
				// List mode uses the avatar size; detail and grid modes use the grid size.
				int size = (viewMode == MODE_LIST)
						? thumbnailSize : gridThumbnailSize;
				String key = buildCacheKey(info.lastModified, info.size);
				holder.thumbnailImage.setVisibility(View.VISIBLE);
				Glide
						.with(appContext)
						.load(info.file)
						.asBitmap()
						.override(size, size)
						.centerCrop()
						.signature(new com.bumptech.glide.signature.StringSignature(key))
						.diskCacheStrategy(cache ?
								com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT : com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
						.listener(this)
						.animate(R.anim.fade_in)
						.into(holder.thumbnailImage);
			} else {
				super.bindIcon(holder, info);
			}
		} else {
			super.bindIcon(holder, info);
		}
	}

	@Override
	public void initResources(Context context)
	{
		super.initResources(context);

		thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
		gridThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.grid_item_size);

		// Built once, this request always uses the list thumbnail size and never caches to disk.
		glideRequest =
				Glide.with(context)
						.using(new ApkFileLoader(), File.class)
						.from(File.class).as(Bitmap.class)
						.override(thumbnailSize, thumbnailSize)
						.decoder(new ApkDecoder(context))
						.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
						.listener(this)
						.animate(R.anim.fade_in);
	}

	@Override
	public void clearItems()
	{
		super.clearItems();
		failedItems.clear();
	}

	@Override
	public boolean onException(Exception e, File model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource)
	{
		markFailed(new FileInfo(model));
		// Returning false leaves Glide's own failure handling on the target in place.
		return false;
	}

	@Override
	public boolean onResourceReady(Bitmap resource, File model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
	{
		// Returning false lets Glide place the bitmap into the target as usual.
		return false;
	}

	private int thumbnailSize;
	private int gridThumbnailSize;
	private final Set<FileInfo> failedItems = new HashSet<>();

	private GenericRequestBuilder<File, File, Bitmap, Bitmap> glideRequest;

	public ThumbnailFileAdapter(Context context)
	{
		super(context);
	}
}
