/*
 * Shows the shared audio actions layout as a bottom sheet. Each play button calls
 * AudioPlayerService.addTracks with a fixed pair of flags, then the subclass hook, then dismisses
 * the sheet. Views are looked up by resource name in onCreateView, so the button getters return
 * null until the framework has created the view.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;

/**
 * Bottom sheet dialog implementation of the playback options.
 */
public abstract class AudioActionsBottomSheet extends BottomSheetDialogFragment implements AudioActions {

	/**
	 * Held by reference and passed unchanged to every addTracks call.
	 */
	protected final ArrayList<AudioItem> audioItems;
	protected Button playNowButton;
	protected Button playNextButton;
	protected Button addToQueueButton;
	protected Button goToQueueButton;
	protected View rootView;

	public AudioActionsBottomSheet(ArrayList<AudioItem> audioItems) {
		super();
		this.audioItems = audioItems;
	}

	@Override
	public Button getAddToQueueButton() {
		return this.addToQueueButton;
	}

	@Override
	public View getContentView() {
		return this.rootView;
	}

	@Override
	public Button getGoToQueueButton() {
		return this.goToQueueButton;
	}

	@Override
	public Button getPlayNextButton() {
		return this.playNextButton;
	}

	@Override
	public Button getPlayNowButton() {
		return this.playNowButton;
	}

	protected abstract void onAddToQueue();
	protected abstract void onPlayNext();
	protected abstract void onPlayNow();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment framework adds the returned
		// view itself.
		final View view = inflater.inflate(ResourceUtil.getLayoutId("view_audio_actions"), container, false);
		rootView = view.getRootView();
		playNowButton = view.findViewById(ResourceUtil.getId("play_now"));
		playNextButton = view.findViewById(ResourceUtil.getId("play_next"));
		addToQueueButton = view.findViewById(ResourceUtil.getId("add_to_queue"));
		goToQueueButton = view.findViewById(ResourceUtil.getId("go_to_queue"));
		Activity activity = getActivity();
		// Without an activity the three play buttons get no listener and do nothing, while
		// go-to-queue below still works through getContext.
		if(activity != null) {
			playNowButton.setOnClickListener(v -> {
				// The three play buttons differ only in the flag pair: (true, true) here, (true,
				// false) for play next and (false, false) for add to queue.
				AudioPlayerService.addTracks(activity, audioItems, true, true);
				onPlayNow();
				this.dismiss();
			});
			playNextButton.setOnClickListener(v -> {
				AudioPlayerService.addTracks(activity, audioItems, true, false);
				onPlayNext();
				this.dismiss();
			});
			addToQueueButton.setOnClickListener(v -> {
				AudioPlayerService.addTracks(activity, audioItems, false, false);
				onAddToQueue();
				this.dismiss();
			});
		}
		goToQueueButton.setOnClickListener(v -> {
			PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
			this.dismiss();
		});
		// Called last so the listener gets a sheet whose buttons are already found and wired, and
		// can change them through the getters.
		PugpigAudioPlayer.getUIEventListener().onActionsPopupCreated(this);
		return view;
	}

}
