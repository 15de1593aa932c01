/*
 * Shows the current track's title, album and artist in two frames: a multi-line frame of plain
 * labels and a frame of scrolling ScrollLabel widgets. It also plays a looping "now playing" frame
 * animation while the player is playing. buildView finds every widget and builds the animation.
 * The update methods then write PlaybackState values into both label sets, and
 * onWindowFocusChanged chooses the visible frame from the measured title height. updateTitle
 * schedules work on taskRunner, which onViewDetached cancels before it releases the scroll labels
 * and the animation.
 */
package com.obmelio.jp.bleapp.view.main;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.LogHelper;
import com.obmelio.jp.bleapp.demo.PlaybackState;
import com.obmelio.jp.bleapp.demo.PlayerDevice;
import com.obmelio.jp.bleapp.util.TaskTimers;
import com.obmelio.jp.bleapp.view.widget.ScrollLabel;
import com.obmelio.jp.onkyodapcontroller.R;

public class NowPlayingView extends BaseInfoView {

    // プレイバック情報用
    private TextView trackTitleLabel;
    private TextView albumLabel;
    private TextView artistLabel;

    // スクロール情報用
    private View scrollFrame;
    private ScrollLabel trackTitleScrollLabel;
    private ScrollLabel albumScrollLabel;
    private ScrollLabel artistScrollLabel;

    // アニメーション
    private AnimationDrawable animation;
    private ImageView animeIcon;
    private View multiLineFrame;

    /**
     * Built with a Handler on the thread that creates the view. updateTitle uses task 0 on it, and
     * onViewDetached cancels everything it holds.
     */
    private TaskTimers taskRunner = new TaskTimers(new Handler(), 3);

    public NowPlayingView(Context context, PlayerDevice player) {
        super(context, player);
    }

