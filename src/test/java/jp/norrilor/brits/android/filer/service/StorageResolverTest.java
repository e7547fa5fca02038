/*
 * Checks how StorageResolver maps a java.io.File to a DocumentFile using persisted tree grants. A
 * fake removable volume is registered with StorageManager, and StorageHolder is refreshed so the
 * card's folder and fsUuid are known. Grants are taken for a folder on the card, on primary
 * storage and on an unknown volume. Files covered by the card grant resolve to document URIs and
 * everything else falls back to a file URI. cacheDocument feeds later lookups only when caching is
 * on.
 */
package jp.norrilor.brits.android.filer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageResolverTest {
    /**
     * The authority of the platform's external storage documents provider, whose tree ids take the
     * form volume:path.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private Uri grant(String treeId) {
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, treeId);
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return tree;
    }

    @After
    public void forgetCard() {
        // The volume list and StorageHolder are shared state; without this reset the card would
        // stay registered for later tests.
        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        StorageHolder.getInstance(app).refresh();
    }

    @Test
    public void treeGrantsOnACardMapToItsFoldersAndOthersFallBackToFiles() throws Exception {
        File card = tmp.newFolder("card");
        // The fsUuid ABCD-1234 ties this volume to the tree ids granted below.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", card, "SD card", android.os.Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setFsUuid("ABCD-1234").setIsPrimary(false)
                        .setIsRemovable(true).build());
        StorageHolder.getInstance(app).refresh();
        Uri docs = grant("ABCD-1234:docs");
        grant("primary:Download");
        grant("FFFF-0000:docs");
        StorageResolver resolver = new StorageResolver(app, true);
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(docs, "ABCD-1234:docs"),
                resolver.findDocument(new File(card, "docs")).getUri());
        // docs2 only shares a prefix with the granted docs folder and is not covered by its grant.
        assertEquals("file", resolver.findDocument(new File(card, "docs2")).getUri().getScheme());
        // The grant on primary storage does not give the primary Download folder a document URI
        // here.
        assertEquals("file", resolver.findDocument(
                new File(Environment.getExternalStorageDirectory(), "Download")).getUri().getScheme());
        // A child of the granted folder that has not been cached falls back to a file URI.
        assertEquals("file", resolver.findDocument(new File(card, "docs/missing.txt")).getUri().getScheme());
        Uri sub = DocumentsContract.buildDocumentUriUsingTree(docs, "ABCD-1234:docs/sub");
        resolver.cacheDocument(DocumentFile.fromSingleUri(app, sub));
        assertEquals(sub, resolver.findDocument(new File(card, "docs/sub")).getUri());
        StorageResolver uncached = new StorageResolver(app, false);
        uncached.cacheDocument(DocumentFile.fromSingleUri(app, sub));
        // A resolver built with false ignores cacheDocument, so the same cached sub folder still
        // resolves to a file.
        assertEquals("file", uncached.findDocument(new File(card, "docs/sub")).getUri().getScheme());
    }
}
