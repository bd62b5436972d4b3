package com.elratec.berbezakastathomasarya;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a background thread and hands the outcome to
 * its DeleteCallback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void delete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        this.callback.delete(success);
    }
}
