package com.melnovan.mynt.presenter.iview;

import com.melnovan.mynt.cloud.api.bean.ShareInfo;
import com.melnovan.mynt.cloud.api.bean.SyncRecord;

import java.util.List;

/**
 * Share screen callbacks: friend list, search results, and a success/failure pair each for share,
 * delete and update.
 */
public interface IShareView extends MvpView {

    void onShareFriendLoad(List<SyncRecord> friendList);

    void onSearchResult(List<ShareInfo> searchResult);

    void onShareToFriendSuccess();

    void onShareToFriendFail();

    void onShareDeleteSuccess();

    void onShareDeleteFail();

    void onShareUpdateSuccess();

    void onShareUpdateFail();

}
