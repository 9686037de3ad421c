/*
 * Launches the camera or the gallery, turns the result into a file, asks the listener whether to
 * edit it, and if so starts PhotoEditActivity to write the edited image to tempFile. The host
 * forwards its activity results to onActivityResult with the same tempFile for the selection and
 * the edit step. REQUEST_EDIT then reports tempFile to the listener. captureFile is the only state
 * carried between capturePhoto and its result. Subclasses supply the context and the way to start
 * an activity for each host type.
 */
package com.melnovan.mynt.uix.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.melnovan.common.io.IoUtil;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.uix.activity.PhotoEditActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public abstract class PhotoHelper<ActivityOrFragment> {

    /**
     * Request codes used with the host; the host's own codes must not overlap these three.
     */
    public static final int REQUEST_CAPTURE = 1;
    public static final int REQUEST_PICK = 2;
    public static final int REQUEST_EDIT = 3;

    protected ActivityOrFragment host;
    protected OnPhotoListener listener;
    /**
     * Set by capturePhoto and read when REQUEST_CAPTURE returns; a new helper instance starts with
     * it null.
     */
    protected File captureFile;

    public PhotoHelper(ActivityOrFragment host) {
        this.host = host;
    }

    public abstract Context getContext();

    public abstract void startForResult(Intent intent, int requestCode);

    public void setOnPhotoListener(OnPhotoListener listener) {
        this.listener = listener;
    }

    public boolean capturePhoto() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // A random UUID without dashes, 32 hex characters, so each capture gets a fresh file
            // in the temp directory.
            String filename = UUID.randomUUID().toString().replace("-", "");
            captureFile = new File(MyntApplication.getInstance().getDirTemp(), filename);
            Uri fileUri;
            // Above Lollipop the camera gets a content URI from the FileProvider, whose authority
            // must match the provider declared for the app; older versions get a plain file URI.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                fileUri = FileProvider.getUriForFile(getContext(), "com.melnovan.mynt.fileprovider", captureFile);
            } else {
                fileUri = Uri.fromFile(captureFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            startForResult(intent, REQUEST_CAPTURE);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean pickPhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startForResult(intent, REQUEST_PICK);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the result was handled; tempFile is the editor's output path.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, File tempFile) {
        // Cancelled or failed results are dropped without touching any state.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        switch (requestCode) {
            case REQUEST_CAPTURE: {
                if (captureFile != null) {
                    dispatchSelected(captureFile, tempFile, requestCode);
                    return true;
                }
                break;
            }
            case REQUEST_PICK: {
                Uri successFile = data.getData();
                if (successFile.toString().contains("mediakey")) {
                    // No file path for this content; copy it into a temp file first
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = getContext().getContentResolver().openInputStream(successFile);
                        // Reads the whole stream into memory in 8 KB chunks before writing it out.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int n;
                        while ((n = is.read(chunk)) != -1) {
                            bos.write(chunk, 0, n);
                        }
                        byte[] buf = bos.toByteArray();
                        // The copy is named after tempFile with a _tmp suffix in the temp
                        // directory; an old copy that cannot be deleted ends the call with false.
                        File toUse = new File(MyntApplication.getInstance().getDirTemp(), tempFile.getName() + "_tmp");
                        if (toUse.exists() && !toUse.delete()) {
                            return false;
                        }
                        if (toUse.createNewFile()) {
                            os = new FileOutputStream(toUse);
                            os.write(buf);
                            dispatchSelected(toUse, tempFile, requestCode);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IoUtil.closeQuietly(is);
                        IoUtil.closeQuietly(os);
                    }
                    // This branch returns false to the caller even after dispatching the copy.
                    return false;
                }
                // Otherwise asks for the DATA column, the file path of the picked image; no
                // cursor, no row or a null path all end in false.
                Cursor cursor = getContext().getContentResolver().query(successFile, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor == null) {
                    return false;
                }
                if (cursor.moveToFirst()) {
                    String filePath = cursor.getString(0);
                    if (filePath != null) {
                        dispatchSelected(new File(filePath), tempFile, requestCode);
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
                break;
            }
            case REQUEST_EDIT: {
                if (listener != null) {
                    listener.onPhotoEditResult(tempFile, requestCode);
                }
                // Reports tempFile as the edited output and returns true whether or not a listener
                // is set.
                return true;
            }
        }
        return false;
    }

    /**
     * Passes both paths as strings under the extras keys photo and output.
     */
    public void startPhotoEdit(String photo, String output) {
        Intent intent = new Intent(getContext(), PhotoEditActivity.class);
        intent.putExtra("photo", photo);
        intent.putExtra("output", output);
        startForResult(intent, REQUEST_EDIT);
    }

    /**
     * Without a listener the editor always opens; a listener returning false keeps the picture as
     * it is and skips editing.
     */
    protected void dispatchSelected(File pictureFile, File tempFile, int requestCode) {
        boolean shouldLaunchEditor = true;
        if (listener != null) {
            shouldLaunchEditor = listener.onPhotoSelectResult(pictureFile, requestCode);
        }
        if (shouldLaunchEditor) {
            startPhotoEdit(pictureFile.toString(), tempFile.toString());
        }
    }

    /**
     * Uses the activity itself as context, so results arrive in the activity's onActivityResult.
     */
    public static class ActivityPhotoHelper extends PhotoHelper<Activity> {

        public ActivityPhotoHelper(Activity host) {
            super(host);
        }

        @Override
        public Context getContext() {
            return host;
        }

        @Override
        public void startForResult(Intent intent, int requestCode) {
            host.startActivityForResult(intent, requestCode);
        }
    }

    public static class FragmentPhotoHelper extends PhotoHelper<Fragment> {

        public FragmentPhotoHelper(Fragment host) {
            super(host);
        }

        @Override
        public Context getContext() {
            // Fragment.getActivity returns null while the fragment is detached, so calls belong to
            // the time it is attached.
            return host.getActivity();
        }

        @Override
        public void startForResult(Intent intent, int requestCode) {
            // The result is delivered to the fragment's own onActivityResult.
            host.startActivityForResult(intent, requestCode);
        }
    }

    public static class SupportFragmentPhotoHelper extends PhotoHelper<Fragment> {

        public SupportFragmentPhotoHelper(Fragment host) {
            super(host);
        }

        @Override
        public Context getContext() {
            return host.getActivity();
        }

        @Override
        public void startForResult(Intent intent, int requestCode) {
            host.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * onPhotoSelectResult decides whether the editor is launched; onPhotoEditResult receives the
     * file the editor wrote.
     */
    public interface OnPhotoListener {
        boolean onPhotoSelectResult(File sourceFile, int requestCode);

        void onPhotoEditResult(File destFile, int requestCode);
    }
}
