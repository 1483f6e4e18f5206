import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MakeInharmonicityTest {
	/** Each bass curve meets the treble at the wound-wire key; key 49 has A49I; errors are told. */
	@Test public void bassCurvesAndErrors(){
		PrintStream OUT=System.out;
		ByteArrayOutputStream BO=new ByteArrayOutputStream();
		// Errors are printed, not thrown, so standard output is captured to check their text.
		System.setOut(new PrintStream(BO));
		MakeInharmonicity MI=new MakeInharmonicity();
		double before=MI.getInha(10);
		MI.setIType(3);
		// Output is restored before any assert, so a failure's message is not lost into BO.
		System.setOut(OUT);
		assertEquals(0.0, before, 0.0);
		assertEquals("*** getInha error.:10 ***\n*** Inha.type error.:3 ***\n", BO.toString());
		double low[]=new double[3], wound=0.0;
		for(int t=0; t<3; t++){
			MI.setIType(t);
			double Inha[]=MI.getInha();
			assertEquals(0.55, MI.getInha(48), 1e-12);
			// Twelve keys up multiply by 2*sqrt(2)=2^(12/8), so the treble doubles every 8 keys.
			assertEquals(2.0*Math.sqrt(2.0), Inha[60]/Inha[48], 1e-9);	// treble exponential
			if(t==0) wound=Inha[27];
			assertEquals(wound, Inha[27], 1e-12);				// bass meets treble
			assertTrue(Inha[0]>Inha[27]);
			low[t]=Inha[0];
		}
		// The three bass curves must differ at key 0: by over 0.01, and types 1 and 2 by over
		// 1e-4.
		assertNotEquals(low[0], low[1], 0.01);
		assertNotEquals(low[0], low[2], 0.01);
		assertNotEquals(low[1], low[2], 1e-4);
	}//bassCurvesAndErrors()
}//public class MakeInharmonicityTest
