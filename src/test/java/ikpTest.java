import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

import javax.sound.sampled.DataLine;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.Test;

/**
 * The window, through an ikp built as main() builds it (headless, sound stand-in).
 * The plot is painted 880x400: a key is 10 px wide, the center line at y=200, the base line at y=364.
 */
public class ikpTest {
	/**
	 * Key k is centered at x=10*(k-1)+5, so key 37 is at 365, key 61 at 605 and key 88 at 875.
	 */
	static final int	W=880, H=400;
	/**
	 * Alpha is masked off to match rgb(), which drops it too.
	 */
	static final int	GREEN=0x00ff00, WHITE=0xffffff, PINK=Color.pink.getRGB()&0xffffff,
						MAGENTA=0xff00ff;
	static final IntPredicate	WAVE=c -> c==GREEN;
	/**
	 * One channel is 255 and one is 0, so pure green and magenta pass as well.
	 */
	static final IntPredicate	HUE=c -> Math.max(c>>16&255, Math.max(c>>8&255, c&255))==255	// FFT3 colors
									&& Math.min(c>>16&255, Math.min(c>>8&255, c&255))==0;
	private ikp		IP=new ikp();
	private ikp.PaintGraph PG=all(ikp.PaintGraph.class).get(0);

	/// ====	helpers	====
	private <T> List<T> all(Class<T> type){		// components in tree order
		List<T> found=new ArrayList<T>();
		collect(IP, type, found);
		return found;
	}
	private <T> void collect(Container c, Class<T> type, List<T> found){
		for(Component k: c.getComponents()){
			if(type.isInstance(k)) found.add(type.cast(k));
			if(k instanceof Container) collect((Container)k, type, found);
		}
	}
	private JButton button(String text){
		for(JButton b: all(JButton.class))
			if(text.equals(b.getText())) return b;
		throw new AssertionError("no button "+text);
	}
	private void click(String text){ button(text).doClick(); }
	// 0 partial, 1 sample, 2 sampling, 3 divide, 4 interval
	private JComboBox combo(int i){ return all(JComboBox.class).get(i); }
	// 0 cent, 1 horizontal, 2 vertical
	private JSlider slider(int i){ return all(JSlider.class).get(i); }
	private String text(){ return all(JTextField.class).get(0).getText(); }
	/**
	 * This reads a private field by name, so renaming it breaks these tests.
	 */
	private Object field(String name) throws Exception {
		Field f=ikp.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(IP);
	}
	private BufferedImage paint(){				// what the plot shows
		// The size is set by hand so the plot paints at the 880x400 the pixel checks assume.
		PG.setSize(W, H);
		BufferedImage img=new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics g=img.getGraphics();
		PG.paint(g); g.dispose();
		return img;
	}
	private int rgb(BufferedImage img, int x, int y){ return img.getRGB(x, y)&0xffffff; }
	/**
	 * y grows downwards, so the first hit from the top is the highest point.
	 */
	private int[] top(BufferedImage img, int x0, int x1, IntPredicate p){	// highest {x, y} of a color
		for(int y=0; y<H; y++)
			for(int x=x0; x<x1; x++)
				if(p.test(rgb(img, x, y))) return new int[]{x, y};
		// H lies below every real row, so a color that never shows counts as lowest.
		return new int[]{-1, H};
	}
	private int hues(BufferedImage img){		// how many FFT3 frame colors show
		Set<Integer> found=new HashSet<Integer>();
		for(int x=0; x<W; x++)
			for(int y=0; y<H; y++)
				if(HUE.test(rgb(img, x, y))) found.add(rgb(img, x, y));
		return found.size();
	}
	private void mouse(int id, int x){
		// Only x matters, since it picks the key; y is fixed at the center line.
		PG.dispatchEvent(new MouseEvent(PG, id, 0L, 0, x, H/2, 1, false));
	}

	/// ====	tests	====
	@Test public void start(){
		assertEquals("Inharmonicity Keys Player", ((TitledBorder)IP.getBorder()).getTitle());
		assertEquals(10, combo(0).getSelectedItem());
		assertEquals(11, combo(1).getSelectedItem());
		assertEquals(22050, combo(2).getSelectedItem());
		assertEquals("Octave 2:1", combo(4).getSelectedItem());
		int y=top(paint(), 0, W, WAVE)[1];						// the Wave view
		assertTrue(y>0 && y<H/2);
		assertEquals("37(A..): 220.025[Hz]: 0.0[cent]", text());
	}//start()

