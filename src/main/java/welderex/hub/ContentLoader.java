package welderex.hub;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one kind of data of a content Uri through a ContentResolver: a subclass opens it, names
 * its type and closes it.
 */
public abstract class ContentLoader<T> {
    protected final ContentResolver contentResolver;
    protected final Uri uri;

    public ContentLoader(ContentResolver contentResolver, Uri uri) {
        this.contentResolver = contentResolver;
        this.uri = uri;
    }

    protected abstract T openDescriptor(Uri uri, ContentResolver contentResolver) throws FileNotFoundException;

    @NonNull
    public abstract Class<T> getDataType();

    protected abstract void closeDescriptor(T data) throws IOException;
}
