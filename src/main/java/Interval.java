/**
 * Holds a fixed table of just-intonation frequency ratios, one row per interval, each paired with
 * its size in semitones and a display name. Callers look rows up either by semitone count
 * (getIratio, getIinte, getIinter) or by row index (getIname, getIlow, getIhigh, getIvalue,
 * getIdata, toString).
 */
public class Interval {
      // Interval data
    private static final int LWB = 0, HIB = 1, NAM = 2;
    private static final int unison = 0, i2nd = 1, j2nd = 2,
                           i3rd = 3, j3rd  = 4, p4th  = 5,
                           d5th = 6, p5th  = 7, i6th  = 8,
                           j6th = 9, i7th  = 10, j7th = 11,
                         octave = 12, tenth = 16;
    private static final int twelfth = 19, octave2 = 24, oct10th = 28,
                           oct12th = 31, octave3 = 36;
    /**
     * Positions here match the rows of ratio and the names in inter, so a match at position i
     * names the interval by inter[i].
     */
    private static final int[] intnm = {unison,   i2nd,    j2nd,    i3rd,
                                        j3rd,     p4th,    d5th,    p5th,
                                        i6th,     j6th,    i7th,    j7th,
                                        octave, tenth, twelfth, octave2,
                                        oct10th, oct12th, octave3};
    private static final String[] inter = 
        {  "unison", "mi.2nd", "Mj.2nd", "mi.3rd", "Mj.3rd", 
           "P.4th", "Dim.5th", "P.5th",
           "mi.6th",  "Mj.6th", "mi.7th", "Mj.7th", 
           "Octave", "10th", "12th", "2octave", 
           "Oct.10th", "Oct.12th", "3octave" };
   
    // {low, high, semitones}
    private static final int[][] ratio = 
    { { 1,   1,       unison},
      { 16,  15,      i2nd},
      { 10,  9,       j2nd},
      {  6,  5,       i3rd},
      {  5,  4,       j3rd},
      {  4,  3,       p4th},
      {  7,  5,       d5th},
      {  3,  2,       p5th},
      {  8,  5,       i6th},
      {  5,  3,       j6th},
      {  9,  5,       i7th},
      { 15,  8,       j7th},
      {  2,  1,     octave},  // Octave(12)
      {  5,  2,     tenth},    
      {  3,  1,     twelfth},  
      {  4,  1,     octave2},
      {  5,  1,     oct10th},
      {  6,  1,     oct12th},
      {  8,  1,     octave3},
    };
    
    /**
     * Gives the row count, 19, so valid row indexes run from 0 to 18.
     */
    public int getInum(){
    	return ratio.length;
    }
    /**
     * Searches by semitone count, not row index: 7 yields a new array {3, 2, 7}, and a count with
     * no row, such as 13, yields null.
     */
    public int[] getIratio(int num){
    	for (int i=0; i<ratio.length; i++) {
    		if (ratio[i][NAM]==num)
    			return new int[] {ratio[i][LWB], ratio[i][HIB], ratio[i][NAM]};
    	}
    	return null;
    }
    /**
     * Maps a semitone count to its row index, for example 16 to 13, or -1 when no row matches.
     */
    public int getIinte(int num){
    	for (int i=0; i<ratio.length; i++) {
    		if (ratio[i][NAM]==num)
    			return i;
    	}
    	return -1;
    }
    /**
     * Taking the absolute value gives descending intervals the same name, so -7 yields "P.5th".
     */
    public String getIinter(int num) {
    	num = Math.abs(num);
    	for (int i=0; i<intnm.length; i++) {
    		if (intnm[i]==num) { return inter[i]; }
    	}
    	return "";
    }

    public String getIname(int num) {
    	for (int i=0; i<intnm.length; i++) {
    		if (ratio[num][NAM]==intnm[i]) { return inter[i]; }
    	}
    	return "";
    }
    public int getIlow(int num){ return ratio[num][LWB]; }
    public int getIhigh(int num){ return ratio[num][HIB]; }
    public int getIvalue(int num){ return ratio[num][NAM]; }
    /**
     * A negative index swaps the ratio and negates the semitones, so -7 yields {2, 3, -7}.
     */
    public int[] getIdata(int num){ 
    	int[] data = new int[3];
    	if (num<0) {
    		// Negative index: inverted ratio and negated semitones
    		num = -num;
    		data[0] = ratio[num][HIB];
    		data[1] = ratio[num][LWB];
    		data[2] = -ratio[num][NAM];
    	}
    	else {
    		data[0] = ratio[num][LWB];
    		data[1] = ratio[num][HIB];
    		data[2] = ratio[num][NAM];
    	}
    	return data;
    }
    /**
     * For example, row 4 formats as "Mj.3rd 5:4".
     */
    public String toString(int num) {
       StringBuffer sb = new StringBuffer();
       sb.append(getIname(num)).append(" ");
       sb.append(ratio[num][LWB]).append(":");
       sb.append(ratio[num][HIB]);
       return sb.toString();
    }
}