	@Test public void waveView(){
		click("Inha."); click("Wave");
		BufferedImage img=paint();
		int peak=top(img, 0, W, WAVE)[1];						// decaying tone
		// A smaller y is higher, so the start of the decaying tone rises above its last quarter.
		assertTrue(peak<top(img, W*3/4, W, WAVE)[1]);
		click("+");
		img=paint();
		assertTrue(top(img, 0, W, WAVE)[1]<peak);
		int tail=top(img, W*3/4, W, WAVE)[1];
		click(">");												// half the time: the tail is louder
		assertTrue(top(paint(), W*3/4, W, WAVE)[1]<tail);
		click("<");
		assertEquals(tail, top(paint(), W*3/4, W, WAVE)[1]);
	}//waveView()

	@Test public void inhaView(){
		click("Inha.");
		BufferedImage img=paint();
		assertEquals("37(A..): 220.025[Hz]: 0.194", text());
		// The line sits at y=200-66*log10(0.194)=200+47=247, and key 25 at 200+69=269.
		assertEquals(GREEN, rgb(img, 365, 247));				// log10(0.194) at 66 px a decade
		assertEquals(MAGENTA, rgb(img, 245, 269));				// key 25, 0.091
		assertTrue(top(img, 55, 56, c -> c==PINK)[1]<H);		// wound wire
		assertEquals(H, top(img, 605, 606, c -> c==PINK)[1]);
		assertTrue(top(img, 605, 606, c -> c==WHITE)[1]<H);
	}//inhaView()

	@Test public void centView(){
		click("Cent"); slider(0).setValue(70);					// key 37 +20 cents
		// +20 cents at 5 px a cent is 200-100=100.
		assertEquals(GREEN, rgb(paint(), 365, 100));			// 5 px a cent
		click("+");
		// After +, 20 cents are 50 px up, which is 2.5 px a cent.
		assertEquals(GREEN, rgb(paint(), 365, 150));
		click("-");
		assertEquals(GREEN, rgb(paint(), 365, 100));
	}//centView()

	@Test public void fft1View(){
		click("FFT1");
		int[] p=top(paint(), 0, W-40, WAVE);					// 220 Hz of both keys
		// x spans 0 to 11025 Hz, half the 22050 rate, so 220 Hz falls near x=17.6.
		assertEquals(220.0, p[0]*11025.0/W, 11.0);
		click(">");												// half the span
		int[] q=top(paint(), 0, W-40, WAVE);
		assertEquals(2*p[0], q[0], 2);
		click("+");
		assertTrue(top(paint(), 0, W-40, WAVE)[1]<q[1]);
	}//fft1View()

	@Test public void fft3View(){
		click("FFT3");
		JComboBox divide=combo(3);
		assertTrue(divide.isEnabled() && slider(1).isEnabled());
		assertEquals(182, top(paint(), 800, 801, HUE)[1], 2);	// first frame at half height
		slider(2).setValue(100);
		assertEquals(0, top(paint(), 800, 801, HUE)[1], 2);
		slider(1).setValue(0);									// first frame moves right
		assertTrue(top(paint(), 0, 10, HUE)[1]>H/2);
		divide.setSelectedIndex(0);								// 1/1: 31 frames
		int few=hues(paint());
		divide.setSelectedIndex(5);								// 1/32: 1001 frames
		assertTrue(few<=32 && hues(paint())>100);
	}//fft3View()

	@Test public void startStop() throws Exception {
		AbstractButton start=button("Start");
		start.doClick();
		assertEquals("Stop", start.getText());
		Thread th=(Thread)field("th");
		assertTrue(th.isAlive());
		synchronized(IP){ start.doClick(); start.doClick(); }	// Stop, Start before th can see the stop
		// The join is bounded, so a thread that never ends fails the test instead of hanging it.
		th.join(10000);
		assertFalse(th.isAlive());
		assertTrue(((DataLine)field("line")).isOpen());			// the new thread's line
		th=(Thread)field("th");
		start.doClick();
		assertEquals("Start", start.getText());
		th.join(10000);
		assertFalse(th.isAlive());
	}//startStop()

