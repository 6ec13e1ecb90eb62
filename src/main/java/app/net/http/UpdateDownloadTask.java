/*
 * Downloads an update package in the background and hands it to the system installer. The caller
 * builds the task with the progress popup and a Context, then executes it with a route as the
 * first parameter. onPreExecute holds a partial wake lock, doInBackground streams the HTTP body
 * into a fixed file at the external storage root while publishing percentages to the popup, and
 * onPostExecute or onCancelled releases the lock. A null result means success and leads to the
 * install intent; any other result shows a failure toast.
 */
package app.net.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.popup.UpdatePopWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.renvodor.masses.R;

/**
 * Raw AsyncTask, so params, progress and result are plain Objects cast inside each callback.
 */
public class UpdateDownloadTask extends AsyncTask {

    /**
     * Acquired in onPreExecute and released in whichever of onPostExecute or onCancelled AsyncTask
     * calls, as it calls only one.
     */
    public PowerManager.WakeLock wakeLock;
    public Context context;
    /**
     * Set when the download target is chosen; onPostExecute builds its File from the same
     * directory and name rather than from this field.
     */
    public String filePath;
    public UpdatePopWindow dialog;

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        Log.e("app  update->", "onPreExecute");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, UpdateDownloadTask.class.getName());
        wakeLock.acquire();
    }

    /**
     * context must be non-null before execute, because onPreExecute uses it to reach the power
     * service.
     */
    public UpdateDownloadTask(UpdatePopWindow dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public Object doInBackground(Object[] params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(HttpUtils.route((String) params[0]));
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Any status other than 200 ends the task with a message and no file written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // -1 when the server sends no length, in which case progress is never published.
            int fileLength = connection.getContentLength();
            File file;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                File sdCardRoot = Environment.getExternalStorageDirectory();
                if (!sdCardRoot.exists()) {
                    if (!sdCardRoot.getParentFile().exists()) {
                        sdCardRoot.getParentFile().mkdirs();
                    }
                }
                // A fixed name at the storage root, so each download overwrites the previous
                // package and onPostExecute finds it at the same path.
                file = new File(sdCardRoot, "__temp.apk");
                filePath = file.getPath();
                Log.e("TAG", "file=" + file.getPath());
            } else {
                String message = context.getResources().getString(R.string.about_update_no_SDCARD);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                file = null;
            }
            input = connection.getInputStream();
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Checked per 4096-byte chunk; returning null here leads to onCancelled, not the
                // install step.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // total is a long so total times 100 cannot overflow; e.g. 2,048,000 of 4,096,000
                // bytes publishes 50.
                if (fileLength > 0)
                    publishProgress(new Integer[] {(int) (total * 100 / fileLength)});
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            // Any exception, including one from opening the output file, becomes a non-null result
            // that onPostExecute turns into the failure toast.
            return e.toString();
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
                ignored.toString();
            }
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Object[] progress) {
        super.onProgressUpdate((Integer[])progress);
        // Runs on the main thread and forwards the latest percentage to the popup.
        dialog.setProgress(((Integer[])progress)[0]);
    }

    @Override
    public void onPostExecute(Object result) {
        // Lock release and popup dismissal come before the outcome check, so both success and
        // failure leave them cleaned up.
        wakeLock.release();
        dialog.dismiss();
        if (result != null) {
            // A refused or broken download leaves no package to install.
            Toast.makeText(context, R.string.server_update_fail, Toast.LENGTH_LONG).show();
            return;
        }
        Log.i("app  update->", "update");
        File file = new File(Environment.getExternalStorageDirectory(), "__temp.apk");
        Uri uri;
        if (context != null) {
            String fp = "net.renvodor.masses.fileProvider";
            Log.e("app  update->", "filePath=" + filePath + ",fp=" + fp);
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // the storage root, or getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(context.getApplicationContext(), fp, file);
        } else {
            Log.i("app  update->", "null.");
            throw new NullPointerException();
        }
        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // Replaces the action set by the constructor, so the intent goes out as ACTION_VIEW with
        // the package-archive MIME type.
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI; NEW_TASK is needed when context is not an
        // Activity.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    @Override
    public void onCancelled() {
        wakeLock.release();
    }
}
