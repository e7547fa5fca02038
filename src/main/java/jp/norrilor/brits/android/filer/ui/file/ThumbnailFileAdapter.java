package jp.norrilor.brits.android.filer.ui.file;

import a.a.a.e_2;
import a.a.a.g_2;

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
		implements a.a.a.h.d<File, Bitmap>
{
	/**
	 * Locale.ENGLISH keeps the digits ASCII. Example: 1500 and 42 give "1500:42"; any change to
	 * date or size gives a new key.
	 */
	private String buildCacheKey(long lastModified, long size)
	{
		return String.format(Locale.ENGLISH, "%d:%d", lastModified, size);
	}

	/**
	 * Only items still listed are marked. The lookup and the set rely on FileInfo equality, since
	 * onException passes a new FileInfo.
	 */
	private void markFailed(FileInfo info)
	{
		int position = indexOfItem(info);
		if (position >= 0) {
			failedItems.add(info);
			c(position);
		}
	}

	@Override
	protected void bindIcon(FileHolder holder, FileInfo info)
	{
		// Files that failed once fall back to the static icon until clearItems.
		if (fileService.isShowThumbnail() && !failedItems.contains(info)) {
			boolean cache = fileService.isUseCache();
			if (info.kind == 70) {
				holder.iconImage.setVisibility(View.VISIBLE);
				glideRequest.b(info.file).a(holder.iconImage);
			} else if (info.kind == 30 || info.kind == 40) {
				// List mode uses the avatar size; detail and grid use the grid size.
				int size = (viewMode == MODE_LIST)
						? thumbnailSize : gridThumbnailSize;
				String key = buildCacheKey(info.lastModified, info.size);
				holder.thumbnailImage.setVisibility(View.VISIBLE);
				g_2
						.b(appContext)
						.a(info.file)
						.h()
						.a(size, size)
						.a()
						.a(new a.a.a.i.b_2(key))
						.a(cache ?
								a.a.a.d.b.b_2.RESULT : a.a.a.d.b.b_2.NONE)
						.a(this)
						.a(R.anim.fade_in)
						.a(holder.thumbnailImage);
			} else {
				super.bindIcon(holder, info);
			}
		} else {
			super.bindIcon(holder, info);
		}
	}

	/**
	 * Runs from FileAdapter's constructor, before this class's field initializers. These fields
	 * must stay without initializers, and failedItems must not be used here.
	 */
	@Override
	public void initResources(Context context)
	{
		super.initResources(context);

		thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
		gridThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.grid_item_size);

		glideRequest =
				g_2.b(context)
						.a(new ApkFileLoader(), File.class)
						.a(File.class).a(Bitmap.class)
						.b(thumbnailSize, thumbnailSize)
						.b(new ApkDecoder(context))
						.b(a.a.a.d.b.b_2.NONE)
						.b(this)
						.b(R.anim.fade_in);
	}

	@Override
	public void clearItems()
	{
		super.clearItems();
		failedItems.clear();
	}

	@Override
	public boolean onException(Exception e, File model, a.a.a.h.b.j<Bitmap> target, boolean isFirstResource)
	{
		markFailed(new FileInfo(model));
		return false;
	}

	@Override
	public boolean onResourceReady(Bitmap resource, File model, a.a.a.h.b.j<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
	{
		return false;
	}

	private int thumbnailSize;
	private int gridThumbnailSize;
	private final Set<FileInfo> failedItems = new HashSet<>();

	private e_2<File, File, Bitmap, Bitmap> glideRequest;

	public ThumbnailFileAdapter(Context context)
	{
		super(context);
	}
}
