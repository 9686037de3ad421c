// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.channel;

public class YWEnum {
    public enum SendImageResolutionType {
        ORIGINAL_IMAGE, BIG_IMAGE
    }
}
