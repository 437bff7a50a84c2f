/*
 * Reads asset files as UTF-8 text on a background thread and hands the text to a LoadFileInterface
 * listener on the main thread.
 */
package ro.velsatra.dailybibleapp.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class LoadFileTask extends AsyncTask<String, Void, String> {
    public LoadFileInterface listener;
    public Context context;

    public LoadFileTask (LoadFileInterface listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        int charsRead;
        Writer writer;
        String jsonString = "";
        // The text is overwritten for each path, so only the last path's text is returned. With no
        // paths, the result is an empty string.
        for (String filePath : params) {
            writer = new StringWriter();
            try {
                InputStream inputStream = context.getResources().getAssets().open(filePath);
                char[] buffer = new char[2048];
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                // Copies the file in chunks of up to 2048 chars until read reports end of stream
                // with -1.
                while ((charsRead = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, charsRead);
                }
                inputStream.close();
            } catch (Exception ignored) {}
            jsonString = writer.toString();
        }
        return jsonString;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread, so the listener may touch views directly.
        listener.loadComplete(result, context);
    }
}
