/*
 * Copies one PDF asset into internal storage and opens it in a viewer through a FileProvider
 * content URI. runIntent runs every step in order: it looks up the asset name in a string
 * resource, ensures a folder, copies the asset, builds the URI and queries for default PDF
 * viewers. A found viewer leads to a generic launch. No viewer, or a failed launch, leads to
 * openUsingAdobe, which pins one reader package and, if that is missing, shows a dialog pointing
 * to a store page. The class holds no fields.
 */
package com.mivorio.dev741423.app815145;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf52099 {

    /**
     * True if the class-named folder under getFilesDir() exists or mkdirs makes it; false only on
     * failure, which halts runIntent. The copy is written directly in getFilesDir(), not in this
     * folder.
     */
    private boolean createActivityFolder(Context context) {
        File activityfolder = new File(context.getFilesDir() + File.separator + "Pdf52099");
        if (!activityfolder.exists()) {
            if (!activityfolder.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    // Copies the named asset into the given file, replacing any previous copy.
    private boolean createProviderFile(Context context, String file, File providerfile) {
        // An existing copy is deleted first so each run writes the current asset; the boolean that
        // delete returns is ignored.
        if (providerfile.exists()) {
            providerfile.delete();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getAssets().open(file);
            os = new FileOutputStream(providerfile);
            // The 1024-byte buffer is refilled until read reports end of stream; a 3000-byte
            // asset, for instance, is written as 1024, 1024 and 952 bytes.
            int length;
            byte[] buffer = new byte[1024];
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            } // while
            // The finally block still runs after this return, closing both streams on the success
            // path too.
            return true;
        } catch (IOException e) {
            // Opening or copying failed; returning false below keeps runIntent from building a URI
            // for a partial or absent file.
            e.printStackTrace();
        } finally {
            close(is);
            close(os);
        }
        return false;
    }

    /**
     * Tolerates null for a stream that never opened, and logs a close failure so the second close
     * in the finally block still happens.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only for querying installed viewers, so no permission flag is needed.
     */
    private Intent getBasePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The launched intent needs FLAG_GRANT_READ_URI_PERMISSION so the viewer can read the content
     * URI, which belongs to this app's FileProvider.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
    
    /**
     * A single resolving activity is enough to return true. A null context or an empty or null
     * list gives false.
     */
    boolean isMoreThanOnePDFReaderInstalled(Context context, Uri uri) {
        if (context != null) {
            boolean onemoreapps = false;

            Intent intent = getBasePDFIntent(uri);
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY filters to activities declaring CATEGORY_DEFAULT, the ones
            // startActivity can reach with an implicit intent.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (list != null && !list.isEmpty()) {
                onemoreapps = true;
            }

            if (onemoreapps) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches one fixed reader package, or offers a dialog that sends the user to a store listing
     * when that package is not installed.
     */
    void openUsingAdobe(final Context context, Uri uri) {
        Intent intent;
        if (context == null && uri == null) {
            return;
        }
        intent = getDataAndTypePDFIntent(uri);
        // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
        // absent, which triggers the dialog.
        intent.setPackage("com.adobe.reader");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Adobe Reader");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        String packageName;
                        // MarketLinks checks choose the store, and the else branch is the default.
                        // Every branch hands an app-scheme link plus a web fallback to
                        // MarketLinks.openLink.
                        if (MarketLinks.isAmazon()) {

                            packageName = "com.adobe.reader";
                            String href = "amzn://apps/android?p=" + packageName;
                            String webLink = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
                            MarketLinks.openLink(context, href, webLink);
                        } else if (MarketLinks.isSamsung()) {

                            // Here the app link comes from a MarketLinks helper, and the fallback
                            // is a web search instead of a package page.
                            String href = MarketLinks.getSamsungAppLink("com.adobe.reader");
                            String webLink = "http://www.samsungapps.com/topApps/search.as?q=PDF";
                            MarketLinks.openLink(context, href, webLink);
                        } else {

                            packageName = "com.adobe.reader";
                            String href = "market://details?id=" + packageName;
                            String webLink = "https://play.google.com/store/apps/details?id=" + packageName;
                            MarketLinks.openLink(context, href, webLink);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The No button just dismisses the dialog.
                        dialog.cancel();
                    }
                });
                // create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();

            } catch (ActivityNotFoundException e2) {
                // Only covers a throw while building or showing the dialog; the Yes button's link
                // opens later, outside this try.
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
        uri.toString();
    }

    /**
     * Tries whatever viewer the system resolves and falls back to openUsingAdobe if nothing
     * accepts the intent.
     */
    void openUsingGenericViewer(final Context context, final Uri uri) {
        Intent intent;
        if (context == null && uri == null) {
            return;
        }
        intent = getDataAndTypePDFIntent(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUsingAdobe(context, uri);
        }
    }

    /**
     * The Context must be able to start activities and show an AlertDialog, as both fallback paths
     * rely on it.
     */
    public void runIntent(Context context) {
        // The same asset name opens the asset and names the copy in getFilesDir().
        String file = context.getApplicationContext().getResources().getString(R.string.Pdf52099_pdf);

        // An empty name skips all work, and && keeps the folder from being created in that case.
        if (!file.isEmpty() && createActivityFolder(context)) {
            File providerfile = new File(context.getFilesDir(), file);
            if (createProviderFile(context, file, providerfile)) {

                // getUriForFile throws if the file is outside what the FileProvider registered
                // under this authority exposes.
                Uri uri = FileProvider.getUriForFile(context, "com.mivorio.dev741423.app815145", providerfile);

                // The generic launch is tried when a viewer resolves; otherwise the fixed reader
                // is tried directly.
                if (isMoreThanOnePDFReaderInstalled(context, uri)) {
                    openUsingGenericViewer(context, uri);
                } else {
                    openUsingAdobe(context, uri);
                }
            }
        }
    }
}
