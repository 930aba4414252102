/*
 * Fetches the sound file list from the server in the background and compares it with the list
 * saved under SOUNDFILE_BACKUP. It deletes files that are no longer listed and downloads new or
 * changed files into the app's private storage. During the download, a horizontal progress dialog
 * advances by the bytes read, and the result is reported to the listener. configure must be called
 * before execute, because doInBackground reads requestHeaders and onPostExecute calls the
 * listener. An empty, unreadable or fully cached list counts as success; a failure to download any
 * file makes the result false.
 */
package info.zenberex.fwe.anotherprince;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 *  バックグラウンドで、サウンドファイルのリストをサーバから取得し、
 *  前回のリストと比較して必要なファイルをダウンロードする
 */
public final class SoundDownloadTask extends AsyncTask<String, Integer, Boolean> {
    private DownloadListener listener;
    MainActivity activity = null;
    ProgressDialog progressDialog = null;
    private Map <String, String> requestHeaders;

    /**
     * Callers override onComplete; the default does nothing.
     */
    public static class DownloadListener {

        public void onComplete(Boolean isSuccess) {
        }
    }

    /**
     * The activity must be a MainActivity, since its readStream is used and the cast fails
     * otherwise.
     */
    public SoundDownloadTask(Activity _activity){
        activity = (MainActivity)_activity;
    }

    @Override
    protected void onPreExecute(){
        // The dialog is built only once per task and is shown before the background work starts.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Now Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
        }
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {

        HttpURLConnection urlConnection = null;
        // 初期はurlを渡す
        String targetUrl = params[0] + "game/manageapi/filelist";
        String json = "";

        Gson gson = new Gson();

        SharedPreferences prefs = activity.getSharedPreferences("user_pref", Activity.MODE_PRIVATE);

        // レスポンス値を得るために接続
        try {
            URL url = new URL(targetUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // requestHeaders must already have been set by configure.
            for (String key : requestHeaders.keySet()){
                // リクエストヘッダを設定
                urlConnection.addRequestProperty(key, requestHeaders.get(key));
            }

            urlConnection.connect();
            // Any status other than 200 leaves json empty.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                json = activity.readStream(urlConnection.getInputStream());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        // A failed or empty list fetch returns success, so the caller carries on with the files
        // already stored.
        if(json.length() == 0) {
            AppLogger.log("ファイルリストが空です");
            return true;
        }

        AppLogger.log("FileList: " + json);

        Type type = new TypeToken<ArrayList<FileEntry>>(){}.getType();
        List<FileEntry> fileEntries = parseFileList(json);

        if(fileEntries == null) { AppLogger.log("ファイルリストJSON変換エラー");
            return true;
        }
        // Total bytes to fetch, summed from each entry's size string; that string must be a
        // decimal integer, or parseInt throws.
        int size = 0;
        for(FileEntry fe: fileEntries){
            size += Integer.parseInt(fe.size);
        }

        // 不必要にDownloadしないよう、ファイル前後のリストを比較
        List<FileEntry> downloads = new ArrayList<FileEntry>(fileEntries);
        List<FileEntry> backups = gson.fromJson(prefs.getString("SOUNDFILE_BACKUP", null), type);
        if(backups != null) {
            Iterator<FileEntry> it = backups.iterator();
            while (it.hasNext()) {
                FileEntry backup = it.next();
                boolean isOutdated = true;
                // An entry matching a saved entry on both name and checksum is dropped from
                // downloads, and its size is subtracted. A saved entry with no match has its file
                // deleted and is removed from backups. For example, a server list A(c1,100),
                // B(c2,200) with saved A(c1), C(c3) leaves downloads [B], size 200, backups [A],
                // and C is deleted.
                for (int i = 0; i < downloads.size(); i++) {
                    FileEntry current = downloads.get(i);
                    if (backup.fileName.equals(current.fileName) &&
                            backup.checksum.equals(current.checksum)) {
                        downloads.remove(current);
                        size -= Integer.parseInt(current.size);
                        isOutdated = false;
                    }
                }

                // 新しいリストにないファイルは削除
                if(isOutdated){
                    activity.deleteFile(backup.fileName);
                    it.remove();
                }
            }
        }

        if(backups == null){
            backups = new ArrayList<FileEntry>();
        }

        // The pruned list is saved before any download, so deleted files are no longer recorded.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SOUNDFILE_BACKUP", gson.toJson(backups));
        editor.apply();

        AppLogger.log("ダウンロードサイズ： " + size);
        // A size of 0 means every file is already stored; otherwise the bar's maximum is the total
        // byte count.
        if(size == 0){
            return true;
        }else {
            progressDialog.setMax(size);
        }

        boolean isDownloaded = true;
        // Each file is written under its fileName, replacing any old copy. It is added to the
        // saved list right after it finishes, so a later run skips it even if other files fail.
        for (FileEntry download : downloads) {

            try {
                URL url = new URL(download.url);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream contIn = con.getInputStream();
                    DataInputStream dataInput = new DataInputStream(contIn);
                    FileOutputStream contStream = activity.openFileOutput(download.fileName, Activity.MODE_PRIVATE);
                    DataOutputStream dataOutput = new DataOutputStream(contStream);

                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = dataInput.read(buffer)) != -1) {
                        // publishing the progress....
                        publishProgress(count);
                        dataOutput.write(buffer, 0, count);
                    }

                    dataInput.close();
                    contStream.close();
                    dataInput.close();
                    contIn.close();

                    backups.add(download);
                    editor.putString("SOUNDFILE_BACKUP", gson.toJson(backups));
                    editor.apply();
                } else {
                    // A status other than 200 marks the run as failed but continues with the
                    // remaining files.
                    isDownloaded = false;
                }
            } catch (IOException e) {
                AppLogger.log("ダウンロードエラー: " + download.fileName);
                e.printStackTrace();
                isDownloaded = false;
            }
        }

        if(isDownloaded){
            // After a complete run, the saved list becomes the server's full list.
            editor.putString("SOUNDFILE_BACKUP", gson.toJson(fileEntries));
            editor.apply();
        }

        return isDownloaded;
    }

    /**
     * json文字列をファイル情報のリストに変換
     * @param json
     */
    List<FileEntry> parseFileList(String json){
        // Returns null when Gson rejects the JSON, which the caller treats as an empty result.
        List<FileEntry> output = null;
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<FileEntry>>(){}.getType();
        try {
            output = gson.fromJson(json, type);
        } catch (JsonSyntaxException e){
            AppLogger.log("Json Convert Error: JsonSyntaxException");
            return null;
        } catch (JsonParseException e){
            AppLogger.log("Json Convert Error: JsonParseException");
            return null;
        }
        return output;
    }

    /**
     * Each update adds one chunk's byte count, so the bar reaches its maximum when all listed
     * bytes have been read.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // プログレスバーを進める
        progressDialog.incrementProgressBy(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // The dialog is dismissed before the listener runs.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        listener.onComplete(isSuccess);
    }

    /**
     * Must be called before execute; both values are used without null checks.
     */
    public void configure(DownloadListener listener, Map<String, String> requestHeaders){
        this.listener = listener;
        this.requestHeaders = requestHeaders;
    }
}
