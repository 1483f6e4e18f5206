import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TuningNonZeroTest {
	/**
	 * Built once per test instance with the default type.
	 */
	private double	Inha[]=new MakeInharmonicity().getInha();
	private PrintStream OUT=System.out;
	private ByteArrayOutputStream BO=new ByteArrayOutputStream();

	private TuningNonZero tune(int mode){
		TuningNonZero TN=new TuningNonZero();
		// BO is shared by every call and only grows, so later checks see all earlier output.
		System.setOut(new PrintStream(BO));
		TN.setTune(mode); TN.Tuning(Inha);
		System.setOut(OUT);
		return TN;
	}//tune()

	/** Modes 0-2 stretch the tuning: bass flat, treble sharp; 3 and 4 leave 0; a wrong mode is 0. */
	@Test public void modes(){
		for(int mode=0; mode<3; mode++){
			TuningNonZero TN=tune(mode);
			assertTrue("mode "+mode, TN.getCent(0)<-10.0 && TN.getCent(87)>10.0);
			assertTrue(TN.getCent(20)<0.0 && TN.getCent(70)>0.0);
		}
		assertEquals(0.0, tune(3).getCent(0), 0.0);
		// BO holds the output of modes 0-3, so this also proves modes 0-2 printed nothing.
		assertEquals("*** Not use error. ***\n", BO.toString());
		assertEquals(0.0, tune(4).getCent(87), 0.0);
		// A wrong mode is reported, reset to 0, and must tune exactly as mode 0 does.
		TuningNonZero TN=tune(7);
		assertEquals(0, TN.getTune());
		assertTrue(BO.toString().endsWith("*** TUNE error:7 ***\n"));
		assertEquals(tune(0).getCent(87), TN.getCent(87), 0.0);
	}//modes()

	/** Laying by fifths and fourths at the laying beat; auto beat takes the octave's beat; reports. */
	@Test public void layingAndReports(){
		TuningNonZero TN=new TuningNonZero();
		TN.setLaying(true); TN.setLayingBeat(1.0); TN.setRatio(2.0);
		TN.setAutoBeat(true); TN.setTune(1);
		System.setOut(new PrintStream(BO));
		TN.Tuning(Inha);
		TN.ff_beat(); TN.disp_laying();
		System.setOut(OUT);
		// calcBeat takes zero-based indices, one below the key numbers in the comments.
		assertEquals(0.5, TN.calcBeat(41, 34), 0.02);		// fifth 35-42 beats 1.0/2.0
		assertEquals(1.0, TN.calcBeat(36, 41), 0.02);		// fourth 37-42 beats 1.0
		String S=BO.toString();
		// ff_beat prints first, and its value printed as a float must equal getBeat.
		assertTrue(S.startsWith("ff_beat:"+(float)TN.getBeat()+"\n"));
		assertTrue(S.contains("\n33: ") && S.contains("\n42: "));
	}//layingAndReports()
}//public class TuningNonZeroTest
