/*
 * Opens a content URI read-only as an AssetFileDescriptor through the ContentResolver and closes
 * it again, giving the ContentLoader base class these two hooks and the data type. The resolver
 * and URI passed to the constructor go straight to that base class.
 */
package welderex.hub;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class AssetFileDescriptorLoader extends ContentLoader<AssetFileDescriptor> {
    @Override
    protected AssetFileDescriptor openDescriptor(Uri uri, ContentResolver contentResolver) throws FileNotFoundException {
        AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(uri, "r");
        // openAssetFileDescriptor can return null instead of throwing. Turning that into a
        // FileNotFoundException gives callers a single failure path.
        if (descriptor == null) {
            throw new FileNotFoundException("FileDescriptor is null for: " + uri);
        }
        return descriptor;
    }

    public AssetFileDescriptorLoader(ContentResolver contentResolver, Uri uri) {
        super(contentResolver, uri);
    }

    @Override
    @NonNull
    public Class<AssetFileDescriptor> getDataType() {
        return AssetFileDescriptor.class;
    }

    @Override
    protected void closeDescriptor(AssetFileDescriptor data) throws IOException {
        data.close();
    }
}