    /**
     * Also makes the icon visible again, because onDisconnected hides it. Does nothing after
     * onViewDetached has cleared animation.
     */
    private void startAnimation() {
        if (animation != null) {
            animation.start();
            animeIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icon stays visible on its current frame; only onDisconnected hides it.
     */
    private void stopAnimation() {
        if (animation != null) {
            animation.stop();
        }
    }

    @Override
    protected void onViewAttached(View view) {
        super.onViewAttached(view);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        float size = getContext().getResources().getDimension(R.dimen.title_text_size_small_with_margin_p);
        if (trackTitleLabel.getHeight() >= size * 4.0) {
            multiLineFrame.setVisibility(View.VISIBLE);
            scrollFrame.setVisibility(View.INVISIBLE);
        } else {
            multiLineFrame.setVisibility(View.INVISIBLE);
            scrollFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onViewDetached(View view) {
        super.onViewDetached(view);
        // The pending title check is cancelled first so it cannot touch the labels after detach.
        taskRunner.cancelAll();

        // ScrollLabelの解放処理
        if(trackTitleScrollLabel != null) {
            trackTitleScrollLabel.release();
        }
        if(albumScrollLabel != null) {
            albumScrollLabel.release();
        }
        if(artistScrollLabel != null) {
            artistScrollLabel.release();
        }
        if(animation != null) {
            animation.stop();
            // With animation null, startAnimation, stopAnimation and onDisconnected do nothing
            // until buildView creates a new animation.
            animation = null;
        }
        if(animeIcon != null) {
            // Drops the icon's reference to the stopped drawable.
            animeIcon.setImageDrawable(null);
        }
    }

    @Override
    public View buildView(View view) {
        // プレイバック情報用
        multiLineFrame = view.findViewById(R.id.multi_line_frame);
        trackTitleLabel = (TextView) view.findViewById(R.id.track_title_label);
        albumLabel = (TextView) view.findViewById(R.id.album_label);
        artistLabel = (TextView) view.findViewById(R.id.artist_label);

        scrollFrame = view.findViewById(R.id.scroll_frame);
        trackTitleScrollLabel = (ScrollLabel) view.findViewById(R.id.track_title_scroll_label);
        albumScrollLabel = (ScrollLabel) view.findViewById(R.id.album_scroll_label);
        artistScrollLabel = (ScrollLabel) view.findViewById(R.id.artist_scroll_label);

        // アニメーション初期化
        animeIcon = (ImageView)view.findViewById(R.id.anime_icon);
        // The icon displays this same AnimationDrawable, and the playback handlers start and stop
        // it.
        animation = createAnimation();
        animeIcon.setImageDrawable(animation);

        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_playback_p;
    }

    @Override
    protected void updateTitle() {
        // NOTE :
        //  TextViewの getLineCount はレイアウトされるまで0なので、定期的に確認する
        taskRunner.cancel(0);
        // The label stays hidden at a 20 sp placeholder size until the line count is known, so it
        // is never shown at the wrong size.
        trackTitleLabel.setVisibility(View.INVISIBLE);
        trackTitleLabel.setTextSize(20.f);
        trackTitleLabel.setText(player.getPlaybackState().getTitle());
        trackTitleScrollLabel.setText(player.getPlaybackState().getTitle());

        // Task 0 keeps rerunning until the title has been laid out. Every branch except the early
        // return cancels task 0 at the end.
        taskRunner.scheduleRepeating(0, 0, 50, new Runnable() {
            @Override
            public void run() {
                // A line count of 0 with non-empty text means layout has not happened yet, so the
                // task returns without cancelling and tries again on the next run. An empty title
                // never gets lines, so it gets the large size and the task stops with the label
                // still invisible.
                if(trackTitleLabel.getLineCount() == 0) {
                    if(trackTitleLabel.getText().toString().isEmpty()) {
                        trackTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.title_text_size_large_p));
                    } else {
                        return;
                    }

                } else {
                    // A title that wraps to two or more lines gets the small size, and a single
                    // line gets the large size. The label is shown only after this choice.
                    if(trackTitleLabel.getLineCount() > 1) {

                        LogHelper.Logger.VIEW.debug("SIZE=" + getContext().getResources().getDimension(R.dimen.title_text_size_small_p));

                        trackTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.title_text_size_small_p));

                    } else {
                        trackTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.title_text_size_large_p));
                    }
                    trackTitleLabel.setVisibility(View.VISIBLE);
                }
                taskRunner.cancel(0);
            }
        });
    }

    @Override
    protected void updateAlbum() {
        // Both label sets get the same text, so whichever frame onWindowFocusChanged shows is up
        // to date.
        albumLabel.setText(player.getPlaybackState().getAlbum());
        albumScrollLabel.setText(player.getPlaybackState().getAlbum());
    }

    @Override
    protected void updateArtist() {
        artistLabel.setText(player.getPlaybackState().getArtist());
        artistScrollLabel.setText(player.getPlaybackState().getArtist());
    }

    @Override
    protected void onPlaybackUpdated() {
        // 再生中の場合はアニメーション実行
        switch (player.getPlaybackState().getPlayState()) {
            case kPlay: {
                // 経過時間と曲の長さが不明でない場合のみアニメーションを開始する
                if(player.getPlaybackState().getTrackLength() != PlaybackState.unknownValue &&
                        player.getPlaybackState().getElapsedTime() != PlaybackState.unknownValue) {
                    startAnimation();
                }
            }
            break;
            case kPause: {
                stopAnimation();
            }
            break;
            default: {
                onDisconnected();
            }
            break;
        }
    }

    @Override
    protected void onDisconnected() {
        // Stops the animation and hides the icon; startAnimation is what shows the icon again.
        if (animation != null) {
            animation.stop();
            animeIcon.setVisibility(View.INVISIBLE);
        }
    }

    public AnimationDrawable createAnimation() {
        // Loads drawables named pb_nowplaying_01 to pb_nowplaying_60 by name, skips any that are
        // not found, and shows each one for 33 ms. With all 60 present, one loop takes 1980 ms,
        // and setOneShot(false) repeats it.
        AnimationDrawable anime = new AnimationDrawable();
        for (int n = 1; n <= 60; n++) {
            String file = String.format("pb_nowplaying_%02d", n);
            int id = getContext().getResources().getIdentifier(file, "drawable", getContext().getPackageName());
            if( id != 0 ) {
                Drawable drawable = getContext().getResources().getDrawable(id);
                if(drawable != null) {
                    anime.addFrame(drawable, 33);
                }
            }
        }
        anime.setOneShot(false);
        return anime;
    }
}
