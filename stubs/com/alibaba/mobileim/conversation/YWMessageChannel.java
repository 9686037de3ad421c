// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.YWEnum;

/** Builds messages. */
public class YWMessageChannel {

    public static YWMessage createTextMessage(String content) {
        YWMessage message = new YWMessage();
        message.mSubType = YWMessage.SUB_TYPE_TEXT;
        message.mContent = content;
        return message;
    }

    public static YWMessage createImageMessage(String path, String previewPath, int width, int height, int size,
                                               String mimeType, YWEnum.SendImageResolutionType resolution) {
        YWMessage message = new YWMessage();
        message.mSubType = YWMessage.SUB_TYPE_IMAGE;
        message.mContent = path;
        message.mPreviewPath = previewPath;
        message.mWidth = width;
        message.mHeight = height;
        message.mSize = size;
        message.mMimeType = mimeType;
        message.mResolution = resolution;
        return message;
    }
}
