/*
 * Holds an exported file as a File, a Uri or both, and get_share_uri picks which one to hand out.
 */
package hti.com.bnct.irthermometer.bean;

import android.net.Uri;

import java.io.File;

public class ExportFile {

    private File export_file;

    private Uri export_uri;

    public File getExport_file() {
        return export_file;
    }

    public void setExport_file(File export_file) {
        this.export_file = export_file;
    }

    public Uri getExport_uri() {
        return export_uri;
    }

    public void setExport_uri(Uri export_uri) {
        this.export_uri = export_uri;
    }

    /**
     * A set Uri is returned first. Otherwise the File is used only if it exists on disk; if
     * neither is available the result is null.
     */
    public Uri get_share_uri(){
        if(export_uri != null)
            return export_uri;

        if(export_file != null && export_file.exists())
            return Uri.fromFile(export_file);

        return null;

    }

}
