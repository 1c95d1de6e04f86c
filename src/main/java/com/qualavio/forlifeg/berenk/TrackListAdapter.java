/*
 * Binds the rows of a Playlist, which can be swapped or set to null, to a RecyclerView. Rows are
 * inflated from the layout given to the constructor and bound by position, with the playlist's
 * currentIndex row shown in bold and its now-playing view visible. Each TrackHolder passes taps
 * and context-menu requests on to the two listeners, using the holder's adapter position.
 */
package com.qualavio.forlifeg.berenk;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap plays a track and
 * a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

  interface TrackClickListener {
    void onTrackClicked(int position);
  }

  interface TrackContextListener {
    void onCreateTrackMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final TrackClickListener clickListener;
  private final TrackContextListener contextListener;
  private final int rowLayout;
  /**
   * May be null; the adapter then reports zero rows and getItem returns null.
   */
  private Playlist playlist;

  TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener,
      Playlist playlist, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextListener = contextListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Rebinds every row, since the old and new playlists share no positions.
    notifyDataSetChanged();
  }

  Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // The decoration is added on each attach, and TrackHolder answers its Selectable query with
    // true for every row.
    recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position) {
    // Only called for positions below getItemCount, so playlist is not null here.
    AudioItem item = playlist.getItem(position);
    boolean current = position == playlist.currentIndex();
    holder.title.setText(item.title);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    // GONE removes an empty description from the layout so it takes no space.
    holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
    // INVISIBLE, unlike GONE, keeps the indicator's space, so titles line up whether or not a row
    // is current.
    holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Holds the three views found by id when the row is created, and sets itself as the row's click
   * and context-menu listener.
   */
  class TrackHolder extends RecyclerView.ViewHolder
      implements SelectiveDividerItemDecoration.Selectable, View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final View nowPlaying;

    TrackHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.title);
      description = (TextView) row.findViewById(R.id.description);
      nowPlaying = row.findViewById(R.id.now_playing);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public boolean isSelectable() {
      return true;
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition reflects changes made since the row was bound, so the listener gets the
      // position current when tapped.
      clickListener.onTrackClicked(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      // The listener fills the menu; this holder only passes on the row's position.
      contextListener.onCreateTrackMenu(menu, getAdapterPosition());
    }
  }
}
