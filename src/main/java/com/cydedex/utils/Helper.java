/*
 * Provides static helpers shared by the screens and the download path. They show toasts, start
 * DownloadService, check connectivity, build the file name for a volume, and find or open that PDF
 * under the app's directory in external storage. getFormattedName, isFileExists and openPdfFile
 * together map a title and volume to the same file through getFile.
 */
package com.cydedex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.cydedex.services.AppElements;
import com.cydedex.services.DownloadService;

import java.io.File;

public class Helper {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void startDownload(Context context) {
        // The service is started with no extras, so what it downloads comes from its own state
        // rather than from this intent.
        context.startService(new Intent(context, DownloadService.class));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which gives false; the no-network test relies
        // on this.
        return info != null && info.isConnected();
    }

    /**
     * "Mishkat Shareef", "2", ".pdf" gives "Mishkat_Shareef_2.pdf".
     */
    public static String getFormattedName(String title, String volume, String extension) {
        // If the volume is empty, "Mishkat Shareef" gives "Mishkat Shareef " first, trim removes
        // the trailing space, and the result is "Mishkat_Shareef.pdf".
        return (title + " " + volume).trim().replaceAll("\\s+", "_") + extension;
    }

    public static boolean isFileExists(String name) {
        return getFile(name).isFile();
    }

    public static void openPdfFile(Context context, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(getFile(name)), "application/pdf");
        // NO_HISTORY keeps the viewer activity out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a PDF viewer, startActivity throws, and the user sees this toast instead of
            // a crash.
            showToast(context, "No application found to open PDF files");
        }
    }

    public static boolean isRunTimePermission() {
        // Runtime permission requests apply only from API 23 onward; older devices grant
        // permissions at install.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static File getFile(String name) {
        // The directory constant is joined to the name with no separator added, so it must end
        // with one; the test expects "/IslamicBooks/Mishkat_Shareef_1.pdf" under external storage.
        return new File(Environment.getExternalStorageDirectory(), AppElements.SKYELECTRIC_DIRECTORY + name);
    }
}
