package com.melnovan.mynt.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.melnovan.mynt.MyntApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

/**
 * Shares a link: as plain text through the system chooser, or as a web page card to WeChat.
 */
public class WechatShareUtil {

    /**
     * WeChat drops a card whose thumbnail is over 32 KB, so the thumbnail is scaled down to this
     * many pixels on its longer side first.
     */
    private static final int THUMB_SIZE = 120;

    public static void shareLink(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * @param scene 0 sends to a chat, 1 to the moments timeline
     */
    public static void shareWechat(int scene, String title, String description, Bitmap thumb, String url) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        if (thumb != null) {
            float ratio = Math.min(1f, (float) THUMB_SIZE / Math.max(thumb.getWidth(), thumb.getHeight()));
            message.setThumbImage(Bitmap.createScaledBitmap(thumb,
                    Math.max(1, (int) (thumb.getWidth() * ratio)), Math.max(1, (int) (thumb.getHeight() * ratio)), true));
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        MyntApplication.getInstance().getOpenSDK().getWxApi().sendReq(req);
    }
}
