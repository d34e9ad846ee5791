package com.cydevia.lagulinkinpark;

import android.os.AsyncTask;

// SKELETON: to be written
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback { void onResult(boolean success); }

    FileDeleteTask(FileDeleteCallback callback) {}

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
