/*
 * Writes a list of collected readings to a spreadsheet in the shared Documents folder and returns
 * an ExportFile describing where it went. On Android 9 and lower it writes to a file path
 * directly, and on newer versions it asks MediaStore for an entry and writes through its stream.
 * That stream then receives a one-sheet workbook with a header row and one row per reading. Null
 * comes back for an empty list, when no stream could be opened, or when writing fails.
 */
package hti.com.bnct.irthermometer.tools;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import hti.com.bnct.irthermometer.Config;
import hti.com.bnct.irthermometer.R;
import hti.com.bnct.irthermometer.XApplication;
import hti.com.bnct.irthermometer.bean.CollectEntry;
import hti.com.bnct.irthermometer.bean.ExportFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class Filetools {
    public static ExportFile export_excel_entrys(List<CollectEntry> list, String excel_name, Config.Unit unit){
        if (list == null || list.size() <= 0){
            return null;
        }
        ExportFile exportFile = new ExportFile();
        OutputStream os = null;
        // MediaStore's RELATIVE_PATH column exists from API 29, so API 28 and below use a direct
        // path, which relies on external-storage write access.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            File documentFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
            File excel_file = new File(documentFile.getAbsolutePath() + File.separator + excel_name);
            try {
                // An earlier export with the same name is removed first, and if creation throws,
                // the file is removed while opening the stream below is still attempted.
                if (excel_file.exists()) {
                    excel_file.delete();
                }
                excel_file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                if (excel_file.exists()) {
                    excel_file.delete();
                }
            }
            try {
                // The file is recorded in the result only when the stream opens, and on failure os
                // stays null so the method returns null below.
                os = new FileOutputStream(excel_file);
                exportFile.setExport_file(excel_file);
            } catch (Exception e) {
                e.printStackTrace();
                if (excel_file.exists()) {
                    excel_file.delete();
                }
            }
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, excel_name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS);
            // A null uri or a failed open leaves os null, and the uri is recorded only once its
            // stream is open.
            Uri uri = XApplication.getAppContext().getContentResolver().insert(MediaStore.Files.getContentUri("external"), contentValues);
            if (uri != null){
                try {
                    os = XApplication.getAppContext().getContentResolver().openOutputStream(uri);
                    exportFile.setExport_uri(uri);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        if (os == null) {
            return null;
        }
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(os);
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);
            Label label = new Label(0, 0, "Temperature");
            sheet.addCell(label);
            label = new Label(1, 0, "Time");
            sheet.addCell(label);
            label = new Label(2, 0, "Unit");
            sheet.addCell(label);
            String unit_str;
            if (unit == Config.Unit.UNIT_C){
                unit_str = XApplication.getAppContext().getString(R.string.home_unit_c);
            }else {
                unit_str = XApplication.getAppContext().getString(R.string.home_unit_f);
            }
            // Row 0 holds the headers, so data starts at row 1 and advances one row per entry.
            int index = 1;
            for (CollectEntry entry : list) {
                // Stored values are converted from Celsius to the requested unit, and the same
                // unit label is written on every row.
                float temperature = CommonTools.temperature_unit_convert(entry.getValue(), Config.Unit.UNIT_C, unit);
                // Formats to one decimal place, as in 98.6, using the default locale, so some
                // locales print a comma separator.
                label = new Label(0, index, String.format("%.1f", temperature));
                sheet.addCell(label);
                // The entry time is read as milliseconds since the epoch and shown in the
                // application's date format.
                label = new Label(1, index, XApplication.get_date_format().format(new Date(entry.getTime())));
                sheet.addCell(label);
                label = new Label(2, index, unit_str);
                sheet.addCell(label);
                index += 1;
            }
            workbook.write();
            workbook.close();
            os.close();
            os.flush();
            return exportFile;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write still lets go of the file.
            try {
                os.close();
            } catch (Exception ignored) {
            }
            return null;
        }
    }
}
