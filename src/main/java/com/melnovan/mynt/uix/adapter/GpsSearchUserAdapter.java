/*
 * Lists ShareInfo results in a BaseListAdapter, showing item.url as the user name and an avatar
 * cached as a file. The file is named from item.title inside the application's avatar directory.
 * When item.content is non-empty and the file is not usable yet, a DownloadAsyncTask fetches
 * content into that file. On completion the image is applied only if the row still expects the
 * same file, because list rows are reused. Empty content resets the row to the default thumbnail.
 */
package com.melnovan.mynt.uix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovan.common.util.StringUtils;
import com.melnovan.common.util.ImageUtils;
import com.melnovan.common.net.DownloadAsyncTask;
import com.melnovan.mynt.MyntApplication;
import com.melnovan.mynt.R;
import com.melnovan.mynt.cloud.api.bean.ShareInfo;
import com.melnovan.mynt.uix.view.widget.CircleImageView;

import java.io.File;

public class GpsSearchUserAdapter extends BaseListAdapter<ShareInfo, GpsSearchUserAdapter.SearchUserHolder> {

    public GpsSearchUserAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_search_user;
    }

    @Override
    protected SearchUserHolder onCreateViewHolder(View convertView) {
        SearchUserHolder holder = new SearchUserHolder();
        holder.avatar = (CircleImageView) convertView.findViewById(R.id.civ_user_avatar);
        holder.username = (TextView) convertView.findViewById(R.id.tv_username);
        return holder;
    }

    @Override
    public void bindData(ShareInfo item, SearchUserHolder holder, View view) {
        holder.username.setText(item.url);
        if (!StringUtils.isEmpty(item.content)) {
            final File file = new File(MyntApplication.getInstance().getDirAvatar(), "" + item.title);
            // The tag records which file this row now expects, and the download callback compares
            // against it.
            holder.avatar.setTag(R.id.civ_user_avatar, file);
            holder.avatar.setPadding(0);
            // A download starts only when the cached file cannot be shown yet.
            if (!setAvatarFromFile(holder.avatar, file)) {
                new DownloadAsyncTask(view, new DownloadAsyncTask.DownloadListener() {
                    @Override
                    public void onDownloadEnd(View view, boolean success, String fileName) {
                        // Runs whatever the download result, but only while the row is still bound
                        // to this file; if no usable file appeared, the view keeps its current image.
                        if (file.equals(holder.avatar.getTag(R.id.civ_user_avatar))) {
                            setAvatarFromFile(holder.avatar, file);
                        }
                    }

                }).execute(item.content, file.toString());
            }
        } else {
            // Clearing the tag stops a late download for an earlier item from replacing the
            // default image.
            holder.avatar.setTag(R.id.civ_user_avatar, null);
            holder.avatar.setPadding(0);
            holder.avatar.setImageResource(R.drawable.user_thumbnail_default_88dp);
            holder.avatar.setBackgroundColor("000000");
        }
    }

    /**
     * Returns true only after setting a bitmap. A missing path or non-file returns false and
     * leaves the view unchanged. A zero-length file is deleted so that the next bind downloads it
     * again.
     */
    public boolean setAvatarFromFile(ImageView view, File avatar) {
        boolean ok = false;
        if (!avatar.exists() || !avatar.isFile()) {
        } else if (avatar.length() <= 0) {
            avatar.delete();
        } else {
            view.setImageBitmap(ImageUtils.decodeFile(avatar));
            ok = true;
        }
        return ok;
    }

    public static class SearchUserHolder extends BaseListAdapter.ViewHolder {
        public CircleImageView avatar;
        public TextView username;
    }
}
