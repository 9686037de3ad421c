// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.YWEnum;

/** A text or image message. */
public class YWMessage {

    public static final int SUB_TYPE_TEXT = 0;
    public static final int SUB_TYPE_IMAGE = 1;

    int mSubType;
    String mContent;
    String mPreviewPath;
    int mWidth, mHeight, mSize;
    String mMimeType;
    YWEnum.SendImageResolutionType mResolution;
    long mTime;

    public int getSubType() {
        return mSubType;
    }

    public String getContent() {
        return mContent;
    }

    public long getTime() {
        return mTime;
    }
}
