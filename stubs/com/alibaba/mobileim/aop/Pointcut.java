// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.aop;

/** Marks the place of the chat page an advice customises. */
public class Pointcut {

    private final PointCutEnum mPointCut;

    public Pointcut(PointCutEnum pointCut) {
        mPointCut = pointCut;
    }

    public PointCutEnum getPointCut() {
        return mPointCut;
    }
}
