/*
 * Shadows Resources.getText so a string resource can be replaced by its entry name through the
 * static values map; ids with no entry fall through to the normal lookup.
 */
package com.bravimex.webapp.core;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/** Gives a setting (a string resource) another value than the shipped one, for one test. */
@Implements(Resources.class)
public class ShadowSettings extends ShadowResources {
    /**
     * Static and keyed by entry name, so values outlive a single test unless removed.
     */
    static final Map<String, String> values = new HashMap<String, String>();

    @RealObject
    private Resources resources;

    @Implementation
    protected CharSequence getText(int id) {
        String value = values.get(resources.getResourceEntryName(id));
        // The @Direct reflector call reaches the unshadowed getText, so the fallback does not
        // recurse into this method.
        return value != null ? value : reflector(ResourcesText.class, resources).getText(id);
    }

    @ForType(Resources.class)
    interface ResourcesText {
        @Direct
        CharSequence getText(int id);
    }
}
