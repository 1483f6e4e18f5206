/*
 * Computes per-key cent offsets for an inharmonic 88-key piano so that chosen intervals beat at
 * target rates. Tuning first lays a temperament octave around keys 32 to 44 by moving keys in
 * fourths and fifths. It then extends that octave across the keyboard in the selected mode,
 * writing into the shared Cent array that every beat calculation reads. Frequencies are equal
 * temperament from key 48 at 440 Hz, raised by Inha times the partial number squared plus the
 * key's cent offset. Keys are tuned outward in sequence, each seeded from a neighbour already
 * tuned, so the order of calls matters.
 */
import java.text.DecimalFormat;

public class TuningNonZero {
	/**
	 * Keys are indices 0 to 87 in every array here.
	 */
	private static final int KEY_BOARD = 88;
	private static final int OCTAVE = 12;
	private static final int P4TH = 5;
	private static final int P5TH = 7;
	/**
	 * Mode codes 0 to 4 for setTune; in Tuning, CURVE only prints a message.
	 */
	private static final int NONZERO = 0;
	private static final int EXT_OCT = 1;
	private static final int EXT2OCT = 2;
	private static final int CURVE = 3;
	private static final int CLEAR = 4;
	private static final int CENT = 1200;
	private static final double REVOCT = 1.0 / OCTAVE;

	/**
	 * Set at the end of Tuning and cleared by the ratio, beat and laying-beat setters; setTune and
	 * setLaying leave it unchanged.
	 */
	private boolean isCalc;
	private boolean isLaying;
	private boolean AUTO_BEAT;

	/**
	 * Laying starts at START_KEY and stays within FROM_KEY to FROM_KEY+11; TO_KEY is tuned last,
	 * as the fifth above START_KEY+1.
	 */
	private int START_KEY = 36;
	private int FROM_KEY = 32;
	private int TO_KEY = 44;
	/**
	 * Bass keys at or below this index are scored by beats of interval multiples rather than by a
	 * fourth.
	 */
	private int WOUND_WIRE = 28;

	private int TUNE = NONZERO;
	/**
	 * Laid fifths target the laying beat divided by RATIO, and fourths target the full laying
	 * beat.
	 */
	private double RATIO = 3.0;
	/**
	 * Target beat for the extension and for the fourth checks; beat_setO or beat_set2O overwrite
	 * it when auto beat is on.
	 */
	private double BEAT = 0.9;
	private double LAY_BEAT = 1.0;

	/**
	 * Offset of each key in cents from equal temperament.
	 */
	private double[] Cent;

	private double[] Inha;

	private DecimalFormat df1 = new DecimalFormat("#0.0##");

	private Interval I = new Interval();

	public void Tuning(final double[] inharmonicity) {
		// A fresh zeroed array means every run starts from equal temperament, and arrays returned
		// earlier by getCent no longer follow the tuning.
		Cent = new double[KEY_BOARD];
		Inha = inharmonicity;
		if (this.isLaying) {
			tuneLaying(this.LAY_BEAT);
		} else {
			tuneDiff();
		}
		// Each mode seeds its outward walk from the keys laid above, so laying must come first.
		switch (TUNE) {
			case NONZERO:
				tuneBass();
				tuneTreble();
				break;
			case EXT_OCT:
				tuneExtension();
				break;
			case EXT2OCT:
				tune2octave();
				break;
			case CURVE:
				System.out.println("*** Not use error. ***");
				break;
			case CLEAR:
				resetCent();
				break;
			default:
				resetCent();
		}
		this.isCalc = true;
	}

	public double[] getCent() {
		// Returns the internal array itself, so writes by the caller change the tuning.
		return this.Cent;
	}

	public double getCent(final int key) {
		return this.Cent[key];
	}

	public double getICent(final int key) {
		return this.Inha[key] + this.Cent[key];
	}

	public void setCent(final int key, final double cent) {
		this.Cent[key] = cent;
	}

	public void resetCent() {
		if (Cent == null) {
			return;
		}
		for (int i = 0; i < KEY_BOARD; i++) {
			this.Cent[i] = 0.0;
		}
	}

