import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {
	/** As the FFT1 view uses it: Re=Im=tone; the spectrum has its only peak at the tone's bin, unscaled. */
	@Test public void toneAtBinK(){
		int N=2048, K=20;
		double Re[]=new double[N], Im[]=new double[N];
		for(int n=0; n<N; n++)
			Im[n]=Re[n]=Math.cos(2.0*Math.PI*K*n/N);
		new FFT(N).fft(Re, Im);
		// The input is (1+i)cos, so bin K holds (1+i)N/2, with magnitude sqrt(2)*N/2. The mirror
		// peak at N-K is not checked.
		for(int i=0; i<N/2; i++)
			assertEquals("bin "+i, i==K ? Math.sqrt(2.0)*N/2 : 0.0,
					Math.sqrt(Re[i]*Re[i]+Im[i]*Im[i]), 1e-6);
	}//toneAtBinK()
}//public class FFTTest
