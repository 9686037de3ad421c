package com.melnovan.mynt.presenter.iview;

public interface IPluginView extends MvpView {

    /**
     * Announces a new language plugin by its version number and MD5 checksum.
     */
    void onNewLangPlugin(int version, String md5);

}
