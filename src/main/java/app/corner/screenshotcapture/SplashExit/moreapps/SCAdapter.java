/*
 * Binds MoreHolder entries to RecyclerView rows for the starting screen, showing each title with a
 * Picasso-loaded logo. A tap on a logo passes that entry's URL to the ad_StartingActivity, which
 * must implement SCItemClickListener. The list is used as given, and getItemCount reads its size
 * on every call.
 */
package app.corner.screenshotcapture.SplashExit.moreapps;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.SplashExit.ad_StartingActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SCAdapter extends RecyclerView.Adapter<SCAdapter.MyViewHolder> {
    Context context;
    private ArrayList<MoreHolder> list;
    SCItemClickListener scItemClickListener;

    public SCAdapter(ad_StartingActivity activity, ArrayList<MoreHolder> list) {
        this.context = activity;
        // This cast fails with ClassCastException at construction if the activity lacks the
        // listener interface.
        scItemClickListener = (SCItemClickListener) activity;
        // The list is not copied, so the caller must notify the adapter after changing it.
        this.list = list;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivApp;
        TextView txtName;

        public MyViewHolder(View view) {
            super(view);
            ivApp = view.findViewById(R.id.ivApp);
            txtName = view.findViewById(R.id.txtName);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ad_exit_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.txtName.setText(list.get(position).getTitle());
        // Logs every bound title at error level under the tag @@v, once per bind, including
        // rebinds while scrolling.
        Log.e("@@v", "Name=" + list.get(position).getTitle());
        // The selected state starts a marquee on a long title when the layout enables marquee
        // ellipsizing.
        holder.txtName.setSelected(true);
        // The placeholder stays visible while the logo downloads and remains there if loading
        // fails.
        Picasso.with(context).load(list.get(position).getLogo_img())
                .placeholder(R.mipmap.ic_launcher).into(holder.ivApp);
        holder.ivApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is the one captured when the row was bound.
                scItemClickListener.onSCItemClick(list.get(position).getUrl());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
