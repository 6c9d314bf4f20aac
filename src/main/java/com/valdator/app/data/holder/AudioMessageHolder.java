package com.valdator.app.data.holder;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.valdator.app.R;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.entitys.MessageState;

/**
 * Chat row for an audio message. A downloaded clip plays from /sdcard/mChat/&lt;fileName&gt;;
 * one clip plays at a time, through currentPlayer, which Conversation stops on leaving.
 */
public class AudioMessageHolder extends DownloadableHolder {
	/**
	 * The player of the clip that plays now, or null.
	 */
	public static MediaPlayer currentPlayer;

	LinearLayout directionData;
	ImageButton playButton;

	public AudioMessageHolder(Message mess, Context context) {
		super(mess, context);
	}

	@Override
	protected HolderType getHolderType() {
		return HolderType.AUDIO;
	}

	@Override
	public View makeView() {
		View retVal = LayoutInflater.from(context).inflate(R.layout.holder_audio, null);
		init(retVal);
		directionData = (LinearLayout) retVal.findViewById(R.id.data);
		playButton = (ImageButton) retVal.findViewById(R.id.audio_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				play();
			}
		});
		initDownloadable(retVal);
		return retVal;
	}

	/**
	 * Stops the clip that plays now and plays this one.
	 */
	private void play() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
				currentPlayer.release();
			} catch (Exception e) {
				Log.e(AudioMessageHolder.class.getName(), "stop", e);
			}
			currentPlayer = null;
		}
		try {
			MediaPlayer player = new MediaPlayer();
			player.setDataSource("/sdcard/mChat/" + fileName);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					if (currentPlayer == mp) {
						currentPlayer = null;
					}
				}
			});
			player.prepare();
			player.start();
			currentPlayer = player;
		} catch (Exception e) {
			Log.e(AudioMessageHolder.class.getName(), "play", e);
		}
	}

	@Override
	protected void setup(Message prev, int position) {
		// consecutive messages of one side within five minutes use the "next" bubble
		if (message.getDirection() == Direction.IN) {
			directionData.setBackgroundResource(R.drawable.shape_in);
			if (position > 0 && prev != null && message.getDirection() == prev.getDirection() && message.getDatetime() <= prev.getDatetime() + 1000 * 60 * 5) {
				directionData.setBackgroundResource(R.drawable.shape_in_next);
			}
		} else {
			directionData.setBackgroundResource(R.drawable.shape_out);
			if (position > 0 && prev != null && message.getDirection() == prev.getDirection() && message.getDatetime() <= prev.getDatetime() + 1000 * 60 * 5) {
				directionData.setBackgroundResource(R.drawable.shape_out_next);
			}
		}

		if (message.getMessageState().equals(MessageState.DOWNLOADED)) {
			setupDeletePresent();
			playButton.setVisibility(View.VISIBLE);
		} else if (message.getMessageState().equals(MessageState.DELETED)) {
			setupDownloadFail();
			playButton.setVisibility(View.GONE);
		} else if (message.getMessageState().equals(MessageState.DEFAULT)) {
			setupDownloadPresent();
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void doDelete() {
	}

	@Override
	protected void downloadFinish() {
		playButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void infoSuccess() {
	}

	@Override
	protected void infoFail() {
		playButton.setVisibility(View.GONE);
	}
}
