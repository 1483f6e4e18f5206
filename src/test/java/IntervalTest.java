import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntervalTest {
	/** Ratios and names by semitones and by index; a negative index inverts the ratio. */
	@Test public void ratiosAndNames(){
		Interval I=new Interval();
		// Seven semitones give 3:2, with the semitones as the third entry.
		assertArrayEquals(new int[]{3, 2, 7}, I.getIratio(7));
		// Thirteen semitones have no ratio and give null.
		assertNull(I.getIratio(13));
		assertEquals(13, I.getIinte(16));
		// Fifteen has no entry and gives -1.
		assertEquals(-1, I.getIinte(15));
		assertEquals("P.5th", I.getIinter(-7));
		assertEquals("10th", I.getIname(13));
		// A negative index swaps the two ratio terms and keeps the sign in the third entry.
		assertArrayEquals(new int[]{2, 3, -7}, I.getIdata(-7));
		assertArrayEquals(new int[]{3, 2, 7}, I.getIdata(7));
		assertEquals("Octave 2:1", I.toString(12));
	}//ratiosAndNames()
}//public class IntervalTest
