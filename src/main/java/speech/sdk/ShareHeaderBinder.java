/*
 * Fills a share screen's header with the nickname and avatar from AccountInfo. All the work
 * happens in the constructor, and no reference to the views is kept.
 */
package speech.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.fitness.core.data.pojo.SportType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class ShareHeaderBinder {

    /**
     * 构造方法.
     */
    public ShareHeaderBinder(Context context, View rootView, SportType sportType) {
        TextView nameView = (TextView) rootView.findViewById(R.id.share_nickname);
        ImageView headImage = (ImageView) rootView.findViewById(R.id.share_head);
        nameView.setText(AccountInfo.getNickname());
        String headUrl = AccountInfo.getAvatarUrl();
        // A null or empty avatar URL shows the default account icon directly. Otherwise Glide
        // loads the URL, shows the same icon while loading, and applies AvatarTransformation.
        if (TextUtils.isEmpty(headUrl)) {
            headImage.setImageResource(R.drawable.ic_account);
        } else {
            Glide.with(context).load(headUrl).placeholder(R.drawable.ic_account).transform(new BitmapTransformation[]{new AvatarTransformation(context)}).into(headImage);
        }
    }
}
