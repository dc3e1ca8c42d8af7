/*
 * Shows each MoreHolder as a RecyclerView row with its title and its logo, loaded through Picasso.
 * A tap on a logo passes that entry's URL back to the owning close screen. The constructor ties
 * the adapter to an ad_CloseActivity, which must also implement SCItemClickListener.
 */
package app.corner.screenshotcapture.SplashExit.moreapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.corner.screenshotcapture.R;
import app.corner.screenshotcapture.SplashExit.ad_CloseActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CloseListAdapter extends RecyclerView.Adapter<CloseListAdapter.MyViewHolder> {
    Context context;
    private ArrayList<MoreHolder> list;
    SCItemClickListener scItemClickListener;

    public CloseListAdapter(ad_CloseActivity activity, ArrayList<MoreHolder> list) {
        this.context = activity;
        // The cast throws ClassCastException while the adapter is being built if the activity does
        // not implement SCItemClickListener.
        scItemClickListener = (SCItemClickListener) activity;
        // Only the reference is stored, so later changes to the list appear only after the adapter
        // is notified.
        this.list = list;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivimg;
        TextView tvname;

        public MyViewHolder(View view) {
            super(view);
            ivimg = view.findViewById(R.id.ivimg);
            tvname = view.findViewById(R.id.tvname);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.ad_view_listitem, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.tvname.setText(list.get(position).getTitle());
        // Selecting the title is what starts a marquee scroll on a TextView whose layout uses
        // marquee ellipsizing.
        holder.tvname.setSelected(true);
        // The launcher icon shows until the logo finishes loading or if it fails.
        Picasso.with(context).load(list.get(position).getLogo_img())
               .placeholder(R.mipmap.ic_launcher).into(holder.ivimg);
        holder.ivimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time to pick the entry whose URL goes to the
                // listener.
                scItemClickListener.onSCItemClick(list.get(position).getUrl());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the list size directly, so an empty list shows no rows.
        return list.size();
    }
}
