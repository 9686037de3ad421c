// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.aop;

public enum PointCutEnum {
    CHATTING_FRAGMENT_UI_POINTCUT,
    CHATTING_FRAGMENT_POINTCUT
}