	public void setTune(final int tune) {
		// An out-of-range value prints a message and falls back to NONZERO.
		if (tune >= NONZERO && tune <= CLEAR) {
			TUNE = tune;
		} else {
			System.out.println("*** TUNE error:" + tune + " ***");
			TUNE = NONZERO;
		}
	}

	public int getTune() {
		return TUNE;
	}

	public void setRatio(final double ratio) {
		RATIO = ratio;
		resetIsCalc();
	}

	public void setBeat(final double beat) {
		this.BEAT = beat;
		resetIsCalc();
	}

	public double getBeat() {
		return this.BEAT;
	}

	public void setLayingBeat(final double layBeat) {
		this.LAY_BEAT = layBeat;
		resetIsCalc();
	}

	public void resetIsCalc() {
		isCalc = false;
	}

	public boolean isCalc() {
		return this.isCalc;
	}

	public void setLaying(final boolean isLaying) {
		this.isLaying = isLaying;
	}

	public boolean isLaying() {
		return this.isLaying;
	}

	public void setAutoBeat(final boolean autoBeat) {
		this.AUTO_BEAT = autoBeat;
	}

	public void ff_beat() {
		int[] ibeat1 = I.getIratio(OCTAVE);
		double ibeat = get_ibeats(TO_KEY, FROM_KEY, ibeat1);
		System.out.println("ff_beat:" + (float) ibeat);
	}

	public void beat_setO() {
		int[] ibeat1 = I.getIratio(OCTAVE);
		// Reads Cent, so the result only means something after laying has set keys 32 and 44.
		this.BEAT = get_ibeats(TO_KEY, FROM_KEY, ibeat1);
	}

	public void beat_set2O() {
		int[] dis = I.getIratio(OCTAVE * 2);
		// Measures the double-octave beat between key 56 and key 32, so keys up to 56 must be set
		// first, as tune2octave does.
		this.BEAT = get_ibeats(TO_KEY + OCTAVE, FROM_KEY, dis);
	}

	/**
	 * Changes the laying beat in 0.001 steps until the closing fifth's beat is no longer below the
	 * average laid fifth, then until it is no longer above it. The beat found is not stored in
	 * LAY_BEAT.
	 */
	public void tuneDiff() {
		double layBeat = this.LAY_BEAT;
		double step = 0.001;
		double average = tuneLaying(layBeat);
		double avelast = calcEnd();
		while (avelast < average) {
			layBeat -= step;
			average = tuneLaying(layBeat);
			avelast = calcEnd();
		}
		while (avelast > average) {
			layBeat += step;
			average = tuneLaying(layBeat);
			avelast = calcEnd();
		}
	}

	public double calcEnd() {
		// Key 43 is a fifth above key 36, the one fifth that laying never tunes directly.
		return calcBeat(FROM_KEY + OCTAVE - 1, START_KEY);
	}

	/**
	 * Goes down a fifth when the result stays at or above FROM_KEY, and otherwise up a fourth.
	 * From 36 it visits 41, 34, 39, 32, 37, 42, 35, 40, 33, 38 and 43, so the fifths 41-34, 39-32,
	 * 42-35 and 40-33 make up the returned average.
	 */
	public double tuneLaying(final double layBeat) {
		int count = OCTAVE - 1;
		int key1 = START_KEY;
		double[] buf = new double[count];
		double ratio;
		boolean flag;
		int key2 = 0;
		int n = 0;
		for (int i = 0; i < count; i++) {
			key2 = key1 - P5TH;
			if (key2 < FROM_KEY) {
				key2 = key1 + P4TH;
				ratio = layBeat;
				flag = false;
			} else {
				ratio = layBeat / RATIO;
				flag = true;
			}
			tuneBeat(key1, key2, ratio);
			double beat = calcBeat(key1, key2);
			if (flag) {
				buf[n++] = beat;
			}
			key1 = key2;
		}
		// The target is negated because key 44 lies above key 37, while the laid fifths go
		// downward.
		tuneBeat(START_KEY + 1, TO_KEY, -layBeat / RATIO);
		double sum = 0.0;
		for (int i = 0; i < count; i++) {
			sum += buf[i];
		}

		// Only the n fifth beats are averaged; the rest of buf stays zero.
		return sum / n;
	}

