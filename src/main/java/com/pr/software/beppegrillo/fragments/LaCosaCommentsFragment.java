/*
 * Embeds a YouTube player fragment in the youtube_container view and cues a fixed video in it.
 * onActivityCreated reuses a player fragment already registered under a tag, or creates one, then
 * initializes it with this fragment as the listener and places it in the container. On success,
 * the host activity becomes the player's fullscreen listener. A failed initialization is ignored.
 */
package com.pr.software.beppegrillo.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.pr.software.beppegrillo.BeppeGrilloMainPagerFragmentActivity;
import com.pr.software.beppegrillo.R;

public class LaCosaCommentsFragment extends FragmentBase implements YouTubePlayer.OnInitializedListener {

    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    private static final String VIDEO_ID = "GTxnSxNu9KM";

    private YouTubePlayerSupportFragment mYoutubeFragment;

    public LaCosaCommentsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lacos_comments, container, false);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fragmentMNGR = getFragmentManager();
        // Looking the player up by tag reuses one the fragment manager already holds, such as
        // after a recreation, instead of creating a new instance.
        mYoutubeFragment = (YouTubePlayerSupportFragment) fragmentMNGR.findFragmentByTag("YouTubePlayerSupportFragment");
        if (mYoutubeFragment == null) {
            mYoutubeFragment = YouTubePlayerSupportFragment.newInstance();
        }
        // Initialization results come back to onInitializationSuccess or onInitializationFailure
        // below.
        mYoutubeFragment.initialize(DEVELOPER_KEY, this);
        FragmentTransaction t = fragmentMNGR.beginTransaction();
        // replace with the same tag keeps at most one player fragment in the container under that
        // tag.
        t.replace(R.id.youtube_container, mYoutubeFragment, "YouTubePlayerSupportFragment");
        t.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

        player.addFullscreenControlFlag(8);
        // The host must be a BeppeGrilloMainPagerFragmentActivity; any other activity makes this
        // cast throw.
        BeppeGrilloMainPagerFragmentActivity act = (BeppeGrilloMainPagerFragmentActivity) getActivity();
        player.setOnFullscreenListener(act);
        // A restored player already has its state, so the video is cued only for a new player.
        if (!wasRestored) {
            player.cueVideo(VIDEO_ID);
        }
    }

    @Override
    public String getTitle() {
        return "La Cosa";
    }

}
