/*
 * Maps exception classes to message resource IDs. getMessageId walks a throwable and its cause
 * chain and asks findMessageId about each link. findMessageId tries an exact class match first,
 * then the most specific registered supertype. If no link matches, getMessageId logs and returns
 * null.
 */
package welderex.hub;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ErrorMessageResolver {
    public final Map<Class<? extends Throwable>, Integer> mappings
            = new HashMap<Class<? extends Throwable>, Integer>();

    public Integer getMessageId(Throwable t) {
        // The guard caps the walk at 20 links. The loop also stops at a null cause or when the
        // chain returns to the original throwable.
        int guard = 20;
        Throwable current = t;
        do {
            Integer messageId = findMessageId(current);
            if (messageId != null) {
                return messageId;
            }
            current = current.getCause();
        } while (--guard > 0 && current != t && current != null); // avoid infinite loops

        Log.d(EventBus.TAG, "No specific message ressource ID found for " + t);
        return null;
    }

    protected Integer findMessageId(Throwable t) {
        Class<?> errorClass = t.getClass();
        Integer messageId = mappings.get(errorClass);
        if (messageId == null) {
            Class<? extends Object> closestMappedClass = null;
            for (Map.Entry<Class<? extends Throwable>, Integer> mapping : mappings.entrySet()) {
                Class<? extends Throwable> mappedClass = mapping.getKey();
                if (mappedClass.isAssignableFrom(errorClass)) {
                    // A candidate replaces the current one only when it is a subtype of it. With
                    // IOException and Exception both registered, a FileNotFoundException picks
                    // IOException whatever the map order. When two matches are unrelated, the one
                    // the HashMap iterates first is kept.
                    if (closestMappedClass == null || closestMappedClass.isAssignableFrom(mappedClass)) {
                        closestMappedClass = mappedClass;
                        messageId = mapping.getValue();
                    }
                }
            }
        }
        return messageId;
    }

    public ErrorMessageResolver register(Class<? extends Throwable> clazz, int resourceId) {
        // Registering a class again replaces its ID. The method returns this so calls can be
        // chained.
        mappings.put(clazz, resourceId);
        return this;
    }

}