	/**
	 * Moves only key2, in steps of 0.02 cents: up while the beat is below the target, then down
	 * while it is above, so it ends at or just below the target.
	 */
	public void tuneBeat(final int key1, final int key2, final double beat) {
		double step = 0.02;
		double iniBeat = calcBeat(key1, key2);
		while (iniBeat < beat) {
			Cent[key2] += step;
			iniBeat = calcBeat(key1, key2);
		}
		while (iniBeat > beat) {
			Cent[key2] -= step;
			iniBeat = calcBeat(key1, key2);
		}
	}

	/**
	 * Compares the first five partials of each key; the result keeps its sign and is positive when
	 * key2's partial is higher.
	 */
	public double calcBeat(final int key1, final int key2) {
		int overtone = 5;

		double[] ot1 = calcPartial(overtone, key1);
		double[] ot2 = calcPartial(overtone, key2);

		// smallest (by magnitude) difference between any pair of partials
		double min = Double.MAX_VALUE;
		for (int i = 0; i < overtone; i++) {
			for (int j = 0; j < overtone; j++) {
				double diff = ot2[j] - ot1[i];
				if (Math.abs(min) > Math.abs(diff)) {
					min = diff;
				}
			}
		}

		return min;
	}

	public double[] calcPartial(final int ix, final int key) {
		double[] data = new double[ix];
		for (int i = 0; i < ix; i++) {
			data[i] = calcFreq((i + 1), key);
		}

		return data;
	}

	public double calcFreq(final int partial, final int key) {
		return ctof((getFreq(key) * partial), (Inha[key] * partial * partial + Cent[key]));
	}

	public void disp_laying() {
		System.out.println("Key#"+": 4th : 5th : iCent : Inha. : Freq.");
		System.out.println("---------------------------------------");
		for (int i = FROM_KEY;i < 42;i++) {
			int j1 = i + P4TH;
			int j2 = i + P5TH;
			double beat4 = calcBeat(i,j1);
			double beat5 = calcBeat(i,j2);
			double c = getICent(i);
			int key = i + 1;
			System.out.println(key + ": "
							   + (float) beat4 + " "
							   + (float) beat5 + " "
							   + (float) c + " "
							   + (float) Inha[i] + " "
							   + (float) calcFreq(1,i)
							   );
		}
	}

	public double ctof(final double f, final double cent) {
		// For example, ctof(440, 1200) gives 880.
		return f * Math.pow(2.0, (cent / CENT));
	}

	public double getFreq(final int i) {
		// Key 36 gives 220 Hz.
		return 440 * Math.pow(2.0, ((i - 48) * REVOCT));
	}

	public void tuneBass() {
		final int[] wdata = I.getIratio(OCTAVE);
		for (int i = FROM_KEY - 1;i >= 0;i--) {
			Cent[i] = Cent[i + 1];
			tune_bass(i, wdata);
		}
	}

	public void tune_bass(final int key, final int[] wdata) {
		// As get_ibeats uses it, element 2 of the interval data is a key distance, and elements 0
		// and 1 are the partial numbers of the lower and upper key.
		int key2 = key + wdata[2];
		int n = 200;
		double minimum = Double.MAX_VALUE;
		double minc = 0.0;
		double last = Cent[key2];
		double step;
		// the lowest keys are searched over a wider range
		if (key < 13) {
			// 200 steps of -1.5 cents cover 0 to -298.5 cents from the upper key's offset; above
			// key 12 the steps are -0.5 cents, covering about 100 cents.
			step = -300.0 / n;
		} else {
			step = -100.0 / n;
		}
		double beat = 0.0;
		// This replaces the seed from tuneBass, so the search always starts at the upper key's
		// offset.
		Cent[key] = last;
		for (int i = 0;i < n;i++) {
			beat = partial_bass(key2, key, wdata);
			if (minimum > beat) {
				minimum = beat;
				minc = Cent[key];
			}
			Cent[key] += step;
		}
		// Keeps the first offset that reached the lowest score.
		Cent[key] = minc;
	}

