/*
 * Title, content and URL for a share, held in public fields.
 */
package com.melnovan.mynt.cloud.api.bean;

public class ShareInfo {

    public String title;
    public String content;
    public String url;

}
