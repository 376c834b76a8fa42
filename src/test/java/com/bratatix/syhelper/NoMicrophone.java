package com.bratatix.syhelper;

import android.media.MediaRecorder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's recorder while the microphone is taken or refused: prepare() fails, and start() then
 * throws as on a device. Keeps each recorder that was asked to prepare.
 */
@Implements(MediaRecorder.class)
public class NoMicrophone extends ShadowMediaRecorder {

	public static final List<NoMicrophone> asked = new CopyOnWriteArrayList<NoMicrophone>();

	@Implementation
	@Override
	protected void prepare() {
		asked.add(this);
		NoMicrophone.<RuntimeException>raise(new IOException("prepare failed.")); // as MediaRecorder.prepare() does
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable t) throws T {
		throw (T) t;
	}

	@Implementation
	@Override
	protected void start() {
		throw new IllegalStateException("start() before prepare()");
	}

	/** Whether every recorder asked is released. */
	public static boolean allReleased() {
		return asked.stream().allMatch(r -> r.getState() == STATE_RELEASED);
	}
}
