/*
 * Shows user avatars and device pictures in a view, preferring a cached file in the application's
 * avatar directory and otherwise downloading it there and loading it again once the download
 * succeeds. Only CircleImageView targets are changed by the show helpers. User avatars are cached
 * under a name built from the last segment of their URL, while device pictures use the stored
 * picture string itself as a relative file name, checked to stay inside the avatar directory. The
 * instance keeps the set of URLs with a download in flight, so one shared loader does not start
 * the same download twice.
 */
package com.melnovan.mynt.util;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.melnovan.common.util.ImageUtils;
import com.melnovan.common.net.DownloadAsyncTask;
import com.melnovan.mynt.LossSettings;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.UserCloudApi;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.uix.view.widget.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public class AvatarLoader {

    /**
     * URLs whose download has been requested and whose listener has not yet fired; downloadAvatar
     * returns early for any URL already here.
     */
    private HashSet<String> pendingUrls = new HashSet<>();

    public AvatarLoader() {
    }

    /**
     * Cache file name for a user's avatar, derived from the avatar URL by fileNameOf; def comes
     * back when there is no usable name.
     */
    public static String avatarFileName(UserCloudApi.UserPrefs prefs, String def) {
        String imageUrl = prefs.getAvatar();
        return fileNameOf(imageUrl, def);
    }

    /**
     * Keeps only the text after the last '/' and appends ".jpg": "a/b/u17" gives "u17.jpg", "u17"
     * with no slash gives "u17.jpg", while null, "" or a URL ending in '/' such as "a/b/" gives
     * def.
     */
    public static String fileNameOf(String imageUrl, String def) {
        String avatarFile = def;
        if (!TextUtils.isEmpty(imageUrl)) {
            String imageFileName = imageUrl;
            int index = imageFileName.lastIndexOf('/');
            if (index != -1) {
                imageFileName = imageFileName.substring(index + 1);
                if (TextUtils.isEmpty(imageFileName)) {
                    return def;
                }
            }
            avatarFile = imageFileName + ".jpg";
        }

        return avatarFile;
    }

    public void loadAvatar(View v, UserCloudApi.UserPrefs prefs) {
        long userId = prefs.getUserId();
        String imageUrl = prefs.getAvatar();
        loadAvatarById(v, userId, imageUrl);
    }

    /**
     * An empty URL shows the default avatar; a URL ending in '/' also deletes this user's cached
     * files; otherwise the cached file is shown or, if absent or empty, downloaded and then shown.
     */
    public void loadAvatarById(View v, long userId, String imageUrl) {
        // Show default icon.
        if (imageUrl == null || imageUrl.equals("")) {
            showDefaultAvatar(v);
            return;
        }

        File fileAvatar = MyntApplication.getInstance().getDirAvatar();

        // An empty default is passed so that an empty result can only mean the URL ended in '/',
        // since the empty URL was handled above.
        String fileName = fileNameOf(imageUrl, "");
        if (TextUtils.isEmpty(fileName)) {
            // Prefix match: for user 42 this removes "42.jpg" and any name starting with it, but
            // not "142.jpg".
            deleteFilesWithPrefix(fileAvatar, String.valueOf(userId) + ".jpg");
            showDefaultAvatar(v);
        } else {
            File imageFile = new File(fileAvatar, fileName);

            // The image file exist already, load from it.
            if (!loadFromFile(v, imageFile)) {
                // Runs only after a successful download and re-reads the path the download wrote
                // to; unlike the device path, nothing is shown meanwhile, so the view keeps what
                // it had.
                Runnable completion = () -> loadFromFile(v, new File(fileAvatar, fileName));

                // Download the image from given URL.
                downloadAvatar(v, imageUrl, imageFile.toString(), completion);
            }
        }
    }

    /**
     * Padding 15 here and 0 in showBitmap, so the default icon sits inset while a real photo fills
     * the circle.
     */
    private void showDefaultAvatar(View v) {
        if (v instanceof CircleImageView) {
            CircleImageView imageView = (CircleImageView) v;
            imageView.setPadding(15);
            imageView.setImageResource(R.drawable.user_thumbnail_default_88dp);
            imageView.setBackgroundColor("000000");
        }
    }

    public void loadImage(View v, DeviceState device) {
        loadImageWithBackground(v, device, true);
    }

    /**
     * background decides whether the default image gets its scenario color; a null device changes
     * nothing.
     */
    public void loadImageWithBackground(View v, DeviceState device, boolean background) {
        if (device == null) {
            return;
        }

        // refresh display image
        String imageUrl = device.getPic();

        // Show default icon.
        if (TextUtils.isEmpty(imageUrl)) {
            showDefaultImage(v, device, background);
            return;
        }

        File fileBitmap = MyntApplication.getInstance().getDirAvatar();
        // The picture string is used as is, so a value with separators becomes a path below the
        // avatar directory.
        String fileName = imageUrl;

        File imageFile = new File(fileBitmap, fileName);
        // Rejects names that resolve outside the directory, such as one starting with "../",
        // before anything is read or downloaded.
        if (!isInsideDir(fileBitmap, imageFile)) {
            showDefaultImage(v, device, background);
            return;
        }

        // The image file exist already, load from it.
        if (!loadFromFile(v, imageFile)) {
            // The default is shown first so the view has an image while the download runs; the
            // completion replaces it on success.
            showDefaultImage(v, device, background);
            Runnable completion = () -> {
                File temp = new File(MyntApplication.getInstance().getDirAvatar(), fileName);
                loadFromFile(v, temp);
            };
            // Download the image from given URL.
            downloadAvatar(v, imageUrl, imageFile.toString(), completion);
        }
    }

    /**
     * Background takes the scenario color only when setBgColor is true and a scenario exists,
     * otherwise the fixed value below. Icon: usage -1 with device type 1 gets the GPS icon, other
     * cases the scenario's large icon; with no scenario the icon is left as it was.
     */
    private void showDefaultImage(View v, @Nullable DeviceState device, boolean setBgColor) {
        if (v instanceof CircleImageView) {
            CircleImageView avatar = (CircleImageView) v;
            avatar.setPadding(15);
            LossSettings.LossScenario s = LossSettings.getScenario(device.getUsage());

            // show default background color
            if (setBgColor && s != null) {
                avatar.setBackgroundColor(s.getColorHex());
            } else {
                avatar.setBackgroundColor("00000000");
            }
            // show default icon
            if (s != null) {
                if (device.getUsage() == -1
                        && device.getDeviceType() == 1) {
                    avatar.setImageResource(R.drawable.loss_settings_gps_55dp);
                } else {
                    avatar.setImageResource(s.getLargeIconRes());
                }
            }
        }
    }

    /**
     * Returns the device's color gradient string, or the scenario's color hex when the gradient is
     * null, empty or the literal text "null".
     */
    public String getDisplayName(DeviceState device) {
        LossSettings.LossScenario s = LossSettings.getScenario(device.getUsage());
        if (device.getUsageColorGradient() == null
                || device.getUsageColorGradient().equals("")
                || device.getUsageColorGradient().equals("null")) {
            return s.getColorHex();
        } else {
            return device.getUsageColorGradient();
        }
    }

    /**
     * Returns true when a non-empty regular file was found and handed to showBitmap. A zero-length
     * file is deleted and reported as not loaded, so callers fall through to a fresh download.
     */
    public boolean loadFromFile(View v, File imageFile) {
        boolean loaded = false;

        // The avatar file exist.
        if (imageFile.exists() && imageFile.isFile()) {
            if (imageFile.length() <= 0) {
                imageFile.delete();
            } else {
                // Decode and display it.
                Bitmap bitmap = ImageUtils.decodeFile(imageFile);

                showBitmap(v, bitmap);
                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * Skips a URL already in pendingUrls. Only URLs starting with "http" start a task, which
     * downloads to localPath; the listener clears the URL from the set whatever the outcome, so a
     * failed download can be requested again, but runs onDone only on success.
     */
    public void downloadAvatar(View v, final String url, String localPath,
                               final Runnable onDone) {
        if (pendingUrls.contains(url)) {
            return;
        }

        pendingUrls.add(url);

        if (url != null && url.startsWith("http")) {
            // Start a task to download it.
            DownloadAsyncTask task = new DownloadAsyncTask(v,
                    new DownloadAsyncTask.DownloadListener() {

                        @Override
                        public void onDownloadEnd(View v,
                                                  boolean success, String photoPath) {
                            pendingUrls.remove(url);
                            if (success) {
                                onDone.run();
                            }
                        }

                    });
            task.execute(new String[]{url, localPath});
        }
    }

    /**
     * Large icon of the device's scenario, without touching any view.
     */
    public static int getDefaultImageRes(DeviceState device) {
        LossSettings.LossScenario s = LossSettings.getScenario(device.getUsage());
        return s.getLargeIconRes();
    }

    private void showBitmap(View v, Bitmap bitmap) {
        if (v instanceof CircleImageView) {
            CircleImageView imageView = (CircleImageView) v;
            imageView.setPadding(0);
            imageView.setImageBitmap(bitmap);
            imageView.setBackgroundColor("00000000");
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended to the base so a sibling such as "/x/avatar2/a" does not match base
     * "/x/avatar"; the directory itself also fails the test. A resolution error counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void deleteFilesWithPrefix(File dir, String prefix) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = (dir).listFiles((dir1, filename) -> {
                return filename.startsWith(prefix);
            });

            // listFiles returns null when the directory cannot be read.
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

}
