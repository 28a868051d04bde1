/*
 * Judges a stored plugin copy stale only when its byte length differs from the source plugin file,
 * and logs both paths and lengths first.
 */
package androidx.pluginmgr.verify;

import androidx.pluginmgr.utils.Trace;

import java.io.File;

/**
 * simple verifier, length not equals.
 */
public class SimpleLengthVerifier implements PluginOverdueVerifier {

    @Override
    public boolean isOverdue(File originPluginFile, File targetExistFile) {
        Trace.store("CheckFile Overdue, org " + originPluginFile + " " + originPluginFile.length() + " tar " + targetExistFile + " " + targetExistFile.length());
        // A missing file has length 0, so a same-length file with changed content still counts as
        // current.
        return originPluginFile.length() != targetExistFile.length();
    }
}
