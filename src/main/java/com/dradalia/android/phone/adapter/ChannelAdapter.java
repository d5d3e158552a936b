/*
 * Fills each row of a radio channel list from a RadioBrief and reuses row views through a
 * ViewHolder kept in the view's tag. Each row gets the radio image, an alternating background and
 * mask, a name or id label, and a play indicator. The indicator depends on the static
 * current-radio fields of MediaPlaybackService.
 */
package com.dradalia.android.phone.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalia.android.phone.MediaPlaybackService;
import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.R;
import com.dradalia.android.phone.api.RadioBrief;
import com.dradalia.android.phone.ui.view.RemoteImageView;

/**
 * Adapter to bind a RadioBrief list into a view
 */
public class ChannelAdapter extends ArrayListAdapter<RadioBrief> {

    public ChannelAdapter(Activity context) {
        super(context);
    }

    static class ViewHolder {
        RemoteImageView radioImg;
        ImageView mhzMask;
        ImageView playerIndicator;
        TextView text;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is passed in; otherwise its cached
        // holder is reused, so every field below must be reset on each call.
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.radio_list_row, null);
            holder = new ViewHolder();
            holder.radioImg = (RemoteImageView) convertView.findViewById(R.id.radioImage);
            holder.mhzMask = (ImageView) convertView.findViewById(R.id.mhzmask);
            holder.text = (TextView) convertView.findViewById(R.id.PurpleRowTextView);
            holder.playerIndicator = (ImageView) convertView.findViewById(R.id.play_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RadioBrief item = mList.get(position);

        if (item != null && item.radioImg != null &&
                !TextUtils.isEmpty(mList.get(position).radioImg.hdpiUrl)) {
            holder.radioImg.setImageUrl(mList.get(position).radioImg.hdpiUrl);
        } else {
            // Clears the image so that a recycled row does not keep the previous radio's picture.
            holder.radioImg.setImageDrawable(null);
        }
        // Even positions such as 0 and 2 get #dddddd with mhzmasks; odd positions such as 3 get
        // #ebebeb with mhzmaskq.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#dddddd"));
            holder.mhzMask.setImageResource(R.drawable.mhzmasks);
        } else {
            convertView.setBackgroundColor(Color.parseColor("#ebebeb"));
            holder.mhzMask.setImageResource(R.drawable.mhzmaskq);
        }

        // An empty name, or the literal text "null", falls back to showing the radio id.
        if (mList.get(position).name.length() == 0 || mList.get(position).name.equals("null")) {
            holder.text.setText(mList.get(position).id);
        } else {
            holder.text.setText(mList.get(position).name);
        }
        // The indicator stays hidden for every row while the favourites radio is current.
        // Otherwise it shows only on the row whose name matches the current radio's name, ignoring
        // case, and only when curRadioId is not -1.
        if (MediaPlaybackService.curRadio != null
                && MediaPlaybackService.curRadio.name.equalsIgnoreCase(
                MusicApp.getApplication().getResources().getString(R.string.my_favorite))) {
            holder.playerIndicator.setVisibility(View.GONE);
        } else if (MediaPlaybackService.curRadioId != -1 && MediaPlaybackService.curRadio != null &&
                MediaPlaybackService.curRadio.name.equalsIgnoreCase(mList.get(position).name)) {
            holder.playerIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.playerIndicator.setVisibility(View.GONE);
        }
        return convertView;
    }
}