	public double partial_bass(final int key2, final int key, final int[] wdata) {
		// Scores how unevenly the beat magnitudes change across multiples 1 to 5 of the interval.
		// Subtracting 1.0 shifts every score equally and does not move the minimum.
		if (key <= WOUND_WIRE) {
			double beat1 = 0.0;
			int max = 5;
			double[] buff = new double[max];
			for (int j = 0;j < max;j++) {
				buff[j] = get_mbeats(key2, key, wdata, j + 1);
				if (j > 0) {
					beat1 += Math.abs(Math.abs(buff[j - 1]) - Math.abs(buff[j]));
				}
			}

			return beat1 / max - 1.0;
		} else {
			int[] wdata4th = I.getIratio(P4TH);
			int key2_4th = key + wdata4th[2];
			return Math.abs(get_ibeats(key2_4th, key, wdata4th) - BEAT);

		}
	}

	public double get_mbeats(final int key1, final int key2, final int[] idata, final int nx) {
		int[] wdata = calc_multi(idata, nx);
		return get_ibeats(key1, key2, wdata);
	}

	public double getMbeats(final int key1, final int interval, final int nx) {
		int[] idata = I.getIdata(interval);
		int iKey = key1 + idata[2];
		return get_mbeats(iKey, key1, idata, nx);
	}

	/**
	 * Scales both partial numbers by nx and keeps the key distance; an nx below 1 is treated as 1.
	 */
	public int[] calc_multi(final int[] wdata, final int nx) {
		int[] buffer = new int[3];
		int multi = nx;
		if (nx < 1) {
			multi = 1;
			System.out.println("*** Multi input error. ***");
		}
		buffer[0] = wdata[0] * multi;
		buffer[1] = wdata[1] * multi;
		buffer[2] = wdata[2];

		return buffer;
	}

	public double get_ibeats(final int key1, final int key2, final int[] wdata) {
		final double upper = ctof(getFreq(key1) * wdata[1], calc_inha(key1, wdata[1]) + Cent[key1]);
		final double lower = ctof(getFreq(key2) * wdata[0], calc_inha(key2, wdata[0]) + Cent[key2]);
		return upper - lower;
	}

	public double calc_inha(final int key, final int ix) {
		return Inha[key] * ix * ix;
	}

	public void tuneTreble() {
		int[] wdata = I.getIratio(OCTAVE);
		for (int i = TO_KEY;i < KEY_BOARD;i++) {
			Cent[i] = Cent[i - 1];
			tune_treble(i, wdata);
		}
	}

	public void tune_treble(final int key, final int[] wdata) {
		int count = 0;
		final int key2 = key - wdata[2];
		int n = 500;
		double best = 0.0;
		double bad = 0.0;
		double last = Cent[key2];
		// 500 steps of 0.04 cents let the key rise at most 20 cents above key2.
		double step = 20.0 / n;
		Cent[key] = last;

		// raise the key until the beat stops decreasing
		for (int j = 0;j < n;j++) {
			Cent[key] += step;
			bad = partial_high(key, key2, wdata);
			if (count == 0) {
				best = bad;
			} else {
				best = Math.min(best, bad);
			}
			// The walk stops at the first step where the score rises, and the key stays at that
			// offset.
			if (bad > best) {
				break;
			}
			count++;
			// If the score never rises within 500 steps, the key takes the offset of the key
			// below.
			if (j >= n - 1) {
				Cent[key] = Cent[key - 1];
			}
		}
	}

	public double partial_high(final int key, final int key2, final int[] wdata) {
		// Keys above 56 are balanced between the octave and the double octave below them.
		if (key > TO_KEY + OCTAVE) {
			return get3KeyBeat(key);
		} else {
			int[] wdata4th = I.getIratio(P4TH);
			int key2_4th = key - wdata4th[2];
			return Math.abs(get_ibeats(key, key2_4th, wdata4th) - BEAT);
		}
	}

