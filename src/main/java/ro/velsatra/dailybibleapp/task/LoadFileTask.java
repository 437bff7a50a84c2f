package ro.velsatra.dailybibleapp.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Reads asset files as UTF-8 text off the main thread and passes the text to the listener.
 */
public class LoadFileTask extends AsyncTask<String, Void, String> {
    public LoadFileInterface mylistner;
    public Context context;

    public LoadFileTask (LoadFileInterface mylistner, Context context) {
        this.mylistner = mylistner;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        int fileSize;
        Writer writer;
        String jsonString = "";
        // Each path is read in turn, but only the last file's text is returned. With no paths the
        // result is "".
        for (String filePath : params) {
            writer = new StringWriter();
            try {
                InputStream inputStream = context.getResources().getAssets().open(filePath);
                char[] buffer = new char[2048];
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                while ((fileSize = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, fileSize);
                }
                inputStream.close();
            } catch (Exception ignored) {}
            jsonString = writer.toString();
        }
        return jsonString;
    }

    @Override
    protected void onPostExecute(String result) {
        mylistner.loadComplete(result, context);
    }
}
