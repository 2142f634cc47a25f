/*
 * Builds the same actions layout as a focusable popup window and wires every button in the
 * constructor, so the popup is complete before it is shown. Each play button calls
 * AudioPlayerService.addTracks with its own pair of flags, then the subclass hook, then dismisses.
 * Go-to-queue opens the player through the UI event listener instead.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;

/**
 * Popup window implementation of the playback options.
 */
public abstract class AudioActionsPopupWindow extends PopupWindow implements AudioActions {

	protected final Activity parent;
	protected final ArrayList<AudioItem> audioItems;
	protected final Button playNowButton;
	protected final Button playNextButton;
	protected final Button addToQueueButton;
	protected final Button goToQueueButton;

	public AudioActionsPopupWindow(Activity parent, ArrayList<AudioItem> audioItems) {
		// Inflated with a null parent, so layout attributes on the root tag are dropped; the
		// window itself wraps its content and is focusable.
		super(parent.getLayoutInflater().inflate(ResourceUtil.getLayoutId("view_audio_actions"), null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View view = this.getContentView();
		// Measuring with no constraints fills in the measured width and height before the popup is
		// shown, so they can be used to position it.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		this.parent = parent;
		this.audioItems = audioItems;
		this.playNowButton = view.findViewById(ResourceUtil.getId("play_now"));
		playNowButton.setOnClickListener(v -> {
					// Flag pairs match the bottom sheet: (true, true) here, (true, false) for play
					// next and (false, false) for add to queue.
					AudioPlayerService.addTracks(parent, audioItems, true, true);
					onPlayNow();
					this.dismiss();
				}
		);
		this.playNextButton = view.findViewById(ResourceUtil.getId("play_next"));
		playNextButton.setOnClickListener(v -> {
					AudioPlayerService.addTracks(parent, audioItems, true, false);
					onPlayNext();
					this.dismiss();
				}
		);
		this.addToQueueButton = view.findViewById(ResourceUtil.getId("add_to_queue"));
		addToQueueButton.setOnClickListener(v -> {
					AudioPlayerService.addTracks(parent, audioItems, false, false);
					onAddToQueue();
					this.dismiss();
				}
		);
		this.goToQueueButton = view.findViewById(ResourceUtil.getId("go_to_queue"));
		goToQueueButton.setOnClickListener(v -> {
					PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(parent);
					this.dismiss();
				}
		);
		setOutsideTouchable(true);
		// Elevation is given in pixels, so the shadow depth varies with screen density.
		setElevation(10);
		// This runs while the constructor is still executing, so a subclass's own field
		// initializers have not run yet. The abstract hooks are only called from clicks, after
		// construction has finished.
		PugpigAudioPlayer.getUIEventListener().onActionsPopupCreated(this);
	}

	@Override
	public Button getAddToQueueButton() {
		return addToQueueButton;
	}

	@Override
	public Button getGoToQueueButton() {
		return goToQueueButton;
	}

	@Override
	public Button getPlayNextButton() {
		return playNextButton;
	}

	@Override
	public Button getPlayNowButton() {
		return playNowButton;
	}

	/**
	 * Returns the inflated layout that was passed to the super constructor.
	 */
	public View getView() {
		return super.getContentView();
	}

	protected abstract void onAddToQueue();
	protected abstract void onPlayNext();
	protected abstract void onPlayNow();
}
