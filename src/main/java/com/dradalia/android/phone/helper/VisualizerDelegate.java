/*
 * Produces a row of column heights for an audio visualizer from whichever capture route the
 * platform offers. newInstance tries the reflective MediaPlayer.snoop route first and falls back
 * to the audiofx Visualizer class. Both subclasses fill a short sample buffer in snoop and hand it
 * to the shared normalize, which spreads samples over the virtual width and scales heights
 * logarithmically. snoop returns null whenever no data is available, and the audiofx route yields
 * data only after setEnable(true).
 */
package com.dradalia.android.phone.helper;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract public class VisualizerDelegate {
	protected final int mVirtualWidth;
	protected final int mVirtualHeight;

	/**
	 * Create the instance of VisualizerDelegate. If the device doesn't support
	 * any visualizer, return null.
	 */
	public static VisualizerDelegate newInstance(int width, int height) {
		// Visualizer_23.create returns null only when the class cannot be loaded, so the result
		// here can still be null.
		VisualizerDelegate v = Visualizer_22.create(width, height);
		if (v == null) {
			v = Visualizer_23.create(width, height);
		}
		return v;
	}

	private VisualizerDelegate(int width, int height) {
		mVirtualWidth = width;
		mVirtualHeight = height;
		// mOutData is reused on every call, so normalize returns the same array each time and its
		// previous heights feed the decay step.
		mOutData = new int[mVirtualWidth];
	}

	/**
	 * Extract out the visualizer data. If there is no visualizer data available
	 * currently, then return null.
	 */
	abstract public int[] snoop();

	abstract public void setEnable(boolean enabled);

	private final int[] mOutData;

	/**
	 * Normalize frequency data into specific height.
	 * 
	 * @param oriData
	 *            Original audio data
	 * @param oriLength
	 *            Original audio data length
	 * @param parameters
	 *            Specific parameters related to visualizer
	 * @return normalized column heights
	 */
	public int[] normalize(short[] oriData, int oriLength,
			ParametersInfo parameters) {
		// samples are spread over the columns by stepping an accumulator by
		// the width until it reaches the original length
		for (int w = 0, idx = 0, step = 0; w < mVirtualWidth; w++) {
			double mx = 0; // local maximum
			// With width 64 and length 256, step runs 0, 64, 128, 192, so each column takes four
			// samples. With width 100 the remainder carries into the next column, giving columns
			// of three, three, then two samples.
			for (; step < oriLength; step += mVirtualWidth, idx++) {
				// idx is an int divided by a float, so later samples weigh more; with the snoop
				// parameters sample 32 is weighted 32/16+2 = 4.
				double weight = idx / parameters.mIdxDiv + parameters.mIdxInc;
				double value = Math.abs(oriData[idx]) * weight;
				mx = Math.max(mx, value);
			}
			step -= oriLength;
			// convert to logarithm scale and normalize
			int pres = (int) Math.min(
					(Math.log(mx / parameters.mLogDiv) / parameters.mMaxDiv),
					mVirtualHeight);

			// With the snoop parameters, a maximum of 48 gives log(1.5)/log(1.5) = 1 and 72 gives
			// 2, capped at mVirtualHeight. A zero maximum gives negative infinity, which casts to
			// Integer.MIN_VALUE, so that column just drops by one. Taking the max with the old
			// height minus one makes peaks fall by one step per call rather than all at once.
			mOutData[w] = Math.max(pres, mOutData[w] - 1);
		}
		return mOutData;
	}

	/**
	 * Parameters for visualizer
	 */
	private static class ParametersInfo {
		public final float mIdxDiv; // index divisor of the sample weight
		public final float mIdxInc; // constant offset of the sample weight
		public final float mLogDiv; // (mx / logDiv)
		public final float mMaxDiv; // (Math.log() / maxDiv)

		public ParametersInfo(float idxDiv, float idxInc, float logDiv,
				float maxDiv) {
			mIdxDiv = idxDiv;
			mIdxInc = idxInc;
			mLogDiv = logDiv;
			mMaxDiv = maxDiv;
		}
	}

	/**
	 * Visualizer implementation based on MediaPlayer.snoop
	 * 
	 */
	private static class Visualizer_22 extends VisualizerDelegate {
		private static final int SAMPLE_LENGTH = 256;
		private Method mMethodSnoop = null;
		private short[] mTempBuf;

		private final static ParametersInfo sParamsInfo = new ParametersInfo(
				16.0f, 2.0f, 32.0f, (float) Math.log(1.5));

		private static VisualizerDelegate create(int width, int height) {
			final Class<?>[] arguments = { short[].class, int.class };
			Method method = null;
			try {
				// If no snoop method with a short[] and int signature exists, create returns null
				// and newInstance moves to the audiofx route.
				method = MediaPlayer.class.getMethod("snoop", arguments);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			return method == null ? null : new Visualizer_22(method, width,
					height);
		}

		public void setEnable(boolean enabled) {
		}

		public int[] snoop() {
			int[] out = null;
			if (mMethodSnoop != null) {
				Object obj = null;
				try {
					obj = mMethodSnoop.invoke(MediaPlayer.class, mTempBuf, 1);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				// Only a positive Integer result leads to normalize; any other result or a caught
				// exception leaves out null.
				if (obj != null 
						&& obj instanceof Integer
						&& ((Integer) obj).intValue() > 0) {
					out = normalize(mTempBuf, SAMPLE_LENGTH, sParamsInfo);
				}
			}
			return out;
		}

		public Visualizer_22(Method method, int width, int height) {
			super(width, height);
			mMethodSnoop = method;
			mTempBuf = new short[SAMPLE_LENGTH];
		}
	}

	/**
	 * Visualizer implementation based on android.media.audiofx.Visualizer
	 * 
	 */
	private static class Visualizer_23 extends VisualizerDelegate {
		/**
		 * mVisualizerClass is set only after every reflective lookup in the constructor succeeds,
		 * so setEnable and snoop treat it as the flag that this route is usable.
		 */
		private Class mVisualizerClass = null;
		private Object mVisualizer = null;
		private static final int SAMPLE_LENGTH = 256;

		private Method mMethodRelease = null;
		private Method mMethodGetWave = null;
		private Method mMethodSetCaptureSize = null;
		private Method mMethodSetEnable = null;
		private Method mMethodGetEnable = null;
		private Constructor mConstructor = null;

		private byte[] mFftBuf = null;
		private short[] mSampleBuf = null;

		private final static ParametersInfo sParamsInfo = new ParametersInfo(
				20.0f, 2.0f, 8.0f, (float) Math.log(1.5));

		private static VisualizerDelegate create(int width, int height) {
			VisualizerDelegate vis = null;
			Class clazz = null;
			try {
				clazz = Class.forName("android.media.audiofx.Visualizer");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			if (clazz != null) {
				vis = new Visualizer_23(clazz, width, height);
			}

			return vis;
		}

		public void setEnable(boolean enabled) {
			if (mVisualizerClass == null)
				return;
			Object obj = null;
			if (enabled) {
				if (mVisualizer == null) {
					try {
						// Session 0 attaches to the global output mix. If a later step throws,
						// mVisualizer stays set and further enable calls do nothing.
						mVisualizer = mConstructor.newInstance(0);

						obj = mMethodGetEnable.invoke(mVisualizer);
						boolean isEnabled = (Boolean) obj;
						if (isEnabled == false) {
							// A capture size of 512 matches mFftBuf, which holds 256 pairs of real
							// and imaginary bytes.
							mMethodSetCaptureSize.invoke(mVisualizer, 512);
							mMethodSetEnable.invoke(mVisualizer, true);
						}

					} catch (InstantiationException e) {
					} catch (IllegalAccessException e) {
					} catch (IllegalArgumentException e) {
					} catch (InvocationTargetException e) {
					}
				}
			} else {
				if (mVisualizer != null) {
					try {
						mMethodSetEnable.invoke(mVisualizer, false);
						// Clearing the reference lets the next setEnable(true) build a new
						// instance; if either call throws, mVisualizer stays set.
						mMethodRelease.invoke(mVisualizer);
						mVisualizer = null;
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
				}
			}

		}

		public int[] snoop() {
			int[] out = null;
			if (mVisualizerClass == null || mVisualizer == null) {
				return out;
			}

			byte[] fftData = mFftBuf;
			short[] sampleData = mSampleBuf;
			Object resp = null;
			try {
				resp = ((Visualizer) mVisualizer).getFft(fftData);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return out;
			}

			// getFft reports success as 0; any other code leaves out null.
			if (resp != null && (resp instanceof Integer)
					&& ((Integer) resp).intValue() == 0) {

				//
				// calculate frequency
				//
				for (int i = 0; i < SAMPLE_LENGTH; i++) {
					byte real = fftData[i * 2];
					byte imag = fftData[i * 2 + 1];
					int magnitude = real * real + imag * imag;
					// The squared magnitude of two signed bytes reaches at most 128*128*2 = 32768,
					// one above Short.MAX_VALUE, so it is clamped before the narrowing cast.
					int x = magnitude < Short.MAX_VALUE ? magnitude : Short.MAX_VALUE;
					sampleData[i] = (short) x;
				}
				out = normalize(sampleData, SAMPLE_LENGTH, sParamsInfo);
			}
			return out;
		}

		public Visualizer_23(Class<Visualizer> clazz, int width, int height) {
			super(width, height);
			if (clazz == null)
				return;
			try {
				mMethodRelease = clazz.getMethod("release", new Class<?>[0]);
				mMethodSetCaptureSize = clazz.getMethod("setCaptureSize",
						new Class<?>[] { int.class });
				mMethodSetEnable = clazz.getMethod("setEnabled",
						new Class<?>[] { boolean.class });
				mMethodGetEnable = clazz.getMethod("getEnabled", new Class<?>[] {});
				mConstructor = clazz.getConstructor(new Class<?>[] { int.class });
				// extract buffer
				mFftBuf = new byte[SAMPLE_LENGTH * 2];
				mSampleBuf = new short[SAMPLE_LENGTH];

				mVisualizerClass = clazz;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
}