	@Test public void soundBytes() throws Exception {			// what goes to the line
		IP.makeWave();
		short Data[]=(short[])field("Data");
		byte Temp[]=(byte[])field("Temp");
		int negative=0;
		for(int n=0; n<Data.length; n++){
			// Temp is little-endian 16-bit. The low byte is masked to 0..255, and the high byte
			// keeps the sign.
			assertEquals("sample "+n, Data[n], (short)(Temp[2*n]&255 | Temp[2*n+1]<<8));
			if(Data[n]<0) negative++;
		}
		// Over a quarter of the samples must be negative, so the sign bit has to reach the bytes.
		assertTrue(negative>Data.length/4);
	}//soundBytes()

	@Test public void chooseKeys(){
		click("Cent"); paint();
		mouse(MouseEvent.MOUSE_PRESSED, 605);
		// Key (605-5)/10+1=61.
		mouse(MouseEvent.MOUSE_MOVED, 605);						// key 61
		// P.5th is 7 semitones, so the second key is 61-7=54, drawn at x=535.
		combo(4).setSelectedIndex(7);							// P.5th: key 54
		BufferedImage img=paint();
		assertTrue(text().startsWith("61(A..): 880."));
		assertEquals(MAGENTA, rgb(img, 535, 200));
		click("->");
		assertEquals("<-", button("<-").getText());
		img=paint();
		assertTrue(text().startsWith("54(D..): "));
		assertEquals(MAGENTA, rgb(img, 605, 200));
	}//chooseKeys()

	@Test public void partials(){
		click("FFT1");
		combo(0).setSelectedIndex(0);							// 1 partial: nothing above 500 Hz
		// Nothing rises above the base line at y=364, with one pixel spare.
		assertTrue(top(paint(), 40, W-40, WAVE)[1]>=363);
		combo(0).setSelectedIndex(19);
		assertTrue(top(paint(), 40, W-40, WAVE)[1]<300);
	}//partials()

	@Test public void sampleAndSampling(){
		click("FFT1");
		int[] p=top(paint(), 0, W-40, WAVE);
		// Doubling the rate doubles the span, so a fixed 220 Hz sits at half the x.
		combo(2).setSelectedIndex(2);							// 44100 Hz: 220 Hz at half the x
		int[] q=top(paint(), 0, W-40, WAVE);
		assertEquals(p[0]/2.0, q[0], 2);
		combo(1).setSelectedIndex(0);							// 2^14: a higher sum
		assertTrue(top(paint(), 0, W-40, WAVE)[1]<q[1]);
		AbstractButton start=button("Start");
		start.doClick();
		combo(2).setSelectedIndex(0);							// a new rate stops playing
		assertEquals("Start", start.getText());
	}//sampleAndSampling()

	@Test public void detune(){
		JSlider cent=slider(0);
		cent.setValue(70); paint();
		// 220.025*2^(20/1200)=222.581.
		assertEquals("37(A..): 222.581[Hz]: 20.0[cent]", text());
		// The 20 cents already set are kept, and the slider adds from its middle, 50:
		// 20+(60-50)*2=40.
		click("X"); cent.setValue(60); paint();					// 2 cents a step
		assertTrue(text().endsWith(": 40.0[cent]"));
		// 40+(40-50)/2=35.
		click("/"); click("/"); cent.setValue(40); paint();		// 1/2 cent a step
		assertTrue(text().endsWith(": 35.0[cent]"));
	}//detune()

	@Test public void tuneClear(){
		AbstractButton tune=button("Tune");
		click("Cent");
		tune.doClick();
		assertEquals("Clear", tune.getText());
		BufferedImage img=paint();
		// y=200+5*29=345.
		assertEquals(PINK, rgb(img, 5, 345));					// key 1: -29 cents
		assertEquals(WHITE, rgb(img, 875, 124));				// key 88: +15 cents
		tune.doClick();
		assertEquals("Tune", tune.getText());
		// After Clear, key 88 is back on the center line.
		assertEquals(WHITE, rgb(paint(), 875, 200));
	}//tuneClear()
}//public class ikpTest
