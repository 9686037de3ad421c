// Stand-in for the Alibaba mobile IM SDK (com.alibaba.mobileim), which no public repository serves.
// Only the members the app calls; it keeps its state on the phone and talks to no server.
package com.alibaba.mobileim.aop;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.Map;

/** Binds an advice class to a pointcut; the chat page makes it with its (Pointcut) constructor. */
public class AdviceBinder {

    private static final Map<PointCutEnum, Class<?>> sAdvices = new EnumMap<>(PointCutEnum.class);

    public static void bindAdvice(PointCutEnum pointCut, Class<?> adviceClass) {
        sAdvices.put(pointCut, adviceClass);
    }

    public static Object createAdvice(PointCutEnum pointCut) {
        Class<?> adviceClass = sAdvices.get(pointCut);
        if (adviceClass == null) {
            return null;
        }
        try {
            Constructor<?> constructor = adviceClass.getConstructor(Pointcut.class);
            return constructor.newInstance(new Pointcut(pointCut));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create advice " + adviceClass.getName(), e);
        }
    }
}