	public double get3KeyBeat(int key) {
		int key21 = key - OCTAVE;
		int key22 = key - (OCTAVE * 2);
		double freq = ctof(getFreq(key), calc_inha(key, 1) + Cent[key]);
		double freq2 = ctof((2 * getFreq(key21)), calc_inha(key21, 2) + Cent[key21]);
		double freq4 = ctof((4 * getFreq(key22)), calc_inha(key22, 4) + Cent[key22]);
		// Zero when the beats against key-12's second partial and key-24's fourth partial have
		// equal magnitude.
		return Math.abs(Math.abs(freq - freq2) - Math.abs(freq - freq4));
	}

	public void tune2octave() {
		double master = Cent[TO_KEY - 1];
		// Keys 44 to 56 rise linearly from key 43. With Cent[32]=-2 and Cent[43]=1 the step is
		// 0.25, so key 44 gets 1.25 and key 56 gets 4.25.
		double step = Math.abs(Cent[FROM_KEY] - master) / OCTAVE;
		int key = TO_KEY;
		for (int i = 0;i <= OCTAVE;i++) {
			Cent[key + i] = master + (step * (i + 1));
		}
		if (this.AUTO_BEAT) {
			beat_set2O();
		}
		int[] wdata = I.getIratio(OCTAVE * 2);
		// The remaining keys are tuned by double-octave beats, upward from 57 and downward from
		// 31.
		for (int i = key + OCTAVE + 1;i < KEY_BOARD;i++) {
			Cent[i] = Cent[i - 1];
			tune_ext_treble(i, wdata);
		}
		for (int i = key - OCTAVE - 1;i >= 0;i--) {
			Cent[i] = Cent[i + 1];
			tune_ext_bass(i, wdata);
		}
	}

	public void tuneExtension() {
		if (this.AUTO_BEAT) {
			beat_setO();
		}
		final int[] wdata = I.getIratio(OCTAVE);
		// Starts at 45 because laying has already set key 44.
		for (int i = TO_KEY + 1;i < KEY_BOARD;i++) {
			Cent[i] = Cent[i - 1];
			tune_ext_treble(i, wdata);
		}
		for (int i = FROM_KEY - 1;i >= 0;i--) {
			Cent[i] = Cent[i + 1];
			tune_ext_bass(i, wdata);
		}
	}

	public void tune_ext_treble(final int key, final int[] wdata) {
		final int key2 = key - wdata[2];
		int count = 0;
		double best = 0.0;
		double bad = 0.0;
		int n = 500;
		double last = Cent[key2];
		double step = 20.0 / n;
		Cent[key] = last;
		// Same upward search as tune_treble, but with no fallback if the score never rises.
		for (int j = 0;j < n;j++) {
			Cent[key] += step;
			bad = ext_beat(key, key2, wdata);
			if (count == 0) {
				best = bad;
			} else {
				best = Math.min(best, bad);
			}
			if (bad > best) {
				break;
			}
			count++;
		}
	}

	public double ext_beat(final int key, final int key2, final int[] wdata) {
		return Math.abs(get_ibeats(key, key2, wdata) - this.BEAT);
	}

	public void tune_ext_bass(final int key, final int[] wdata) {
		int key2 = key + wdata[2];
		int count = 0;
		int n = 200;
		double best = 0.0;
		double bad = 0.0;
		// 200 steps of -0.3 cents, reaching at most 60 cents below the upper key.
		double step = -60.0 / n;

		Cent[key] = Cent[key2];
		for (int j = 0; j < n; j++) {
			Cent[key] += step;
			// The upper key is passed first, so the beat keeps the sign convention used for the
			// treble.
			bad = ext_beat(key2, key, wdata);
			if (count == 0) {
				best = bad;
			} else {
				best = Math.min(best, bad);
			}
			if (bad > best) {
				break;
			}
			count++;
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Start key:" + START_KEY);
		buffer.append(" From key:" + FROM_KEY);
		buffer.append(" To key:" + TO_KEY);
		buffer.append(" Wound Wire:" + WOUND_WIRE);

		return buffer.toString();
	}

	public String dform(final double db) {
		// The pattern prints at least one integer digit and one to three decimals, so 2.5 prints
		// as "2.5".
		return df1.format((float) db);
	}
}
