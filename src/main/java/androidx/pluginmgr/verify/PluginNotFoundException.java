package androidx.pluginmgr.verify;

import android.util.AndroidException;

/**
 * plugin is not exist on plugin array
 */
public class PluginNotFoundException extends AndroidException {

    public PluginNotFoundException(String name) {
        super(name);
    }
}
