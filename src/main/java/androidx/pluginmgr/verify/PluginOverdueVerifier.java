package androidx.pluginmgr.verify;

import java.io.File;

/**
 * Plugin is overdue verifier
 */
public interface PluginOverdueVerifier {
    public boolean isOverdue(File originPluginFile, File targetExistFile);
}
