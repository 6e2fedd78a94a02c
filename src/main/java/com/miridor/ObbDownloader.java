/*
 * Downloads the game's OBB data into the OBB directory, resuming from a ".part" staging file next
 * to the target. start hands control to ObbDownloadActivity in a fresh task. begin, guarded by the
 * shared running flag, shows a confirmation dialog. download then runs fetch on a worker thread
 * with retries and posts progress to the UpdaterScreen views kept in the static screen field. On
 * success the staging file replaces the output and the app relaunches itself. On failure a dialog
 * offers Retry (begin again) or Exit, and any exception message starting with "FATAL:" stops the
 * retries at once.
 */
package com.miridor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class ObbDownloader {
    private static final String DEFAULT_BASE_URL = "https://game.example/android36/obb/";
    /**
     * Read chunk size is 256 KiB; a single read may return fewer bytes, and only n bytes are
     * written.
     */
    private static final int BUFFER_SIZE = 256 * 1024;
    /**
     * With the backoff below, the sleeps after failed attempts are 2, 4, … 16 s, so eight
     * non-fatal failures wait about 72 s in total before the error dialog appears.
     */
    private static final int MAX_ATTEMPTS = 8;
    /**
     * Set by begin and cleared only by the Exit choice and by showFailure, so a second begin call
     * while a dialog or download is active returns at once; volatile because the worker thread and
     * the main thread both touch this class.
     */
    private static volatile boolean running;
    /**
     * Written by begin on the main thread and read by download before the worker starts, so begin
     * must have run first.
     */
    private static UpdaterScreen screen;

    private ObbDownloader() {
    }

    public static void start(final Activity game) {
        Intent boot = new Intent(game, ObbDownloadActivity.class);
        boot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        game.startActivity(boot);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Runs 300 ms after startActivity was issued and closes every activity in the
                // game's affinity.
                game.finishAffinity();
            }
        }, 300);
    }

    static void begin(final Activity activity) {
        // Re-entry guard: a repeated call does nothing until running is cleared.
        if (running) {
            return;
        }
        running = true;
        screen = UpdaterScreen.install(activity);
        screen.title.setText("Survival Heroes");
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final String assetName = obbName(activity);
        final long expectedSize = expectedSize(activity);
        final File output = new File(obbDirectory(activity), assetName);
        final File staging = new File(output.getPath() + ".part");
        // Size of an earlier interrupted download; it is shown to the user and later resumed by
        // fetch.
        long partial = staging.exists() ? staging.length() : 0;
        // Example: expected 500 MB with 200 MB already staged gives 300 MB in the message. When
        // version.ini gives no size (-1), the size is left out of the text.
        long remaining = expectedSize > 0 ? Math.max(0, expectedSize - partial) : 0;
        String message = "Lần đầu chơi cần tải dữ liệu game"
            + (expectedSize > 0 ? " (" + megabytes(remaining) + " MB)" : "")
            + " từ máy chủ.\nNên dùng Wi-Fi. Có thể tạm dừng và tiếp tục sau.";
        // The dialog is not cancelable, so the only ways out are to download or to exit.
        new AlertDialog.Builder(activity)
            .setTitle("Tải dữ liệu game")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Tải ngay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Called on the main thread; download sets up the status text and then moves
                    // the network work to its own thread.
                    download(activity, assetName, expectedSize, output, staging);
                }
            })
            .setNegativeButton("Thoát", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    running = false;
                    exit(activity);
                }
            })
            .show();
    }

    private static void exit(Activity activity) {
        // Finishing and then killing the process drops all static state, including running and
        // screen.
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static void download(final Activity activity, final String assetName, final long expectedSize,
                                 final File output, final File staging) {
        // Posts to the main looper; the worker thread must not touch the views directly.
        final Handler ui = new Handler(Looper.getMainLooper());
        final UpdaterScreen.ProgressBarView bar = screen.bar;
        final TextView status = screen.status;
        screen.title.setText("Đang tải dữ liệu game");
        status.setText("Đang kết nối máy chủ...");
        new Thread(new Runnable() {
            public void run() {
                String failure = null;
                // Each attempt calls fetch again, and fetch resumes from the staging file's
                // current length, so bytes written before a failure are kept.
                for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
                    try {
                        fetch(activity, assetName, expectedSize, staging, ui, bar, status);
                        failure = null;
                        break;
                    } catch (Exception e) {
                        // A null message falls back to toString, so failure is never null here and
                        // startsWith cannot throw.
                        failure = e.getMessage() == null ? e.toString() : e.getMessage();
                        // Fatal errors (directory, delete, disk space, HTTP 404/503, final rename)
                        // are not retried.
                        if (failure.startsWith("FATAL:")) {
                            break;
                        }
                        final String waiting = "Lỗi mạng, thử lại (" + attempt + "/" + MAX_ATTEMPTS + ")...";
                        ui.post(new Runnable() {
                            public void run() {
                                status.setText(waiting);
                            }
                        });
                        // Linear backoff: attempt 3 waits 6000 ms; the 30 s cap is never reached
                        // with 8 attempts.
                        long backoff = Math.min(30000L, 2000L * attempt);
                        try {
                            // An interrupt only shortens this wait; the loop still continues.
                            Thread.sleep(backoff);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // If every attempt failed, failure holds the last message, for example "HTTP 500",
                // and it is shown below.
                if (failure == null) {
                    // && binds tighter than ||, so renameTo runs only when no old output exists or
                    // it was deleted; a failed delete or rename becomes fatal.
                    if (output.exists() && !output.delete() || !staging.renameTo(output)) {
                        failure = "FATAL: không ghi được tệp dữ liệu";
                    }
                }
                final String finalFailure = failure;
                ui.post(new Runnable() {
                    public void run() {
                        if (finalFailure == null) {
                            relaunch(activity);
                        } else {
                            // Strips the "FATAL: " marker before display; non-fatal messages are
                            // shown as they are.
                            showFailure(activity, finalFailure.replace("FATAL: ", ""));
                        }
                    }
                });
            }
        }, "miridor-obb").start();
    }

    /**
     * Makes one HTTP attempt. It returns normally only when the staging file holds the whole file,
     * and otherwise throws. Callers treat messages starting with "FATAL:" as final.
     */
    private static void fetch(Activity activity, String assetName, long expectedSize, File staging,
                              Handler ui, UpdaterScreen.ProgressBarView bar, TextView status) throws Exception {
        File parent = staging.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new Exception("FATAL: không tạo được thư mục dữ liệu");
        }
        long done = staging.exists() ? staging.length() : 0;
        // A staging file larger than the expected size cannot be resumed, so it is deleted and the
        // download restarts from zero.
        if (expectedSize > 0 && done > expectedSize) {
            if (!staging.delete()) {
                throw new Exception("FATAL: không xóa được tệp tạm");
            }
            done = 0;
        }
        // The staging file is already complete, so no request is sent.
        if (expectedSize > 0 && done == expectedSize) {
            return;
        }
        if (expectedSize > 0) {
            // Remaining bytes plus a 64 MB margin. Example: 500 MB expected and 200 MB done needs
            // 364 MB free.
            long needed = expectedSize - done + 64L * 1024 * 1024;
            // availableBytes returns Long.MAX_VALUE when it cannot query the disk, so this check
            // then passes.
            if (availableBytes(parent) < needed) {
                throw new Exception("FATAL: không đủ bộ nhớ trống (cần khoảng " + megabytes(needed) + " MB)");
            }
        }
        URL url = new URL(baseUrl(activity) + assetName);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "MiriDor-ObbDownloader/1");
        // Asks the server to send only the bytes after the ones already staged.
        if (done > 0) {
            connection.setRequestProperty("Range", "bytes=" + done + "-");
        }
        int code;
        try {
            // If getting the response code throws, the connection is closed and the exception is
            // rethrown as non-fatal, so it is retried.
            code = connection.getResponseCode();
        } catch (Exception failure) {
            connection.disconnect();
            throw failure;
        }
        if (code == 416 && expectedSize > 0 && done == expectedSize) {
            return;
        }
        if (code == 200) {
            // A 200 means the server sent the whole file and ignored Range, so writing restarts at
            // offset 0; the setLength below truncates the old bytes.
            done = 0;
        } else if (code != 206) {
            connection.disconnect();
            // 404 and 503 end the retries; any other status outside 200/206 is retried.
            if (code == 404 || code == 503) {
                throw new Exception("FATAL: máy chủ chưa có dữ liệu game (HTTP " + code + ")");
            }
            throw new Exception("HTTP " + code);
        }
        // When the size is unknown, a 206 Content-Length counts only the remaining bytes, so done
        // is added back. Example: 100 bytes staged and a Content-Length of 400 gives a total of
        // 500. After a 200, done is 0.
        long total = expectedSize > 0 ? expectedSize : contentLength(connection);
        if (total > 0 && expectedSize <= 0) {
            total = total + done;
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream input = connection.getInputStream();
        RandomAccessFile out = new RandomAccessFile(staging, "rw");
        try {
            // Truncates anything past done, then positions at done, so new bytes append exactly
            // after the kept prefix.
            out.setLength(done);
            out.seek(done);
            long lastUiMs = 0;
            long speedMark = System.currentTimeMillis();
            long speedBase = done;
            long bps = 0;
            while (true) {
                int n = input.read(buffer);
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                done += n;
                long nowMs = System.currentTimeMillis();
                // Progress is posted at most every 250 ms to avoid flooding the main thread.
                if (nowMs - lastUiMs >= 250) {
                    if (nowMs > speedMark) {
                        // Bytes since speedMark per elapsed ms, scaled to seconds. Example: 3 MB
                        // in 1500 ms gives 2,097,152 B/s, shown as 2.0 MB/s.
                        bps = (done - speedBase) * 1000L / Math.max(1, nowMs - speedMark);
                    } else {
                        bps = 0;
                    }
                    // The speed window restarts every 2 s, so the speed shown tracks recent
                    // throughput.
                    if (nowMs - speedMark >= 2000L) {
                        speedMark = nowMs;
                        speedBase = done;
                    }
                    final long received = done;
                    final long end = total;
                    final long speed = bps;
                    ui.post(new Runnable() {
                        public void run() {
                            if (end > 0) {
                                // Progress is in thousandths of the total; 250 MB of 500 MB sets
                                // 500.
                                bar.setProgress((int) (received * 1000L / end));
                            }
                            status.setText(String.format(Locale.US, "%d / %s MB  ·  %.1f MB/s",
                                megabytes(received), end > 0 ? String.valueOf(megabytes(end)) : "?", speed / 1048576.0));
                        }
                    });
                    lastUiMs = nowMs;
                }
            }
            // A stream that ends early throws a non-fatal error, so the retry resumes from the
            // bytes already written.
            if (total > 0 && done != total) {
                throw new Exception("Tải chưa đủ (" + done + "/" + total + ")");
            }
        } finally {
            // Each close is attempted on its own and its errors are ignored, so a failed close
            // never hides the exception from the read loop.
            try {
                out.close();
            } catch (Exception ignored) {
            }
            try {
                input.close();
            } catch (Exception ignored) {
            }
            connection.disconnect();
        }
    }

    private static void showFailure(final Activity activity, String message) {
        // Clearing running lets Retry call begin again, which resumes from the staging file.
        running = false;
        new AlertDialog.Builder(activity)
            .setTitle("Tải dữ liệu thất bại")
            .setMessage(message + "\nPhần đã tải được giữ lại, bấm Thử lại để tải tiếp.")
            .setCancelable(false)
            .setPositiveButton("Thử lại", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    begin(activity);
                }
            })
            .setNegativeButton("Thoát", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    exit(activity);
                }
            })
            .show();
    }

    private static void relaunch(final Activity activity) {
        // Starts the app's launcher activity in a cleared task. The process is killed 1.5 s later,
        // which drops this class's static state.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launch);
        }
        activity.finish();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1500);
    }

    private static String obbName(Activity activity) {
        // The name is delegated to Boot333.obbName.
        return Boot333.obbName(activity);
    }

    private static File obbDirectory(Activity activity) {
        // The directory is delegated to Boot333.obbDirectory.
        return Boot333.obbDirectory(activity);
    }

    private static String baseUrl(Activity activity) {
        try {
            Bundle meta = activity.getPackageManager().getApplicationInfo(
                activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Reads the miridor.obbBaseUrl manifest meta-data. A missing or empty value, or a
            // failed lookup, falls back to DEFAULT_BASE_URL.
            String value = meta == null ? null : meta.getString("miridor.obbBaseUrl");
            if (value != null && value.length() > 0) {
                // A trailing slash is added so that appending assetName produces a path under the
                // base.
                return value.endsWith("/") ? value : value + "/";
            }
        } catch (Exception ignored) {
        }
        return DEFAULT_BASE_URL;
    }

    /**
     * Reads version.ini from assets and returns the first value under [app] whose key begins with
     * obbSize. Example: "obbSize = 524288000" gives 524288000. It returns -1 when the file, the
     * section or the key is missing, or the number does not parse.
     */
    private static long expectedSize(Activity activity) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("version.ini"), "UTF-8"));
            boolean inApp = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[")) {
                    // Section headers match case-insensitively; any other header turns inApp off
                    // again.
                    inApp = line.equalsIgnoreCase("[app]");
                } else if (inApp && line.startsWith("obbSize")) {
                    int at = line.indexOf('=');
                    if (at > 0) {
                        return Long.parseLong(line.substring(at + 1).trim());
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return -1;
    }

    private static long contentLength(HttpURLConnection connection) {
        // Returns -1 when the header is absent or not a number, which leaves the total unknown.
        String value = connection.getHeaderField("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static long availableBytes(File dir) {
        try {
            // With no parent directory, external storage is measured instead.
            File folder = dir == null ? Environment.getExternalStorageDirectory() : dir;
            StatFs stat = new StatFs(folder.getPath());
            if (Build.VERSION.SDK_INT >= 18) {
                return stat.getAvailableBytes();
            }
            // The block count is cast to long before multiplying so large volumes don't overflow
            // int. Any error below yields Long.MAX_VALUE.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception ignored) {
            return Long.MAX_VALUE;
        }
    }

    private static long megabytes(long bytes) {
        // Rounds up to whole MiB: 0 gives 0, 1 byte gives 1, 1048577 bytes gives 2.
        return ((bytes + (1024L * 1024L - 1)) / (1024L * 1024L));
    }
}
