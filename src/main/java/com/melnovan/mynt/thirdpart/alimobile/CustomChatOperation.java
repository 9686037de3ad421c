/*
 * Customizes the chat page's reply bar so that two items launch the camera or the gallery, and
 * turns the returned photo into an image message. The camera click picks an output file and stores
 * its path in mNewPhotoPath, which onActivityResult reads later, so a camera result depends on an
 * earlier camera click on the same instance. Gallery results instead resolve the returned URI to a
 * file path through the media store. Either path is then compressed into high and low versions,
 * and the message is added to sendList.
 */
package com.melnovan.mynt.thirdpart.alimobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.custom.IMChattingPageOperateion;
import com.alibaba.mobileim.aop.model.ReplyBarItem;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.manager.LanguageManager;
import com.melnovan.mynt.util.BitmapUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class CustomChatOperation extends IMChattingPageOperateion {

    private static final int REQ_GALLERY = 10;
    private static final int REQ_CAMERA = 11;

    /**
     * Output path of the last camera capture; the camera click listener writes it and a REQ_CAMERA
     * result reads it.
     */
    private String mNewPhotoPath;

    public CustomChatOperation(Pointcut pointcut) {
        super(pointcut);
    }

    @Override
    public String getCustomTimeString(Fragment fragment, YWConversation conversation, String s) {
        // Returns the library's time text unchanged.
        return s;
    }

    @Override
    public List<ReplyBarItem> getCustomReplyBarItemList(Fragment fragment, YWConversation conversation, List<ReplyBarItem> list) {
        for (ReplyBarItem ri : list) {
            // Item 6001 becomes the camera entry and 6002 the gallery entry; other items keep
            // their label and listener.
            if (ri.getItemId() == 6001) {
                ri.setItemLabel(LanguageManager.getString(R.string.CAMERA));
                ri.setOnClicklistener(v -> {
                    try {
                        final Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // A random UUID with its dashes removed, plus ".jpg", gives a
                        // 32-hex-character name, so captures get distinct files in the temp
                        // directory.
                        String fileName = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                        File outPutFile = new File(MyntApplication.getInstance().getDirTemp(), fileName);
                        mNewPhotoPath = outPutFile.getPath();
                        Uri outPutFileUri;
                        // Above API 21 the file is shared as a content URI through the
                        // FileProvider authority; at 21 and below a plain file URI is passed.
                        if (Build.VERSION.SDK_INT > 21) {
                            outPutFileUri = FileProvider.getUriForFile(MyntApplication.getInstance(),
                                    "com.melnovan.mynt.fileprovider", outPutFile);
                        } else {
                            outPutFileUri = Uri.fromFile(outPutFile);
                        }
                        pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, outPutFileUri);
                        // Started from the fragment so the result comes back tagged REQ_CAMERA for
                        // onActivityResult to match.
                        fragment.startActivityForResult(pickIntent, REQ_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                });
            } else if (ri.getItemId() == 6002) {
                ri.setItemLabel(LanguageManager.getString(R.string.GALLERY));
                ri.setOnClicklistener(v -> {
                    try {
                        final Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        fragment.startActivityForResult(pickIntent, REQ_GALLERY);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
        return list;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, List<YWMessage> sendList) {
        // A cancelled or failed result returns false and adds nothing to sendList.
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        String photoFilePath = null;
        // Any request code other than these two leaves photoFilePath null, and the method falls
        // through to return false.
        if (requestCode == REQ_CAMERA) {
            photoFilePath = mNewPhotoPath;
        } else if ((requestCode == REQ_GALLERY)) {
            Uri uri = data.getData();
            Cursor cursor = MyntApplication.getInstance().getContentResolver()
                    .query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {
                photoFilePath = cursor.getString(0);
            }
            cursor.close();
        }
        if (photoFilePath != null) {
            // The high path is compressed from the source with 200 and the low path from the high
            // result with 100; width and height come from the decoded high file, size from its length.
            final String highPhotoFilePath = BitmapUtils.compressImage(photoFilePath, 200);
            Bitmap bitmap = BitmapFactory.decodeFile(highPhotoFilePath);
            final String lowPhotoFilePath = BitmapUtils.compressImage(highPhotoFilePath, 100);
            // BIG_IMAGE is passed as the resolution type, and the high file's length is cast to
            // int for the size argument.
            YWMessage message = YWMessageChannel.createImageMessage(highPhotoFilePath, lowPhotoFilePath,
                    bitmap.getWidth(), bitmap.getHeight(), (int) new File(highPhotoFilePath).length(),
                    "jpg", YWEnum.SendImageResolutionType.BIG_IMAGE);
            sendList.add(message);
            return true;
        }
        return false;
    }

}
