/*
 * Concrete playback screen that inflates layout_playback_o and fills its title, album and artist
 * scrolling labels from the player's playback state; all controls are left to BaseInfoView.
 */
package com.obmelio.jp.bleapp.view.main;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.view.widget.ScrollLabel;
import com.obmelio.jp.onkyodapcontroller.R;

public class ObmelioPlaybackView extends BaseInfoView
{
    private ScrollLabel artistLabel;
    private ScrollLabel albumLabel;
    private ScrollLabel trackTitleLabel;

    public ObmelioPlaybackView(final Context context, final PlayerDevice playerDevice)
    {
        super(context, playerDevice);
    }

    @Override
    protected void onViewAttached(final View view)
    {
        super.onViewAttached(view);
    }

    @Override
    protected void onViewDetached(final View view)
    {
        // Base cleanup runs first, then each scrolling label is released; the null checks skip any
        // label that buildView never set.
        super.onViewDetached(view);
        if (this.trackTitleLabel != null)
        {
            this.trackTitleLabel.release();
        }
        if (this.albumLabel != null)
        {
            this.albumLabel.release();
        }
        if (this.artistLabel != null)
        {
            this.artistLabel.release();
        }
    }

    @Override
    public View buildView(final View view)
    {
        // The labels are looked up in the view the base class inflated; the update methods below
        // depend on them, so buildView must run before any update.
        this.trackTitleLabel = (ScrollLabel)view.findViewById(R.id.track_title_label);
        this.albumLabel = (ScrollLabel)view.findViewById(R.id.album_label);
        this.artistLabel = (ScrollLabel)view.findViewById(R.id.artist_label);
        return view;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.layout_playback_o;
    }

    @Override
    protected void updateAlbum()
    {
        // Each update copies one string from the current playback state into its label;
        // BaseInfoView calls all three through updateTrackInfo, and calls updateTitle alone after
        // a play tap.
        this.albumLabel.setText(this.player.getPlaybackState().getAlbum());
    }

    @Override
    protected void updateArtist()
    {
        this.artistLabel.setText(this.player.getPlaybackState().getArtist());
    }

    @Override
    protected void updateTitle()
    {
        this.trackTitleLabel.setText(this.player.getPlaybackState().getTitle());
    }
}
