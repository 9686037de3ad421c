/*
 * Support-library Fragment base that logs lifecycle callbacks and runs lazyLoad() once its view
 * exists and it is shown. FLAG_CREATED follows onViewCreated and onDestroyView, and FLAG_SHOW
 * follows setUserVisibleHint and onHiddenChanged. Each of those callbacks updates its flag and
 * then calls lazyLoad when both flags are true. Whichever arrives last therefore triggers the
 * load, in either order. Short toast helpers sit on top.
 */
package com.melnovan.common.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/**
 * 说明 : android.support.v4.app.Fragment 子类，封装频繁使用的方法和控制 onViewCreated 和 setUserVisibleHint 的调用关系
 * <p/>
 * 知识要点：
 * 1. Activity 及 Fragment 生命周期回调关系
 * 2. lazyLoad() 方法调用的时机
 * <p/>
 * 使用手册：
 * 1. 哪些事项需要在 onViewCreated()之后执行，加载 http 请求， 初始化View等事项改写到 lazyLoad()方法内部
 */
public class BaseSupportFragment extends Fragment {

    protected String TAG = getClass().getSimpleName();
    private String LifecycleTag = "Lifecycle_" + TAG;

    /**
     * Set in onViewCreated and cleared in onDestroyView.
     */
    private boolean FLAG_CREATED;  // 视图是否创建完成
    /**
     * Starts false, so lazyLoad only ever runs after setUserVisibleHint(true) or
     * onHiddenChanged(false). There is no run-once flag: each such call made while the view exists
     * runs lazyLoad again.
     */
    private boolean FLAG_SHOW; // 视图是否可见，由 setUserVisibleHint() 和 onHiddenChanged() 更新


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(LifecycleTag, "------>setUserVisibleHint(), isVisibleToUser=" + isVisibleToUser);

        FLAG_SHOW = isVisibleToUser;
        // When the hint arrives before the view exists, FLAG_CREATED is still false, so the hint
        // is only stored and onViewCreated performs the load later.
        if (FLAG_CREATED && FLAG_SHOW) {
            lazyLoad();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(LifecycleTag, "------>onAttach()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(LifecycleTag, "------>onDetach()");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LifecycleTag, "------>onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(LifecycleTag, "------>onDestroy()");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(LifecycleTag, "------>onViewCreated()");

        // Example: setUserVisibleHint(true) arrived first and set FLAG_SHOW. FLAG_CREATED becomes
        // true here, the check passes, and lazyLoad runs now.
        FLAG_CREATED = true;
        if (FLAG_CREATED && FLAG_SHOW) {
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(LifecycleTag, "------>onDestroyView()");
        // Once the view is torn down, later visibility changes no longer call lazyLoad. FLAG_SHOW
        // is kept, so recreating the view loads again.
        FLAG_CREATED = false;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.i(LifecycleTag, "------>onViewStateRestored()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(LifecycleTag, "------>onSaveInstanceState()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(LifecycleTag, "------>onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(LifecycleTag, "------>onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LifecycleTag, "------>onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LifecycleTag, "------>onPause()");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(LifecycleTag, "------>onHiddenChanged(), hidden=" + hidden);

        FLAG_SHOW = !hidden;
        if (FLAG_CREATED && FLAG_SHOW) {
            lazyLoad();
        }
    }

    /*******************************************************
     **************     Lazy load function       ***************
     *******************************************************/

    /**
     * 懒加载模式
     * <p/>
     * setUserVisibleHint() 有可能比 onViewCreated() 更早被调用，因此使用两个标志量
     * FLAG_CREATED
     * FLAG_SHOW
     * <p/>
     * 当 FLAG_CREATED && FLAG_SHOW 时调用 lazyLoad()
     */
    protected void lazyLoad() {
        // The base version only logs. Subclasses put view setup and requests in an override, and
        // calling super keeps the log line.
        Log.i(LifecycleTag, "------>lazyLoad()");
    }

    /*********************************************************************************************/

    protected void showToast(@StringRes int resId) {
        showToast(getString(resId));
    }

    protected void showToast(String str) {
        // getContext() is null before onAttach and after onDetach, so these helpers are for use
        // while the fragment is attached.
        Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
    }
}
